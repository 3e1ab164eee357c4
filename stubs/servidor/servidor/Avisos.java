// Part of the stand-in for the company's server, used for runs and tests: news, incidents and incidents sent by vehicles (§3.10-§3.12).
package servidor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

final class Avisos {

    static final int PAGINA = 10, MAX_INCIDENCIAS = 20, TIPO_UNIDADES = 99;
    private final Servidor s;
    private final Estado e;

    Avisos(Servidor s) {
        this.s = s;
        this.e = s.estado;
    }

    /** /admin/getTelfProNoticias.php: tipos_noticias=<veh>:<Vers> (sections) or conductores=<veh>:<ultima>:<primera>:<sec> (items). */
    Respuesta noticias(Peticion p) {
        boolean secciones = p.tiene("tipos_noticias");
        String[] f = p.campo(secciones ? "tipos_noticias" : "conductores").split(":", -1);
        Estado.Vehiculo v = e.activo(f[0]);
        if (v == null) return sobre("NOTI", "BAJA");
        List<String> partes = new ArrayList<>();
        if (secciones) {
            for (Estado.Seccion sec : e.secciones) {
                int visto = v.noticiasVistas.getOrDefault(sec.id, 0), nuevas = 0;
                for (Estado.Noticia n : e.noticias) if (n.seccion == sec.id && n.id > visto) nuevas++;
                partes.add(sec.id + "#$#" + sinSeparadores(sec.nombre).replace(";", ",") + (nuevas > 0 ? ";" + nuevas : ""));
            }
        } else {
            if (f.length != 4) return sobre("NOTI", "NADA");
            int primera, sec;
            try {
                primera = Integer.parseInt(f[2].trim());
                sec = Integer.parseInt(f[3].trim());
            } catch (NumberFormatException x) {
                return sobre("NOTI", "NADA");
            }
            List<Estado.Noticia> lista = new ArrayList<>();
            for (Estado.Noticia n : e.noticias) if (n.seccion == sec && (primera == -1 || n.id < primera)) lista.add(n);
            lista.sort(Comparator.comparingInt(n -> -n.id));                 // newest first
            lista = new ArrayList<>(lista.subList(0, Math.min(PAGINA, lista.size())));
            if (primera == -1) lista.sort(Comparator.comparingInt(n -> n.id)); // first page: ascending (appended top-down)
            int max = v.noticiasVistas.getOrDefault(sec, 0);
            for (Estado.Noticia n : lista) {
                partes.add(cuerpoNoticia(n) + "#$#" + sinSeparadores(n.cabecera) + "#$#" + n.id);
                max = Math.max(max, n.id);
            }
            v.noticiasVistas.put(sec, max);
        }
        return sobre("NOTI", partes.isEmpty() ? "NADA" : Estado.aBase64(String.join("#%#", partes)));
    }

    /** <title><br /><text><media><links><span class='_creador_'><author></span>. */
    private String cuerpoNoticia(Estado.Noticia n) {
        StringBuilder b = new StringBuilder(sinSeparadores(n.titulo)).append("<br />").append(sinSeparadores(n.texto));
        String base = s.url("news-server.example", "/adj_notif/");
        for (String[] m : n.medios) {
            if (m[0].equals("miniatura"))
                b.append("<a class='_thumbnail_' href='").append(base).append(m[1]).append("'><img src='")
                        .append(base).append("tub_").append(m[1]).append("'/></a>");
            else
                b.append("<a class='_adjunto_' href='").append(base).append(m[1]).append("'>").append(etiquetaAdjunto(m[1])).append("</a>");
        }
        List<String> enlaces = new ArrayList<>();
        for (String[] l : n.enlaces) enlaces.add("<a class='_enlace_' href='" + l[0] + "'>" + sinSeparadores(l[1]) + "</a>");
        b.append(String.join("<br />", enlaces));
        return b.append("<span class='_creador_'>").append(sinSeparadores(n.autor)).append("</span>.").toString();
    }

    /** plan_de_simulacro_51_2.pdf -> plan_de_simulacro.pdf (what the app shows). */
    static String etiquetaAdjunto(String fichero) {
        String[] p = fichero.split("_");
        if (p.length < 3 || !p[p.length - 1].contains(".")) return fichero;
        String ext = p[p.length - 1].split("\\.")[1];
        return String.join("_", Arrays.copyOf(p, p.length - 2)) + "." + ext;
    }

