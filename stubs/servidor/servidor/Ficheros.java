// Part of the stand-in for the company's server, used for runs and tests: downloads, track uploads and the files made from the state (§2.5, §2.6, §3.13, §3.14).
package servidor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

final class Ficheros {

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private final Estado e;

    Ficheros(Servidor s) { this.e = s.estado; }

    /** GET /<dir>/<name>: the stored file, or one made from the state; 404 when neither exists. A track only for its vehicle (rid). */
    Respuesta descarga(String dir, String nombre, String rid) {
        if (!nombre.matches("[A-Za-z0-9._-]+") || nombre.contains("..")) return Respuesta.error(404, "No encontrado");
        byte[] b = e.ficheros.get(dir + "/" + nombre);
        if (b == null) {
            b = genera(dir, nombre, rid.trim());
            if (b != null && !dir.equals("tracks")) e.ficheros.put(dir + "/" + nombre, b);   // tracks follow their points
        }
        if (b == null || b.length == 0) return Respuesta.error(404, "No encontrado");
        return Respuesta.datos(b, tipo(nombre));
    }

    /** POST /receptor_archivo.php (ruta) and /receptor_archivo_b.php (busqueda): a KML or GPX recorded by a vehicle. */
    Respuesta recibeTrack(Peticion p, String clase) {
        String nombre = p.nombreFichero.replaceAll("[^A-Za-z0-9._-]", "_");
        if (p.fichero == null || p.fichero.length == 0 || nombre.isEmpty() || e.activo(p.campo("vehiculo_id")) == null) return Respuesta.texto("NO");
        String clave = "recibidos/" + clase + "/" + nombre;
        e.ficheros.put(clave, p.fichero);
        e.anota(e.tracksRecibidos, p.registro().con("fichero", p.nombreFichero).con("tipoFichero", p.tipoFichero)
                .con("clase", clase).con("bytes", "" + p.fichero.length).con("clave", clave));
        return Respuesta.texto("OK");
    }

    private byte[] genera(String dir, String nombre, String rid) {
        switch (dir) {
            case "logos":
                for (Estado.Empresa em : e.empresas.values()) if (nombre.equals(em.logo)) return logo();
                return null;
            case "adj_notif":
                for (Estado.Noticia n : e.noticias)
                    for (String[] m : n.medios) {
                        if (m[0].equals("miniatura") && nombre.equals(m[1])) return imagen(nombre, 640, 480);
                        if (m[0].equals("miniatura") && nombre.equals("tub_" + m[1])) return imagen(m[1], 120, 90);
                        if (m[0].equals("adjunto") && nombre.equals(m[1])) return documento(nombre, n.titulo);
                    }
                return null;
            case "adj_incidencias":
                for (Estado.Incidencia i : e.incidencias)
                    if (!i.imagen.isEmpty()) {
                        if (nombre.equals(i.imagen)) return imagen(nombre, 640, 480);
                        if (nombre.equals("tub_" + i.imagen)) return imagen(i.imagen, 120, 90);
                    }
                return null;
            case "tracks": {
                int punto = nombre.lastIndexOf('.');
                Estado.Track t = punto < 0 ? null : e.tracks.get(nombre.substring(0, punto));
                if (t == null || t.puntos.isEmpty() || !t.para.equals(rid)) return null;
                String ext = nombre.substring(punto + 1);
                return ext.equals("kml") ? kml(t) : ext.equals("gpx") ? gpx(t) : null;
            }
            default:
                return null;
        }
    }

