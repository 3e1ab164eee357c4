// Part of the stand-in for the company's server, used for runs and tests: device check, login, opt-ins, password recovery (§3.1, §3.2).
package servidor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Cuentas {

    private static final String NO = "TorsaLinCond:NO", OK = "TorsaLinCond:OK";
    private final Servidor s;
    private final Estado e;

    Cuentas(Servidor s) {
        this.s = s;
        this.e = s.estado;
    }

    /** /admin/getAndConfCond.php: conductores=<Orden>:<fields joined by ;;>. */
    Respuesta conductores(Peticion p) {
        String c = p.campo("conductores");
        int i = c.indexOf(':');
        String[] f = (i < 0 ? "" : c.substring(i + 1)).split(";;", -1);
        switch (i < 0 ? c : c.substring(0, i)) {
            case "Permiso": return permiso(f);
            case "Alta": return alta(f);
            case "Noticias": return opcion(f, "noticias");
            case "Notificaciones": return opcion(f, "incidencias");
            default: return Respuesta.texto(NO);
        }
    }

    /** Permiso:<imei>;;<token>;;<Vers> — records the device; OK with the full settings when it is bound to an active user and vehicle. */
    private Respuesta permiso(String[] f) {
        String imei = f[0].trim();
        if (imei.isEmpty()) return Respuesta.texto(NO);
        Estado.Dispositivo d = e.tocaDispositivo(imei, f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "");
        Estado.Vehiculo v = e.vehiculoDe(d);
        if (v == null) return Respuesta.texto(NO);
        return Respuesta.texto(cabecera(v) + "|" + receptores(v) + "|" + (v.oficial ? 1 : 0) + "|" + (v.accesos ? 1 : 0)
                + "|" + (v.rrmm ? 1 : 0) + "|" + (v.agenda ? 1 : 0));
    }

    /** Alta:<user>;;<password>;;<imei>;;<token>;;<Vers> — binds the device to the user's vehicle. */
    private Respuesta alta(String[] f) {
        if (f.length < 5) return Respuesta.texto(NO);
        int n = f.length;
        String login = f[0].trim(), clave = String.join(";;", Arrays.copyOfRange(f, 1, n - 3)).trim();
        String imei = f[n - 3].trim();
        Estado.Usuario u = e.usuarios.get(login);
        if (u == null || !u.activo || !u.clave.equals(clave) || imei.isEmpty()) return Respuesta.texto(NO);
        Estado.Vehiculo v = e.activo(u.vehiculo);
        if (v == null) return Respuesta.texto(NO);
        for (Estado.Dispositivo otro : e.dispositivos.values())       // one device per vehicle
            if (!otro.imei.equals(imei) && e.vehiculoDe(otro) == v) otro.usuario = null;
        e.tocaDispositivo(imei, f[n - 2], f[n - 1]).usuario = u.login;
        return Respuesta.texto(cabecera(v));
    }

    /** Noticias:<veh>;;<1|0> and Notificaciones:<veh>;;<1|0> — the vehicle's opt-ins. */
    private Respuesta opcion(String[] f, String cual) {
        Estado.Vehiculo v = e.activo(f[0]);
        String valor = f.length > 1 ? f[1].trim() : "";
        if (v == null || !(valor.equals("1") || valor.equals("0"))) return Respuesta.texto(NO);
        if (cual.equals("noticias")) v.recibirNoticias = valor.equals("1");
        else v.recibirIncidencias = valor.equals("1");
        e.anota(e.opciones, new Estado.Registro("vehiculo", v.id, "opcion", cual, "valor", valor));
        return Respuesta.texto(OK);
    }

    /** /admin/getAndRecCond.php: Recupera:<email>;;<imei>;;<token>;;<Vers> — "sends" the user's credentials. */
    Respuesta recupera(Peticion p) {
        String c = p.campo("conductores");
        if (!c.startsWith("Recupera:")) return Respuesta.texto(NO);
        String[] f = c.substring(9).split(";;", -1);
        String email = f[0].trim();
        if (f.length > 1 && !f[1].trim().isEmpty()) e.tocaDispositivo(f[1].trim(), f.length > 2 ? f[2] : "", f.length > 3 ? f[3] : "");
        for (Estado.Usuario u : e.usuarios.values())
            if (u.activo && u.email != null && u.email.equalsIgnoreCase(email) && !email.isEmpty()) {
                e.anota(e.correos, new Estado.Registro("para", u.email, "usuario", u.login,
                        "asunto", "Recuperación de datos de acceso",
                        "cuerpo", "Usuario: " + u.login + "\nContraseña: " + u.clave + "\nNo responda a este mensaje."));
                return Respuesta.texto(OK);
            }
        return Respuesta.texto(NO);
    }

    /** <veh>_TorsaLinCond:OK;;<botActivados>;;<logoUrl>|<empresa_id>|<telefono> */
    private String cabecera(Estado.Vehiculo v) {
        Estado.Empresa em = e.empresas.get(v.empresa);
        return v.id + "_TorsaLinCond:OK;;" + e.botones(v) + ";;" + s.url("servidor.example", "/logos/" + em.logo)
                + "|" + em.id + "|" + limpia(em.telefono);
    }

    /** The company's receivers as id,grupo_cargo_nombre records joined by #%#, each group contiguous. */
    private String receptores(Estado.Vehiculo v) {
        Map<String, List<String>> grupos = new LinkedHashMap<>();
        for (Estado.Receptor r : e.receptores) {
            if (!r.empresa.equals(v.empresa)) continue;
            String g = limpia(r.grupo), c = limpia(r.cargo), n = limpia(r.nombre);
            if (n.isEmpty()) continue;
            String texto = g.isEmpty() ? n : c.isEmpty() ? g + "_" + n : g + "_" + c + "_" + n;
            grupos.computeIfAbsent(g, k -> new ArrayList<>()).add(r.id + "," + texto);
        }
        List<String> todos = new ArrayList<>();
        grupos.values().forEach(todos::addAll);
        return String.join("#%#", todos);
    }

    /** Removes what would break the app's splitting of the settings line. */
    private static String limpia(String t) {
        return t == null ? "" : t.replace("#%#", " ").replace(";;", " ").replace("|", " ").replace("_", " ").trim();
    }
}
