// Part of the stand-in for the company's server, used for runs and tests: one HTTP reply.
package servidor;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Status, content type, exact body bytes (always sent with Content-Length, never gzipped) and extra headers. */
final class Respuesta {

    final int codigo;
    final String tipo;
    final byte[] cuerpo;
    final Map<String, String> cabeceras = new LinkedHashMap<>();

    Respuesta(int codigo, String tipo, byte[] cuerpo) {
        this.codigo = codigo;
        this.tipo = tipo;
        this.cuerpo = cuerpo;
    }

    static Respuesta texto(String s) { return new Respuesta(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }

    static Respuesta json(String s) { return new Respuesta(200, "application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }

    static Respuesta html(String s) { return new Respuesta(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }

    static Respuesta datos(byte[] b, String tipo) { return new Respuesta(200, tipo, b); }

    static Respuesta redirige(String url) { return new Respuesta(302, null, new byte[0]).con("Location", url); }

    static Respuesta error(int codigo, String texto) {
        return new Respuesta(codigo, "text/plain; charset=UTF-8", texto.getBytes(StandardCharsets.UTF_8));
    }

    Respuesta con(String cabecera, String valor) {
        cabeceras.put(cabecera, valor);
        return this;
    }
}
