// Part of the stand-in for the company's server, used for runs and tests: reads the seed file (format at the top of semilla.txt).
package servidor;

import java.util.List;

/** Fills an empty {@link Estado} from the lines of the seed file. */
final class Semilla {

    private final Estado e;
    private int linea;

    Semilla(Estado e) { this.e = e; }

    void lee(List<String> lineas) {
        String seccion = "";
        for (linea = 1; linea <= lineas.size(); linea++) {
            String l = lineas.get(linea - 1).trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            if (l.startsWith("[") && l.endsWith("]")) { seccion = l.substring(1, l.length() - 1).trim(); continue; }
            String[] f = l.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            try {
                registro(seccion, f);
            } catch (RuntimeException x) {
                throw new IllegalArgumentException("semilla, línea " + linea + " [" + seccion + "]: " + x.getMessage(), x);
            }
        }
    }

    private void registro(String seccion, String[] f) {
        switch (seccion) {
            case "empresas": {
                campos(f, 4);
                Estado.Empresa x = new Estado.Empresa();
                x.id = f[0]; x.nombre = f[1]; x.logo = f[2]; x.telefono = f[3];
                e.empresas.put(x.id, x);
                break;
            }
            case "vehiculos": {
                campos(f, 10);
                Estado.Vehiculo v = new Estado.Vehiculo();
                v.id = String.valueOf(Integer.parseInt(f[0]));
                v.empresa = existe(e.empresas.containsKey(f[1]), f[1]);
                if (!f[2].matches("1[01]{8}")) throw new IllegalArgumentException("botones must be 9 digits 0/1 starting with 1");
                v.botones = f[2];
                v.oficial = si(f[3]); v.accesos = si(f[4]); v.rrmm = si(f[5]); v.agenda = si(f[6]); v.activo = si(f[7]);
                v.recibirNoticias = si(f[8]); v.recibirIncidencias = si(f[9]);
                e.vehiculos.put(v.id, v);
                break;
            }
            case "usuarios": {
                campos(f, 5);
                Estado.Usuario u = new Estado.Usuario();
                u.login = f[0]; u.clave = f[1]; u.email = f[2];
                u.vehiculo = existe(e.vehiculos.containsKey(f[3]), f[3]);
                u.activo = si(f[4]);
                e.usuarios.put(u.login, u);
                break;
            }
            case "dispositivos": {
                campos(f, 2);
                e.tocaDispositivo(f[0], "", "").usuario = existe(e.usuarios.containsKey(f[1]), f[1]);
                break;
            }
            case "receptores": {
                campos(f, 6);
                Estado.Receptor r = new Estado.Receptor();
                r.id = positivo(f[0]);
                r.empresa = existe(e.empresas.containsKey(f[1]), f[1]);
                r.grupo = f[2]; r.cargo = f[3]; r.nombre = f[4];
                r.vehiculo = f[5].isEmpty() ? null : existe(e.vehiculos.containsKey(f[5]), f[5]);
                e.receptores.add(r);
                break;
            }
            case "rutas": {
                campos(f, 2);
                e.cola(e.vehiculos.get(existe(e.vehiculos.containsKey(f[0]), f[0])), f[1], "semilla");
                break;
            }
            case "secciones": {
                campos(f, 2);
                Estado.Seccion s = new Estado.Seccion();
                s.id = positivo(f[0]); s.nombre = f[1];
                e.secciones.add(s);
                break;
            }
            case "noticias":
                campos(f, 6);
                noticia(positivo(f[0]), positivo(f[1]), f[2], f[3], f[4], f[5]);
                break;
            case "noticias_generadas": {
                campos(f, 7);
                for (int id = positivo(f[1]); id <= positivo(f[2]); id++)
                    noticia(id, positivo(f[0]), f[3].replace("%d", "" + id), f[4].replace("%d", "" + id),
                            f[5].replace("%d", "" + id), f[6].replace("%d", "" + id));
                break;
            }
            case "medios": {
                campos(f, 3);
                if (!f[1].equals("miniatura") && !f[1].equals("adjunto")) throw new IllegalArgumentException("miniatura or adjunto");
                if (!f[2].matches("[A-Za-z0-9._-]+")) throw new IllegalArgumentException("file names use [A-Za-z0-9._-]");
                Estado.Noticia n = noticia(positivo(f[0]));
                if (n.medios.size() == 3) throw new IllegalArgumentException("at most 3 media per item");
                n.medios.add(new String[] {f[1], f[2]});
                break;
            }
            case "enlaces":
                campos(f, 3);
                noticia(positivo(f[0])).enlaces.add(new String[] {f[1], f[2]});
                break;
            case "tipos_incidencia": {
                campos(f, 2);
                Estado.TipoIncidencia t = new Estado.TipoIncidencia();
                t.cod = positivo(f[0]); t.nombre = f[1];
                e.tiposIncidencia.add(t);
                break;
            }
            case "incidencias": {
                campos(f, 8);
                Estado.Incidencia i = new Estado.Incidencia();
                i.id = positivo(f[0]);
                i.cod = positivo(f[1]);
                existe(e.tipoIncidencia(i.cod) != null, f[1]);
                i.titulo = f[2]; i.texto = f[3]; i.lat = f[4]; i.lng = f[5]; i.imagen = f[6]; i.autor = f[7];
                e.incidencias.add(i);
                break;
            }
            case "provincias": {
                campos(f, 2);
                Estado.Provincia p = new Estado.Provincia();
                p.id = positivo(f[0]); p.nombre = f[1];
                e.provincias.add(p);
                break;
            }
            case "municipios": {
                campos(f, 3);
                Estado.Municipio m = new Estado.Municipio();
                m.id = positivo(f[0]); m.provincia = positivo(f[1]); m.nombre = f[2];
                e.municipios.add(m);
                break;
            }
            case "direcciones": {
                campos(f, 5);
                Estado.Direccion d = new Estado.Direccion();
                d.id = positivo(f[0]); d.municipio = positivo(f[1]); d.nombre = f[2];
                d.lat = numero(f[3]); d.lng = numero(f[4]);
                e.direcciones.add(d);
                break;
            }
            case "alertas": {
                campos(f, 4);
                Estado.Alerta a = new Estado.Alerta();
                a.id = positivo(f[0]);
                a.empresa = existe(e.empresas.containsKey(f[1]), f[1]);
                a.vehiculo = f[2].isEmpty() ? null : f[2];
                a.html = f[3];
                e.alertas.add(a);
                break;
            }
            case "disponibilidad":
                campos(f, 2);
                e.disponibilidad(f[0]).texto = f[1];
                break;
            case "tracks": {
                campos(f, 5);
                if (!f[0].matches("track_\\d+_\\d+")) throw new IllegalArgumentException("base must be track_<epoch s>_<id>");
                Estado.Track t = new Estado.Track();
                t.base = f[0]; t.para = f[1]; t.nombre = f[2]; t.descripcion = f[3];
                for (String p : f[4].split(";")) {
                    String[] c = p.split(",");
                    t.puntos.add(new double[] {Double.parseDouble(c[0]), Double.parseDouble(c[1]), c.length > 2 ? Double.parseDouble(c[2]) : 0});
                }
                e.tracks.put(t.base, t);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown section");
        }
    }

    private Estado.Noticia noticia(int id, int seccion, String cabecera, String titulo, String texto, String autor) {
        boolean hay = false;
        for (Estado.Seccion s : e.secciones) hay |= s.id == seccion;
        existe(hay, "" + seccion);
        for (String t : new String[] {cabecera, titulo, texto, autor})
            if (t.contains("#%#") || t.contains("#$#")) throw new IllegalArgumentException("#%# and #$# are separators");
        Estado.Noticia n = new Estado.Noticia();
        n.id = id; n.seccion = seccion; n.cabecera = cabecera; n.titulo = titulo; n.texto = texto; n.autor = autor;
        e.noticias.add(n);
        return n;
    }

    private Estado.Noticia noticia(int id) {
        for (Estado.Noticia n : e.noticias) if (n.id == id) return n;
        throw new IllegalArgumentException("no news item " + id);
    }

    private static void campos(String[] f, int n) {
        if (f.length != n) throw new IllegalArgumentException("expected " + n + " fields, found " + f.length);
    }

    private static String existe(boolean existe, String id) {
        if (!existe) throw new IllegalArgumentException("unknown reference " + id);
        return id;
    }

    private static int positivo(String s) {
        int n = Integer.parseInt(s);
        if (n <= 0) throw new IllegalArgumentException("ids are > 0");
        return n;
    }

    private static String numero(String s) {
        Double.parseDouble(s);
        return s;
    }

    private static boolean si(String s) {
        if (!s.equals("0") && !s.equals("1")) throw new IllegalArgumentException("booleans are 1 or 0");
        return s.equals("1");
    }
}
