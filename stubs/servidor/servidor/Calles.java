// Part of the stand-in for the company's server, used for runs and tests: the street directory (§3.15).
package servidor;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Calles {

    static final int MAX_RESULTADOS = 20;
    private final Estado e;

    Calles(Servidor s) { this.e = s.estado; }

    /** /admin/getCallejeroMovil.php: accion = cargar | guardar | buscar | envio, receptor_id = vehicle. */
    Respuesta callejero(Peticion p) {
        Estado.Vehiculo v = e.vehiculos.get(p.campo("receptor_id").trim());
        String prov = p.campo("prov").trim(), mun = p.campo("mun").trim();
        switch (p.campo("accion")) {
            case "cargar": return cargar(v, prov, mun);
            case "guardar":
                if (v != null) {
                    v.callejeroProv = prov.isEmpty() ? "0" : prov;
                    v.callejeroMun = mun.isEmpty() ? "0" : mun;
                }
                return Respuesta.texto("OK");
            case "buscar": return buscar(p.campo("st"), prov, mun);
            case "envio": {
                String destino = Estado.deBase64(p.campo("destino"));
                e.anota(e.enviosCallejero, new Estado.Registro("vehiculo", p.campo("receptor_id").trim(),
                        "destino", destino == null ? p.campo("destino") : destino.trim()));
                return Respuesta.texto("OK");
            }
            default: return Respuesta.error(400, "accion desconocida");
        }
    }

    /**
     * prov=-1: the vehicle's saved selection (all ticked when none or "0"), with the municipalities of
     * the saved province when exactly one is saved. prov=<id>: that province ticked and its
     * municipalities, ticked as listed in mun (all when mun is 0, empty or names none of them).
     */
    private Respuesta cargar(Estado.Vehiculo v, String prov, String mun) {
        if (prov.equals("-1")) {
            prov = v == null ? "" : v.callejeroProv;
            mun = v == null ? "" : v.callejeroMun;
        }
        Set<Integer> provincias = ids(prov);
        List<String> p = new ArrayList<>(), m = new ArrayList<>();
        for (Estado.Provincia x : e.provincias)
            p.add(objeto(x.id, x.nombre, provincias.isEmpty() || provincias.contains(x.id)));
        if (provincias.size() == 1) {
            int unica = provincias.iterator().next();
            Set<Integer> marcados = new LinkedHashSet<>();
            for (Estado.Municipio x : e.municipios) if (x.provincia == unica && ids(mun).contains(x.id)) marcados.add(x.id);
            for (Estado.Municipio x : e.municipios)
                if (x.provincia == unica) m.add(objeto(x.id, x.nombre, marcados.isEmpty() || marcados.contains(x.id)));
        }
        return Respuesta.json("{\"P\":[" + String.join(",", p) + "],\"M\":[" + String.join(",", m) + "]}");
    }

    /** Addresses whose name contains st (case and accents ignored), within the province/municipality filter. */
    private Respuesta buscar(String st, String prov, String mun) {
        String buscado = normaliza(st);
        Set<Integer> provincias = ids(prov), municipios = ids(mun);
        List<String> r = new ArrayList<>();
        for (Estado.Direccion d : e.direcciones) {
            if (r.size() == MAX_RESULTADOS) break;
            Estado.Municipio m = null;
            for (Estado.Municipio x : e.municipios) if (x.id == d.municipio) m = x;
            if (!municipios.isEmpty() && !municipios.contains(d.municipio)) continue;
            if (!provincias.isEmpty() && (m == null || !provincias.contains(m.provincia))) continue;
            if (buscado.isEmpty() || !normaliza(d.nombre).contains(buscado)) continue;
            r.add("{\"id\":" + texto("" + d.id) + ",\"nombre\":" + texto(d.nombre) + ",\"lat\":" + texto(d.lat)
                    + ",\"lng\":" + texto(d.lng) + "}");
        }
        return Respuesta.json("[" + String.join(",", r) + "]");
    }

    /** "0", "" -> empty (meaning all); "28,45" -> {28, 45}. */
    private static Set<Integer> ids(String lista) {
        Set<Integer> s = new LinkedHashSet<>();
        for (String x : lista.split(","))
            try {
                int n = Integer.parseInt(x.trim());
                if (n > 0) s.add(n);
            } catch (NumberFormatException ignorado) {
                // not an id
            }
        return s;
    }

    private static String objeto(int id, String nombre, boolean marcado) {
        return "{\"i\":" + texto("" + id) + ",\"n\":" + texto(nombre) + ",\"s\":" + marcado + "}";
    }

    static String texto(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String normaliza(String s) {
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
