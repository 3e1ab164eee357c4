// Part of the stand-in for the company's server, used for runs and tests: all the server's data and the seed loader.
package servidor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's state. Handlers run one at a time while holding this object's lock; a test that
 * changes the state while the app is talking to the server should do so inside
 * {@code synchronized (estado) { ... }}. Ids of vehicles, companies and devices are strings, as
 * they arrive in requests ({@code estado.vehiculos.get("12")}).
 */
public final class Estado {

    public static final class Empresa {
        public String id, nombre, logo, telefono;          // logo = file name under /logos/
    }

    public static final class Vehiculo {
        public String id, empresa;
        public String botones = "111111111";              // section digits 0..8 (§3.1.1)
        public boolean oficial, accesos, rrmm, agenda, activo = true;
        public boolean recibirNoticias = true, recibirIncidencias = true;
        public final Deque<Ruta> rutasPendientes = new ArrayDeque<>();
        public final List<Ruta> rutasEntregadas = new ArrayList<>();
        public long rutasEnPausaHasta;                     // after a delivery: NADA until then
        public String estadoRuta = "", coordenadasRuta = "";
        public long horaEstadoRuta;
        public final Map<String, String> localizador = new LinkedHashMap<>(); // last locator state fields
        public final Map<Integer, Integer> noticiasVistas = new HashMap<>();  // section -> highest id served
        public String callejeroProv = "", callejeroMun = "";                 // saved selection ("" = none)
    }

    public static final class Usuario {
        public String login, clave, email, vehiculo;
        public boolean activo = true;
    }

    public static final class Dispositivo {
        public String imei, usuario, token = "", vers = "";  // usuario = login bound to it, or null
        public long visto;
    }

    public static final class Receptor {
        public int id;
        public String empresa, grupo = "", cargo = "", nombre, vehiculo;  // vehiculo may be null
    }

    public static final class Ruta {
        public int id;
        public String vehiculo, texto, origen;             // origen: "semilla", "reenvío de <veh>", "prueba"...
        public long creada, entregada, confirmada;
    }

    public static final class Seccion {
        public int id;
        public String nombre;
    }

    public static final class Noticia {
        public int id, seccion;
        public String cabecera, titulo, texto, autor;
        public final List<String[]> medios = new ArrayList<>();   // {"miniatura"|"adjunto", file name}
        public final List<String[]> enlaces = new ArrayList<>();  // {url, text}
    }

    public static final class TipoIncidencia {
        public int cod;
        public String nombre;
    }

    public static final class Incidencia {
        public int id, cod;
        public String titulo, texto, lat = "", lng = "", imagen = "", autor;
    }

    public static final class Provincia {
        public int id;
        public String nombre;
    }

    public static final class Municipio {
        public int id, provincia;
        public String nombre;
    }

    public static final class Direccion {
        public int id, municipio;
        public String nombre, lat, lng;
    }

    public static final class Alerta {
        public int id;
        public String empresa, vehiculo, html;             // vehiculo null = every vehicle of the company
    }

    public static final class Disponibilidad {
        public String id, texto = "";
        public final Map<String, Contestacion> respuestas = new LinkedHashMap<>();  // by vehicle

        public static final class Contestacion {
            public long abierta, respondida, confirmada;
            public String nivel = "";                      // 0 green .. 3 red
        }
    }

    public static final class Track {
        public String base, para, nombre, descripcion;     // base = track_<epoch s>_<author id>
        public final List<double[]> puntos = new ArrayList<>();  // {lat, lng, alt}

        public String autor() { String[] p = base.split("_"); return p.length > 2 ? p[2] : "0"; }
        public long inicio() { String[] p = base.split("_"); try { return Long.parseLong(p[1]) * 1000; } catch (RuntimeException e) { return 0; } }
    }

    /** One received message or event: the time and the fields as received (or derived). */
    public static final class Registro {
        public final long hora = System.currentTimeMillis();
        public final Map<String, String> campos = new LinkedHashMap<>();

