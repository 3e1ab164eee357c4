// Part of the stand-in for the company's server, used for runs and tests: one parsed HTTP request.
package servidor;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Method, decoded path, host, query, form fields (url-encoded or multipart), the "file" part and cookies. */
final class Peticion {

    final String metodo, ruta, host;
    final Map<String, String> consulta, campos = new LinkedHashMap<>(), cookies = new HashMap<>();
    String nombreFichero = "", tipoFichero = "";
    byte[] fichero;                                   // the multipart part name="file", if any

    Peticion(HttpExchange ex) throws IOException {
        metodo = ex.getRequestMethod().toUpperCase();
        ruta = ex.getRequestURI().getPath();
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
        consulta = formulario(ex.getRequestURI().getRawQuery());
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null)
            for (String c : cookie.split(";")) {
                int i = c.indexOf('=');
                if (i > 0) cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
            }
        byte[] cuerpo = ex.getRequestBody().readAllBytes();
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        tipo = tipo == null ? "" : tipo;
        if (tipo.toLowerCase().startsWith("multipart/form-data")) multipart(cuerpo, tipo);
        else if (cuerpo.length > 0) campos.putAll(formulario(new String(cuerpo, StandardCharsets.UTF_8)));
    }

    /** A form field or query parameter ("" when absent). */
    String campo(String nombre) {
        String v = campos.get(nombre);
        if (v == null) v = consulta.get(nombre);
        return v == null ? "" : v;
    }

    boolean tiene(String nombre) { return campos.containsKey(nombre) || consulta.containsKey(nombre); }

    /** The fields as received, without ident, for the logs. */
    Estado.Registro registro() {
        Estado.Registro r = new Estado.Registro();
        campos.forEach((k, v) -> { if (!k.equals("ident")) r.con(k, v); });
        return r;
    }

    static Map<String, String> formulario(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String par : s.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            String k = i < 0 ? par : par.substring(0, i), v = i < 0 ? "" : par.substring(i + 1);
            try {
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException malformado) {
                m.put(k, v);
            }
        }
        return m;
    }

    /** Splits a multipart/form-data body; text parts go to campos, the part named "file" to fichero. */
    private void multipart(byte[] b, String tipo) {
        String limite = null;
        for (String p : tipo.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) limite = p.substring(9).replace("\"", "");
        }
        if (limite == null) return;
        byte[] marca = ("--" + limite).getBytes(StandardCharsets.ISO_8859_1);
        int pos = busca(b, marca, 0);
        while (pos >= 0) {
            int ini = pos + marca.length;
            if (ini + 1 < b.length && b[ini] == '-' && b[ini + 1] == '-') break;   // closing delimiter
            ini += 2;                                                             // CRLF after the delimiter
            int sig = busca(b, marca, ini);
            int sep = busca(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), ini);
            if (sig < 0 || sep < 0 || sep > sig) break;
            String cabeceras = new String(b, ini, sep - ini, StandardCharsets.UTF_8);
            byte[] datos = Arrays.copyOfRange(b, sep + 4, Math.max(sep + 4, sig - 2));  // drop CRLF before the next delimiter
            String nombre = null, fich = null, tipoParte = "";
            for (String linea : cabeceras.split("\r\n")) {
                String l = linea.toLowerCase();
                if (l.startsWith("content-disposition:")) {
                    nombre = atributo(linea, "name");
                    fich = atributo(linea, "filename");
                } else if (l.startsWith("content-type:")) tipoParte = linea.substring(13).trim();
            }
            if ("file".equals(nombre)) {
                fichero = datos;
                nombreFichero = fich == null ? "" : fich;
                tipoFichero = tipoParte;
            } else if (nombre != null) campos.put(nombre, new String(datos, StandardCharsets.UTF_8));
            pos = sig;
        }
    }

    private static String atributo(String linea, String nombre) {
        for (String p : linea.split(";")) {
            p = p.trim();
            if (p.startsWith(nombre + "=")) return p.substring(nombre.length() + 1).replaceAll("^\"|\"$", "");
        }
        return null;
    }

    private static int busca(byte[] b, byte[] m, int desde) {
        fuera:
        for (int i = Math.max(desde, 0); i <= b.length - m.length; i++) {
            for (int j = 0; j < m.length; j++) if (b[i + j] != m[j]) continue fuera;
            return i;
        }
        return -1;
    }
}
