// Part of the stand-in for the company's server, used for runs and tests: the WebView pages (alerts, terms, the "Recursos Web" portal; §5).
package servidor;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

final class Web {

    private static final String GESTION = "gestion.servidor.example";
    private final Servidor s;
    private final Estado e;
    private final SecureRandom azar = new SecureRandom();

    Web(Servidor s) {
        this.s = s;
        this.e = s.estado;
    }

    /** The page for a path, or null (404). */
    Respuesta pagina(Peticion p) {
        String r = p.ruta.replaceAll("/+$", "");
        switch (r) {
            case "/admin/getAlertas.php": return alertas(p.campo("id_r"));
            case "/condiciones_politica/condiciones_uso_app_pro.html":
                return texto("Condiciones de uso", "Esta aplicación es una herramienta de trabajo para el personal de las empresas de emergencias.",
                        "Su uso queda reservado a usuarios dados de alta por su empresa, que responden de la custodia de sus datos de acceso.",
                        "La aplicación envía a la central la posición del dispositivo mientras el localizador o una ruta están activos.");
            case "/condiciones_politica/politica_privacidad_app_pro.html":
                return texto("Política de privacidad", "Se tratan el identificador del dispositivo, la posición y los datos que el usuario envía.",
                        "Los datos se usan sólo para coordinar los servicios de emergencia de la empresa.");
            case "/aviso_legal_movil.php":
                return texto("Aviso legal", "Emergencias Demo, info@empresa.example.");
            case "/login.php": return entradaPortal(p.campo("id_r"));
            case "/entrada": {
                String sid = p.campo("s");
                if (!e.sesionesPortal.containsKey(sid)) return Respuesta.redirige(s.url(GESTION, "/acceso"));
                return Respuesta.redirige(s.url(GESTION, "/inicio")).con("Set-Cookie", "SID=" + sid + "; Path=/; Secure; HttpOnly");
            }
            case "/acceso":
            case "/acceso.php": return pagina("Acceso no autorizado", "<p>No tiene acceso a Gestión.</p>");
            case "/inicio": return inicio(p);
            case "/miCalendario":
            case "/miCalendario/index": return seccion(p, "calendario");
            case "/miCalendario/exportar": return exportaCalendario(p);
            case "/acciones":
            case "/acciones/index": return seccion(p, "acciones");
            case "/MaterialesInventarios/preparacionMiRevision":
            case "/MaterialesInventarios/preparacionMiRevision/index": return seccion(p, "revisiones");
            default: return null;
        }
    }

    /** §5.1: the alerts of the vehicle and its company, and the company's recent SOS. */
    private Respuesta alertas(String veh) {
        Estado.Vehiculo v = e.activo(veh);
        if (v == null) return pagina("Sin acceso", "<p>Sin acceso.</p>");
        StringBuilder b = new StringBuilder();
        for (Estado.Alerta a : e.alertas)
            if (a.empresa.equals(v.empresa) && (a.vehiculo == null || a.vehiculo.equals(v.id)))
                b.append("<div class='alerta'>").append(a.html).append("</div>\n");
        List<Estado.Registro> sos = new ArrayList<>();
        for (Estado.Registro r : e.sos) if (r.get("empresa").equals(v.empresa)) sos.add(0, r);
        for (Estado.Registro r : sos.subList(0, Math.min(10, sos.size())))
            b.append("<div class='alerta'><h3>SOS de la unidad ").append(esc(r.get("vehiculo_id"))).append("</h3><p>")
                    .append(hora(r.hora)).append(" — <a href='geo:0,0?q=").append(esc(r.get("latitud"))).append(",")
                    .append(esc(r.get("longitud"))).append("'>").append(esc(r.get("latitud"))).append(", ")
                    .append(esc(r.get("longitud"))).append("</a></p><p>").append(esc(r.get("texto")).replace("\n", "<br />")).append("</p></div>\n");
        return pagina("Alertas", b.length() == 0 ? "<p>No hay alertas.</p>" : b.toString());
    }

    /** §5.3 entry: a login token for a vehicle allowed in the portal, then /entrada sets the cookie. */
    private Respuesta entradaPortal(String veh) {
        Estado.Vehiculo v = e.activo(veh);
        if (v == null || !(v.botones.charAt(7) == '1' || v.rrmm || v.agenda)) return Respuesta.redirige(s.url(GESTION, "/acceso"));
        byte[] b = new byte[16];
        azar.nextBytes(b);
        String sid = HexFormat.of().formatHex(b);
        e.sesionesPortal.put(sid, v.id);
        return Respuesta.redirige(s.url(GESTION, "/entrada?s=" + sid));
    }

    private Estado.Vehiculo sesion(Peticion p) {
        String veh = e.sesionesPortal.get(p.cookies.getOrDefault("SID", ""));
        return veh == null ? null : e.activo(veh);
    }

    /** The portal menu; other hosts have no cookie and are sent to the portal's own host. */
    private Respuesta inicio(Peticion p) {
        Estado.Vehiculo v = sesion(p);
        if (v == null && !p.host.equals(GESTION)) return Respuesta.redirige(s.url(GESTION, "/inicio"));
        if (v == null) return pagina("Acceso caducado", "<p>La sesión ha caducado. Vuelva a entrar desde la aplicación.</p>");
        StringBuilder b = new StringBuilder("<ul>");
        if (v.botones.charAt(7) == '1') b.append("<li><a href='/miCalendario/index'>Mi calendario</a></li><li><a href='/acciones/index'>Mis acciones</a></li>");
        if (v.rrmm) b.append("<li><a href='/MaterialesInventarios/preparacionMiRevision'>Mis revisiones</a></li>");
        Estado.Empresa em = e.empresas.get(v.empresa);
        b.append("</ul><p>Central: <a href='tel:").append(esc(em.telefono)).append("'>").append(esc(em.telefono)).append("</a></p>");
        return pagina("Gestión — Unidad " + v.id, b.toString());
    }