        public Registro(String... pares) { for (int i = 0; i + 1 < pares.length; i += 2) campos.put(pares[i], pares[i + 1]); }
        public String get(String campo) { return campos.getOrDefault(campo, ""); }
        public Registro con(String campo, String valor) { campos.put(campo, valor); return this; }
        @Override public String toString() { return campos.toString(); }
    }

    public final Map<String, Empresa> empresas = new LinkedHashMap<>();
    public final Map<String, Vehiculo> vehiculos = new LinkedHashMap<>();
    public final Map<String, Usuario> usuarios = new LinkedHashMap<>();
    public final Map<String, Dispositivo> dispositivos = new LinkedHashMap<>();
    public final List<Receptor> receptores = new ArrayList<>();
    public final List<Seccion> secciones = new ArrayList<>();
    public final List<Noticia> noticias = new ArrayList<>();
    public final List<TipoIncidencia> tiposIncidencia = new ArrayList<>();
    public final List<Incidencia> incidencias = new ArrayList<>();
    public final List<Provincia> provincias = new ArrayList<>();
    public final List<Municipio> municipios = new ArrayList<>();
    public final List<Direccion> direcciones = new ArrayList<>();
    public final List<Alerta> alertas = new ArrayList<>();
    public final Map<String, Disponibilidad> disponibilidades = new LinkedHashMap<>();
    public final Map<String, Track> tracks = new LinkedHashMap<>();
    /** Files served or received, by "dir/name" (adj_notif/, adj_incidencias/, logos/, recibidos/). */
    public final Map<String, byte[]> ficheros = new HashMap<>();
    /** Portal sessions: SID -> vehicle id. */
    public final Map<String, String> sesionesPortal = new HashMap<>();

    // What the app sent, newest last (each list keeps the last MAX entries).
    public final List<Registro> posiciones = new ArrayList<>();          // §3.5 fixes
    public final List<Registro> estadosLocalizador = new ArrayList<>();  // §3.5 locator on/off
    public final List<Registro> estadosTerminal = new ArrayList<>();     // §3.6 battery/temperature
    public final List<Registro> estadosRuta = new ArrayList<>();         // §3.3.2/3 Recibida/Detenida
    public final List<Registro> sos = new ArrayList<>();                 // §3.7
    public final List<Registro> puntos = new ArrayList<>();              // §3.8, one per distinct entry
    public final List<Registro> opciones = new ArrayList<>();            // §3.1.3/4 opt-in changes
    public final List<Registro> correos = new ArrayList<>();             // §3.2 recovery mails "sent"
    public final List<Registro> incidenciasRecibidas = new ArrayList<>(); // §3.12
    public final List<Registro> tracksRecibidos = new ArrayList<>();     // §3.13
    public final List<Registro> enviosCallejero = new ArrayList<>();     // §3.15 envio
    public final List<Registro> firmas = new ArrayList<>();              // §3.16, accepted and refused
    public final List<Registro> revisiones = new ArrayList<>();          // §5.3 portal form
    public final List<Registro> pushes = new ArrayList<>();              // push messages the server would send (§4.3)

    static final int MAX = 1000;
    private int siguienteRuta = 1;
    private final Path semilla;

    public Estado(Path semilla) throws IOException {
        this.semilla = semilla;
        recarga();
    }

    /** Empties everything and loads the seed file again. */
    public synchronized void recarga() throws IOException {
        for (Map<?, ?> m : List.of(empresas, vehiculos, usuarios, dispositivos, disponibilidades, tracks, ficheros, sesionesPortal)) m.clear();
        for (List<?> l : List.of(receptores, secciones, noticias, tiposIncidencia, incidencias, provincias, municipios,
                direcciones, alertas, posiciones, estadosLocalizador, estadosTerminal, estadosRuta, sos, puntos, opciones,
                correos, incidenciasRecibidas, tracksRecibidos, enviosCallejero, firmas, revisiones, pushes)) l.clear();
        siguienteRuta = 1;
        new Semilla(this).lee(Files.readAllLines(semilla, StandardCharsets.UTF_8));
    }

