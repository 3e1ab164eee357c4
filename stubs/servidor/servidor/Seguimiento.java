// Part of the stand-in for the company's server, used for runs and tests: locator, device health, SOS, points, availability (§3.5-§3.9).
package servidor;

final class Seguimiento {

    private final Estado e;

    Seguimiento(Servidor s) { this.e = s.estado; }

    /** /admin/getLocProAndroid.php: a fix (latitud...) or a locator state (localizador[, en_ruta]). Always "Recibido datos". */
    Respuesta localizador(Peticion p) {
        Estado.Registro r = p.registro();
        if (p.tiene("latitud")) e.anota(e.posiciones, r);
        else {
            e.anota(e.estadosLocalizador, r);
            Estado.Vehiculo v = e.vehiculos.get(p.campo("vehiculo_id").trim());
            if (v != null) {
                v.localizador.put("localizador", p.campo("localizador"));
                if (p.tiene("en_ruta")) v.localizador.put("en_ruta", p.campo("en_ruta"));
            }
        }
        return Respuesta.texto("Recibido datos");
    }

    /** /admin/getEstTermAndroid.php: estado_tablet=b:<level> ;v:<volts> ;t:<celsius> ;e:<plug> ;f:<epoch s>. */
    Respuesta terminal(Peticion p) {
        Estado.Registro r = p.registro();
        String[] nombres = {"b", "bateria", "v", "voltios", "t", "temperatura", "e", "enchufe", "f", "fecha"};
        for (String parte : p.campo("estado_tablet").split(";")) {
            int i = parte.indexOf(':');
            if (i < 0) continue;
            String k = parte.substring(0, i).trim();
            for (int j = 0; j < nombres.length; j += 2) if (nombres[j].equals(k)) r.con(nombres[j + 1], parte.substring(i + 1).trim());
        }
        e.anota(e.estadosTerminal, r);
        return Respuesta.texto("Recibido datos estado");
    }

    /** /admin/getAndroidPro.php: an SOS with position and Base64 text. "Recibido", or "NO" for an unknown vehicle. */
    Respuesta sos(Peticion p) {
        Estado.Vehiculo v = e.activo(p.campo("vehiculo_id"));
        if (v == null) return Respuesta.texto("NO");
        String texto = Estado.deBase64(p.campo("descripcion"));
        e.anota(e.sos, p.registro().con("empresa", v.empresa).con("texto", texto == null ? p.campo("descripcion") : texto.trim()));
        e.push(v, "Confirma apertura SOS enviado", " ");
        return Respuesta.texto("Recibido");
    }

    /** /admin/getNPuntoAndroid.php: the new point (if any) and the queued ones (datos_puntos), each stored once. */
    Respuesta puntos(Peticion p) {
        if (!p.campo("punto").trim().isEmpty())
            guardaPunto(String.join("#%#", p.campo("tipo"), p.campo("punto"), p.campo("telefono"), p.campo("nombre"),
                    p.campo("direccion"), p.campo("empresa_id"), p.campo("latitud"), p.campo("longitud"), p.campo("precision")));
        for (String entrada : p.campo("datos_puntos").split("#&#")) guardaPunto(entrada);
        return Respuesta.texto("Recibido");
    }

    private void guardaPunto(String entrada) {
        entrada = entrada.trim();
        if (entrada.isEmpty()) return;
        for (Estado.Registro r : e.puntos) if (r.get("entrada").equals(entrada)) return;   // a resend after a lost reply
        String[] f = entrada.split("#%#", -1);
        String[] nombres = {"tipo", "punto", "vehiculo", "nombre", "direccion", "empresa", "latitud", "longitud", "precision"};
        Estado.Registro r = new Estado.Registro("entrada", entrada);
        for (int i = 0; i < nombres.length; i++) r.con(nombres[i], i < f.length ? f[i] : "");
        e.anota(e.puntos, r);
    }

    /** /admin/getAndroidDisp.php: opening (Disp), answer (descripcion = level) or read confirmation (Inco). */
    Respuesta disponibilidad(Peticion p) {
        Estado.Vehiculo v = e.vehiculos.get(p.campo("vehiculo_id").trim());
        if (v == null) return Respuesta.texto("NO");
        Estado.Disponibilidad.Contestacion c = e.disponibilidad(p.campo("disponibilidad_id").trim()).respuestas
                .computeIfAbsent(v.id, k -> new Estado.Disponibilidad.Contestacion());
        long ahora = System.currentTimeMillis();
        switch (p.campo("confirmacion_tipo")) {
            case "Disp": c.abierta = ahora; break;
            case "Inco": c.confirmada = ahora; break;
            default: c.nivel = p.campo("descripcion").trim(); c.respondida = ahora;
        }
        return Respuesta.texto("Recibido");
    }
}