    private Respuesta seccion(Peticion p, String cual) {
        Estado.Vehiculo v = sesion(p);
        boolean permitido = v != null && (cual.equals("revisiones") ? v.rrmm : v.botones.charAt(7) == '1');
        if (!permitido) return pagina("Acceso no autorizado", "<p>No tiene acceso a esta sección.</p>");
        StringBuilder b = new StringBuilder();
        switch (cual) {
            case "calendario": {     // the vehicle's sign-ins, newest first
                b.append("<table><tr><th>Fecha</th><th>Firma</th></tr>");
                for (int i = e.firmas.size() - 1; i >= 0; i--) {
                    Estado.Registro f = e.firmas.get(i);
                    if (f.get("vehiculo").equals(v.id) && f.get("aceptada").equals("1"))
                        b.append("<tr><td>").append(hora(f.hora)).append("</td><td>").append(esc(f.get("opcion"))).append("</td></tr>");
                }
                return pagina("Mi calendario", b.append("</table><p><a href='/miCalendario/exportar'>Descargar (CSV)</a></p>").toString());
            }
            case "acciones": {       // what the vehicle did, newest first
                List<Object[]> acciones = new ArrayList<>();
                for (Estado.Ruta r : v.rutasEntregadas) acciones.add(new Object[] {r.entregada, "Ruta recibida: " + r.texto.split(" http")[0].replace("Destino:", "").replace('+', ' ')});
                for (Estado.Registro r : e.sos) if (r.get("vehiculo_id").equals(v.id)) acciones.add(new Object[] {r.hora, "SOS enviado"});
                for (Estado.Registro r : e.incidenciasRecibidas) if (r.get("vehiculo_id").trim().equals(v.id)) acciones.add(new Object[] {r.hora, "Incidencia enviada: " + r.get("texto")});
                for (Estado.Registro r : e.puntos) if (r.get("vehiculo").equals(v.id)) acciones.add(new Object[] {r.hora, "Punto: " + r.get("punto")});
                for (Estado.Registro r : e.tracksRecibidos) if (r.get("vehiculo_id").equals(v.id)) acciones.add(new Object[] {r.hora, "Track enviado: " + r.get("fichero")});
                acciones.sort(Comparator.comparingLong(a -> -(Long) a[0]));
                b.append("<ul>");
                for (Object[] a : acciones) b.append("<li>").append(hora((Long) a[0])).append(" — ").append(esc((String) a[1])).append("</li>");
                return pagina("Mis acciones", b.append("</ul>").toString());
            }
            default: {               // a revision form that posts back here, and the revisions sent
                if (p.metodo.equals("POST") && !p.campo("material").isEmpty())
                    e.anota(e.revisiones, new Estado.Registro("vehiculo", v.id, "material", p.campo("material"),
                            "estado", p.campo("estado"), "observaciones", p.campo("observaciones")));
                b.append("<form method='post'><p>Material: <select name='material'><option>Botiquín</option><option>Extintor</option>")
                        .append("<option>Equipo de respiración</option></select></p><p>Estado: <select name='estado'><option>Correcto</option>")
                        .append("<option>Con incidencias</option></select></p><p><textarea name='observaciones'></textarea></p>")
                        .append("<p><input type='submit' value='Enviar revisión'></p></form><ul>");
                for (int i = e.revisiones.size() - 1; i >= 0; i--) {
                    Estado.Registro r = e.revisiones.get(i);
                    if (r.get("vehiculo").equals(v.id))
                        b.append("<li>").append(hora(r.hora)).append(" — ").append(esc(r.get("material"))).append(": ")
                                .append(esc(r.get("estado"))).append(". ").append(esc(r.get("observaciones"))).append("</li>");
                }
                return pagina("Mis revisiones", b.append("</ul>").toString());
            }
        }
    }

    /** The vehicle's accepted sign-ins as a file: the WebView hands it to DownloadManager. */
    private Respuesta exportaCalendario(Peticion p) {
        Estado.Vehiculo v = sesion(p);
        if (v == null || v.botones.charAt(7) != '1') return pagina("Acceso no autorizado", "<p>No tiene acceso a esta sección.</p>");
        StringBuilder b = new StringBuilder("fecha;firma;latitud;longitud\n");
        for (Estado.Registro f : e.firmas)
            if (f.get("vehiculo").equals(v.id) && f.get("aceptada").equals("1"))
                b.append(hora(f.hora)).append(';').append(f.get("opcion")).append(';').append(f.get("lat")).append(';').append(f.get("lng")).append('\n');
        return Respuesta.datos(b.toString().getBytes(StandardCharsets.UTF_8), "text/csv; charset=UTF-8")
                .con("Content-Disposition", "attachment; filename=\"calendario_" + v.id + ".csv\"");
    }

    private static Respuesta texto(String titulo, String... parrafos) {
        StringBuilder b = new StringBuilder();
        for (String p : parrafos) b.append("<p>").append(esc(p)).append("</p>");
        return pagina(titulo, b.toString());
    }

    private static Respuesta pagina(String titulo, String cuerpo) {
        return Respuesta.html("<!DOCTYPE html>\n<html lang='es'><head><meta charset='UTF-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1'><title>" + esc(titulo) + "</title></head>"
                + "<body><h1>" + esc(titulo) + "</h1>\n" + cuerpo + "\n</body></html>\n");
    }

    private static String hora(long t) { return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(t)); }

    private static String esc(String t) {
        return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}