    // ----- queries and changes used by the handlers (and handy for tests) -----

    /** The vehicle if it exists and is active, else null. */
    public synchronized Vehiculo activo(String id) {
        Vehiculo v = id == null ? null : vehiculos.get(id.trim());
        return v != null && v.activo ? v : null;
    }

    /** The vehicle a device is bound to, when its user and the vehicle are active; else null. */
    public synchronized Vehiculo vehiculoDe(Dispositivo d) {
        Usuario u = d == null || d.usuario == null ? null : usuarios.get(d.usuario);
        return u == null || !u.activo ? null : activo(u.vehiculo);
    }

    /** Creates or refreshes a device; a non-empty token replaces the stored one, an empty one never erases it. */
    public synchronized Dispositivo tocaDispositivo(String imei, String token, String vers) {
        Dispositivo d = dispositivos.computeIfAbsent(imei, k -> { Dispositivo n = new Dispositivo(); n.imei = k; return n; });
        if (token != null && !token.trim().isEmpty()) d.token = token.trim();
        if (vers != null && !vers.trim().isEmpty()) d.vers = vers.trim();
        d.visto = System.currentTimeMillis();
        return d;
    }

    /** The botActivados digits for a vehicle: its own, with digit 3 (news) off while it has opted out. */
    public synchronized String botones(Vehiculo v) {
        char[] b = v.botones.toCharArray();
        if (b.length > 3 && !v.recibirNoticias) b[3] = '0';
        return new String(b);
    }

    /** Queues a route for a vehicle and notes the push that announces it. */
    public synchronized Ruta encolaRuta(Vehiculo v, String texto, String origen) {
        Ruta r = cola(v, texto, origen);
        push(v, "Nueva ruta recibida. " + texto.split(" http")[0].replace("Destino:", "").replace('+', ' '), " ");
        return r;
    }

    /** Queues a route without announcing it (seed routes are already waiting). */
    synchronized Ruta cola(Vehiculo v, String texto, String origen) {
        Ruta r = new Ruta();
        r.id = siguienteRuta++;
        r.vehiculo = v.id;
        r.texto = texto;
        r.origen = origen;
        r.creada = System.currentTimeMillis();
        v.rutasPendientes.add(r);
        return r;
    }

    /** Notes a push message for the vehicle's bound devices (one record each, or one with no token). */
    public synchronized void push(Vehiculo v, String mensaje, String tipo) {
        boolean alguno = false;
        for (Dispositivo d : dispositivos.values())
            if (vehiculoDe(d) == v) {
                anota(pushes, new Registro("vehiculo", v.id, "imei", d.imei, "token", d.token, "mensaje", mensaje, "tipo", tipo));
                alguno = true;
            }
        if (!alguno) anota(pushes, new Registro("vehiculo", v.id, "imei", "", "token", "", "mensaje", mensaje, "tipo", tipo));
    }

    public synchronized Receptor receptor(int id) {
        for (Receptor r : receptores) if (r.id == id) return r;
        return null;
    }

    public synchronized Disponibilidad disponibilidad(String id) {
        return disponibilidades.computeIfAbsent(id, k -> { Disponibilidad d = new Disponibilidad(); d.id = k; return d; });
    }

    public synchronized TipoIncidencia tipoIncidencia(int cod) {
        for (TipoIncidencia t : tiposIncidencia) if (t.cod == cod) return t;
        return null;
    }

    public synchronized int siguienteIncidencia() {
        int max = 0;
        for (Incidencia i : incidencias) max = Math.max(max, i.id);
        return max + 1;
    }

    /** Appends to a log, keeping its last MAX entries. */
    public synchronized Registro anota(List<Registro> lista, Registro r) {
        lista.add(r);
        while (lista.size() > MAX) lista.remove(0);
        return r;
    }

    /** Decodes app Base64 (standard alphabet, possibly with line breaks) to UTF-8 text; null when invalid. */
    public static String deBase64(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Encodes UTF-8 text the way the app expects from the server: one line, padded. */
    public static String aBase64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