    /** /admin/getTelfProIncidencias.php: tipos_incidencias=<veh> (types) or id_tipo_incidencias=<veh>:<cod> (incidents). */
    Respuesta incidencias(Peticion p) {
        boolean tipos = p.tiene("tipos_incidencias");
        String[] f = p.campo(tipos ? "tipos_incidencias" : "id_tipo_incidencias").split(":", -1);
        if (e.activo(f[0]) == null) return sobre("INCI", "BAJA");
        List<String> partes = new ArrayList<>();
        if (tipos) {
            for (Estado.TipoIncidencia t : e.tiposIncidencia) partes.add(t.cod + "#$#" + sinSeparadores(t.nombre));
        } else {
            int cod;
            try {
                cod = Integer.parseInt(f.length > 1 ? f[1].trim() : "");
            } catch (NumberFormatException x) {
                return sobre("INCI", "NADA");
            }
            List<Estado.Incidencia> lista = new ArrayList<>();
            for (Estado.Incidencia i : e.incidencias) if (i.cod == cod) lista.add(i);
            lista.sort(Comparator.comparingInt(i -> -i.id));
            for (Estado.Incidencia i : lista.subList(0, Math.min(MAX_INCIDENCIAS, lista.size())))
                partes.add(cuerpoIncidencia(i) + "#$#" + sinSeparadores(i.titulo) + "#$#" + i.id);
        }
        return sobre("INCI", partes.isEmpty() ? "NADA" : Estado.aBase64(String.join("#%#", partes)));
    }

    /** <text>C44RD2N1D1S:<lat>,<lng><thumbnail><span class='_creador_'><author></span>. */
    private String cuerpoIncidencia(Estado.Incidencia i) {
        StringBuilder b = new StringBuilder(sinSeparadores(i.texto).replace("C44RD2N1D1S:", ""));
        if (!i.lat.isEmpty() && !i.lng.isEmpty()) b.append("C44RD2N1D1S:").append(i.lat).append(",").append(i.lng);
        if (!i.imagen.isEmpty()) {
            String base = s.url("servidor.example", "/adj_incidencias/");
            b.append("<a class='_thumbnail_' href='").append(base).append(i.imagen).append("'><img src='")
                    .append(base).append("tub_").append(i.imagen).append("'/></a>");
        }
        return b.append("<span class='_creador_'>").append(sinSeparadores(i.autor)).append("</span>.").toString();
    }

    /** /receptor_nueva_inc.php: an incident from a vehicle (form, or multipart with a photo). Stored and published in type 99. */
    Respuesta nuevaIncidencia(Peticion p) {
        Estado.Vehiculo v = e.activo(p.campo("vehiculo_id"));
        String texto = Estado.deBase64(p.campo("descripcion"));
        if (v == null || texto == null) return Respuesta.texto("NO");
        texto = texto.trim();
        Estado.Incidencia i = new Estado.Incidencia();
        i.id = e.siguienteIncidencia();
        i.cod = TIPO_UNIDADES;
        i.texto = html(texto).replace("\n", "<br />");
        i.titulo = "<b>Unidad " + v.id + "</b> " + new SimpleDateFormat("dd/MM HH:mm").format(new Date());
        i.autor = "Unidad " + v.id;
        String lat = p.campo("latitud").trim(), lng = p.campo("longitud").trim();
        if (!lat.isEmpty() && !lng.isEmpty()) { i.lat = lat; i.lng = lng; }
        if (p.fichero != null && p.fichero.length > 0) {
            i.imagen = "inc_" + i.id + ".jpg";
            e.ficheros.put("adj_incidencias/" + i.imagen, p.fichero);
            e.ficheros.put("adj_incidencias/tub_" + i.imagen, p.fichero);
        }
        if (e.tipoIncidencia(TIPO_UNIDADES) == null) {
            Estado.TipoIncidencia t = new Estado.TipoIncidencia();
            t.cod = TIPO_UNIDADES;
            t.nombre = "Enviadas por unidades";
            e.tiposIncidencia.add(t);
        }
        e.incidencias.add(i);
        e.anota(e.incidenciasRecibidas, p.registro().con("texto", texto).con("fichero", p.nombreFichero)
                .con("tipoFichero", p.tipoFichero).con("bytes", p.fichero == null ? "0" : "" + p.fichero.length)
                .con("incidencia", "" + i.id));
        for (Estado.Vehiculo otro : e.vehiculos.values())
            if (otro != v && otro.activo && otro.recibirIncidencias && otro.empresa.equals(v.empresa))
                e.push(otro, "Nueva incidencia de la unidad " + v.id + "_Incidencia_:_" + i.id, TIPO_UNIDADES + "_INCIDENCIA");
        return Respuesta.texto("OK");
    }

    private static Respuesta sobre(String marca, String carga) {
        return Respuesta.texto("TorsaLinCond:" + marca + ": " + carga);
    }

    private static String sinSeparadores(String t) {
        return t == null ? "" : t.replace("#%#", " ").replace("#$#", " ");
    }

    private static String html(String t) {
        return sinSeparadores(t).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
