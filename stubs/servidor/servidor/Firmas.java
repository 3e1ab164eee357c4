// Part of the stand-in for the company's server, used for runs and tests: work-time sign-ins with the app's AES tokens (§3.16, §6).
package servidor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Firmas {

    /** The key the app holds (Java_AES_Cipher.KEY, 16 bytes). */
    static final String CLAVE_AES = "YOUR_AES_KEY_16B";
    static final long MARGEN_S = 600;
    private final Estado e;

    Firmas(Servidor s) { this.e = s.estado; }

    /** /accesos/firma_movil: r=firmando, id_r, id_r0 (AES tokens), lat, lng, pre, empresa_id, opcion. OK_<opcion> or NO. */
    Respuesta firma(Peticion p) {
        String opcion = p.campo("opcion").trim();
        Map<String, String> id = descifra(p.campo("id_r")), datos = descifra(p.campo("id_r0"));
        String motivo = null;
        Estado.Vehiculo v = datos == null ? null : e.activo(datos.get("rec"));
        if (!p.campo("r").equals("firmando")) motivo = "r";
        else if (id == null || datos == null) motivo = "token";
        else if (!opcion.equals("ENTRADA") && !opcion.equals("SALIDA")) motivo = "opcion";
        else if (v == null || !v.accesos) motivo = "vehiculo";
        else if (e.vehiculoDe(e.dispositivos.get(datos.getOrDefault("imei", ""))) != v) motivo = "imei";
        else if (!aTiempo(datos) || !aTiempo(id)) motivo = "hora";
        Estado.Registro r = p.registro();
        r.campos.remove("id_r");
        r.campos.remove("id_r0");
        if (datos != null) datos.forEach((k, x) -> r.con("token." + k, x));
        e.anota(e.firmas, r.con("vehiculo", v == null ? "" : v.id).con("aceptada", motivo == null ? "1" : "0")
                .con("motivo", motivo == null ? "" : motivo));
        return Respuesta.texto(motivo == null ? "OK_" + opcion : "NO");
    }

    private static boolean aTiempo(Map<String, String> kv) {
        try {
            long enviado = Long.parseLong(kv.get("time")) / 2;
            return Math.abs(System.currentTimeMillis() / 1000 - enviado) <= MARGEN_S;
        } catch (RuntimeException x) {
            return false;
        }
    }

    /** Base64(ciphertext):Base64(iv) -> the key:value fields of the plaintext, or null when it does not decrypt. */
    static Map<String, String> descifra(String valor) {
        try {
            String[] p = valor.split(":", 2);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CLAVE_AES.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(Base64.getMimeDecoder().decode(p[1])));
            String claro = new String(c.doFinal(Base64.getMimeDecoder().decode(p[0])), StandardCharsets.UTF_8);
            Map<String, String> kv = new HashMap<>();
            for (String f : claro.split(";")) {
                int i = f.indexOf(':');
                if (i > 0) kv.put(f.substring(0, i), f.substring(i + 1));
            }
            return kv;
        } catch (Exception x) {
            return null;
        }
    }
}
