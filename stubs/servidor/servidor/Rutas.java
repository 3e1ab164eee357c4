// Part of the stand-in for the company's server, used for runs and tests: routes queued per vehicle and route resending (§3.3, §3.4).
package servidor;

final class Rutas {

    /** After a route is handed out, the vehicle gets NADA for this long (the app may poll once more at once). */
    static final long PAUSA_MS = 5000;
    private final Estado e;

    Rutas(Servidor s) { this.e = s.estado; }

    /** /admin/getAndRutaCond.php: conductores=Ruta:<imei>:<veh> | Recibida:<veh> | Detenida:<veh>[:1], optional coordenadas. */
    Respuesta ruta(Peticion p) {
        String c = p.campo("conductores").trim();
        int i = c.indexOf(':');
        String orden = i < 0 ? c : c.substring(0, i);
        String[] f = (i < 0 ? "" : c.substring(i + 1)).split(":", -1);
        switch (orden) {
            case "Ruta": return Respuesta.texto("TorsaLinCond:RUTA: " + siguiente(f[0].trim(), f.length > 1 ? f[1].trim() : ""));
            case "Recibida":
            case "Detenida": return estado(orden, f[0].trim(), p.campo("coordenadas"));
            default: return Respuesta.texto("TorsaLinCond:NO");
        }
    }

    /** BAJA for a vehicle that is unknown, withdrawn or not bound to this device; else the oldest queued route, once. */
    private String siguiente(String imei, String veh) {
        Estado.Vehiculo v = e.activo(veh);
        if (v == null) return "BAJA";
        if (!imei.isEmpty() && e.vehiculoDe(e.dispositivos.get(imei)) != v) return "BAJA";
        long ahora = System.currentTimeMillis();
        if (ahora < v.rutasEnPausaHasta || v.rutasPendientes.isEmpty()) return "NADA";
        Estado.Ruta r = v.rutasPendientes.poll();
        r.entregada = ahora;
        v.rutasEntregadas.add(r);
        v.rutasEnPausaHasta = ahora + PAUSA_MS;
        return Estado.aBase64(r.texto);
    }

    /** Recibida acknowledges the last delivered route; both record the vehicle's route state. Always OK. */
    private Respuesta estado(String orden, String veh, String coordenadas) {
        long ahora = System.currentTimeMillis();
        Estado.Vehiculo v = e.vehiculos.get(veh);
        if (v != null) {
            if (orden.equals("Recibida") && !v.rutasEntregadas.isEmpty()) {
                Estado.Ruta r = v.rutasEntregadas.get(v.rutasEntregadas.size() - 1);
                if (r.confirmada == 0) r.confirmada = ahora;
            }
            v.estadoRuta = orden;
            v.coordenadasRuta = coordenadas;
            v.horaEstadoRuta = ahora;
        }
        e.anota(e.estadosRuta, new Estado.Registro("vehiculo", veh, "estado", orden, "coordenadas", coordenadas));
        return Respuesta.texto("TorsaLinCond:OK");
    }

    /** /admin/getAndProRe.php: TorsaLinCond=DESTINO:<b64 of veh;;destino;;lat;;lng;;ids> — queues the route for each receiver's vehicle. */
    Respuesta reenvia(Peticion p) {
        String c = p.campo("TorsaLinCond").trim();
        String texto = c.startsWith("DESTINO:") ? Estado.deBase64(c.substring(8)) : null;
        String[] f = texto == null ? new String[0] : texto.split(";;", -1);
        if (f.length != 5) return Respuesta.texto("TorsaLinCond:NO");
        Estado.Vehiculo emisor = e.activo(f[0]);
        String lat = f[2].trim(), lng = f[3].trim();
        if (emisor == null || !numero(lat) || !numero(lng)) return Respuesta.texto("TorsaLinCond:NO");
        String etiqueta = f[1].replace("Destino:", " ").replace(" http", " ").replace("q=", " ").trim().replaceAll("\\s+", "+");
        String ruta = "Destino:" + (etiqueta.isEmpty() ? "Destino" : etiqueta)
                + " http://maps.google.es/maps?q=loc:" + lat + "," + lng + "&hl=es";
        int pedidos = 0, alcanzados = 0;
        for (String id : f[4].split(",")) {
            if (id.trim().isEmpty()) continue;
            pedidos++;
            Estado.Receptor r;
            try {
                r = e.receptor(Integer.parseInt(id.trim()));
            } catch (NumberFormatException x) {
                continue;
            }
            Estado.Vehiculo destino = r == null || !r.empresa.equals(emisor.empresa) ? null : e.activo(r.vehiculo);
            if (destino == null) continue;
            e.encolaRuta(destino, ruta, "reenvío de " + emisor.id);
            alcanzados++;
        }
        if (pedidos == 0) return Respuesta.texto("TorsaLinCond:NO");
        return Respuesta.texto("TorsaLinCond:OK:" + pedidos + ";;" + alcanzados);
    }

    private static boolean numero(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException x) {
            return false;
        }
    }
}