    static String tipo(String nombre) {
        String n = nombre.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".kml")) return "application/vnd.google-earth.kml+xml";
        if (n.endsWith(".gpx")) return "application/gpx+xml";
        if (n.endsWith(".txt")) return "text/plain; charset=UTF-8";
        return "application/octet-stream";
    }

    /** The company logo: a red cross on white, PNG. */
    private static byte[] logo() {
        BufferedImage im = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRoundRect(0, 0, 128, 128, 24, 24);
        g.setColor(new Color(0xC62828));
        g.fillRect(48, 16, 32, 96);
        g.fillRect(16, 48, 96, 32);
        g.dispose();
        return codifica(im, "png");
    }

    /** A JPEG picture whose colours depend on its name (thumbnails are the same picture, smaller). */
    private static byte[] imagen(String nombre, int ancho, int alto) {
        int h = nombre.hashCode();
        BufferedImage im = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(Color.HSBtoRGB((h & 0xff) / 255f, 0.35f, 0.95f)));
        g.fillRect(0, 0, ancho, alto);
        g.setColor(new Color(Color.HSBtoRGB(((h >> 8) & 0xff) / 255f, 0.8f, 0.7f)));
        g.fillOval(ancho / 4, alto / 4, ancho / 2, alto / 2);
        g.setStroke(new BasicStroke(Math.max(2, ancho / 60f)));
        g.setColor(Color.DARK_GRAY);
        g.drawLine(0, alto - 1, ancho - 1, 0);
        g.dispose();
        return codifica(im, "jpg");
    }

    private static byte[] codifica(BufferedImage im, String formato) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(im, formato, out);
            return out.toByteArray();
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
    }

    /** A one-page PDF naming the news item (other extensions: a short text). */
    private static byte[] documento(String nombre, String titulo) {
        String texto = ascii(titulo) + " - " + ascii(Avisos.etiquetaAdjunto(nombre));
        if (!nombre.toLowerCase(Locale.ROOT).endsWith(".pdf")) return (texto + "\n").getBytes(StandardCharsets.UTF_8);
        String flujo = "BT /F1 16 Tf 56 780 Td (" + texto.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objetos = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + flujo.length() + " >>\nstream\n" + flujo + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] desplaz = new int[objetos.length];
        for (int i = 0; i < objetos.length; i++) {
            desplaz[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objetos.length + 1).append("\n0000000000 65535 f \n");
        for (int d : desplaz) pdf.append(String.format("%010d 00000 n \n", d));
        pdf.append("trailer\n<< /Size ").append(objetos.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String ascii(String s) {
        return Normalizer.normalize(s.replaceAll("<[^>]*>", ""), Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7E]", "");
    }

    /** KML laid out like the app's own files: Document name, Data id_receptor / timestamp / timestamp_fin, description, start point, line. */
    private static byte[] kml(Estado.Track t) {
        long fin = t.inicio() + 60_000L * Math.max(1, t.puntos.size() - 1);
        double[] p0 = t.puntos.get(0);
        StringBuilder k = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\r\n")
            .append("<kml xmlns='http://www.opengis.net/kml/2.2' xmlns:gx='http://www.google.com/kml/ext/2.2' xmlns:kml='http://www.opengis.net/kml/2.2' xmlns:atom='http://www.w3.org/2005/Atom'>\r\n")
            .append("\t<Document>\r\n")
            .append("\t\t<name><![CDATA[").append(t.nombre).append("]]></name>\r\n")
            .append("\t\t<ExtendedData>\r\n")
            .append("\t\t\t<Data name='id_receptor'>\r\n\t\t\t\t<value>").append(t.autor()).append("</value>\r\n\t\t\t</Data>\r\n")
            .append("\t\t\t<Data name='timestamp'>\r\n\t\t\t\t<value>").append(t.inicio()).append("</value>\r\n\t\t\t</Data>\r\n")
            .append("\t\t\t<Data name='timestamp_fin'>\r\n\t\t\t\t<value>").append(fin).append("</value>\r\n\t\t\t</Data>\r\n")
            .append("\t\t</ExtendedData>\r\n")
            .append("\t\t<description><![CDATA[").append(t.descripcion).append("]]></description>\r\n")
            .append("\t\t<visibility>1</visibility>\r\n\t\t<open>1</open>\r\n")
            .append("\t\t<Style id='id_linea'><LineStyle><color>ff0000ff</color><width>4</width></LineStyle></Style>\r\n")
            .append("\t\t<Folder>\r\n\t\t\t<name>Waypoints</name>\r\n\t\t\t<description>Lista de waypoints</description>\r\n")
            .append("\t\t\t<Placemark>\r\n\t\t\t\t<name><![CDATA[INICIO TRACK. ").append(t.nombre).append("]]></name>\r\n")
            .append("\t\t\t\t<Point><coordinates>").append(p0[1]).append(",").append(p0[0]).append(",").append(p0[2])
            .append("</coordinates></Point>\r\n\t\t\t</Placemark>\r\n\t\t</Folder>\r\n")
            .append("\t\t<Folder>\r\n\t\t\t<name>Tracks</name>\r\n\t\t\t<description>Lista de tracks</description>\r\n")
            .append("\t\t\t<Placemark>\r\n\t\t\t\t<styleUrl>#id_linea</styleUrl>\r\n\t\t\t\t<name><![CDATA[").append(t.nombre).append("]]></name>\r\n")
            .append("\t\t\t\t<LineString>\r\n\t\t\t\t\t<tessellate>1</tessellate>\r\n\t\t\t\t\t<altitudeMode>clampToGround</altitudeMode>\r\n\t\t\t\t\t<coordinates>\r\n\t\t\t\t\t\t");
        for (double[] p : t.puntos) k.append(p[1]).append(",").append(p[0]).append(",").append(p[2]).append(" ");
        k.append("\r\n\t\t\t\t\t</coordinates>\r\n\t\t\t\t</LineString>\r\n\t\t\t</Placemark>\r\n\t\t</Folder>\r\n\t</Document>\r\n</kml>\r\n");
        return k.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** GPX laid out like the app's own files: metadata name, desc, author name (id), keywords (start ms); start point; one segment. */
    private static byte[] gpx(Estado.Track t) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        double[] p0 = t.puntos.get(0);
        StringBuilder g = new StringBuilder("<?xml version='1.0' standalone='yes'?>\r\n")
            .append("<gpx xmlns='http://www.topografix.com/GPX/1/1' creator='servidor' version='1.1'>\r\n")
            .append("\t<metadata>\r\n")
            .append("\t\t<name><![CDATA[").append(t.nombre).append("]]></name>\r\n")
            .append("\t\t<desc><![CDATA[").append(t.descripcion).append("]]></desc>\r\n")
            .append("\t\t<author>\r\n\t\t\t<name>").append(t.autor()).append("</name>\r\n\t\t</author>\r\n")
            .append("\t\t<keywords>").append(t.inicio()).append("</keywords>\r\n")
            .append("\t</metadata>\r\n")
            .append("\t<wpt lat='").append(p0[0]).append("' lon='").append(p0[1]).append("'>\r\n\t\t<ele>").append(p0[2])
            .append("</ele>\r\n\t\t<name><![CDATA[INICIO TRACK. ").append(t.nombre).append("]]></name>\r\n\t</wpt>\r\n")
            .append("\t<trk>\r\n\t\t<name><![CDATA[Trak ").append(t.nombre).append("]]></name>\r\n\t\t<number>1</number>\r\n\t\t<trkseg>\r\n");
        for (int i = 0; i < t.puntos.size(); i++) {
            double[] p = t.puntos.get(i);
            g.append("\t\t\t<trkpt lat='").append(p[0]).append("' lon='").append(p[1]).append("'>\r\n\t\t\t\t<ele>").append(p[2])
                .append("</ele>\r\n\t\t\t\t<name>").append(i + 1).append("</name>\r\n\t\t\t\t<time>")
                .append(iso.format(new Date(t.inicio() + 60_000L * i))).append("</time>\r\n\t\t\t</trkpt>\r\n");
        }
        g.append("\t\t</trkseg>\r\n\t</trk>\r\n</gpx>\r\n");
        return g.toString().getBytes(StandardCharsets.UTF_8);
    }
}
