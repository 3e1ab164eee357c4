// Part of the stand-in for the company's server, used for runs and tests: HTTPS plumbing, start-up and routing.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The company's server as the app sees it (shared/servidor.md): HTTPS on 127.0.0.1, routing by
 * path only. {@link #arranca()} starts it once; tests read and change {@link #estado}.
 * System properties: servidor.puerto (443), servidor.keystore (target/servidor.p12, password
 * "servidor"), servidor.semilla (stubs/servidor/semilla.txt), servidor.traza (true: one line per request).
 */
public final class Servidor {

    private static final String CLAVE = "servidor";
    private static final String GUARDIA = "servidor-guardia-";
    private static Servidor instancia;

    public final Estado estado;
    public final int puerto;
    private final Map<String, Function<Peticion, Respuesta>> api = new HashMap<>();
    private final Ficheros ficheros;
    private final Web web;
    private final boolean traza = Boolean.getBoolean("servidor.traza");
    private HttpsServer http;
    private ExecutorService hilos;
    private Thread guardia;

    /** Starts the server once per JVM; later calls return the running instance. */
    public static synchronized Servidor arranca() {
        try {
            if (instancia != null && instancia.guardia != null && instancia.guardia.isAlive()) return instancia;
            if (instancia == null)
                instancia = new Servidor(Integer.getInteger("servidor.puerto", 443),
                        Path.of(System.getProperty("servidor.semilla", "stubs/servidor/semilla.txt")));
            // A copy of these classes loaded by another class loader (e.g. another Robolectric
            // sandbox) may hold the port: its guard thread stops it when interrupted.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals(GUARDIA + instancia.puerto)) { t.interrupt(); t.join(5000); }
            instancia.escucha();
            return instancia;
        } catch (Exception e) {
            throw new IllegalStateException("servidor: cannot start: " + e, e);
        }
    }

    /** Reloads the seed into the running server's state (the same Estado object). */
    public static void reinicia() {
        Servidor s = arranca();
        synchronized (s.estado) {
            try {
                s.estado.recarga();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] a) throws InterruptedException {
        Servidor s = arranca();
        System.out.println("servidor: https://127.0.0.1:" + s.puerto + "/ (" + s.estado.vehiculos.size() + " vehicles)");
        Thread.currentThread().join();
    }

    private Servidor(int puerto, Path semilla) throws IOException {
        this.puerto = puerto;
        this.estado = new Estado(semilla);
        ficheros = new Ficheros(this);
        web = new Web(this);
        Cuentas cuentas = new Cuentas(this);
        Rutas rutas = new Rutas(this);
        Seguimiento seg = new Seguimiento(this);
        Avisos avisos = new Avisos(this);
        Calles calles = new Calles(this);
        Firmas firmas = new Firmas(this);
        api.put("/admin/getAndConfCond.php", cuentas::conductores);
        api.put("/admin/getAndRecCond.php", cuentas::recupera);
        api.put("/admin/getAndRutaCond.php", rutas::ruta);
        api.put("/admin/getAndProRe.php", rutas::reenvia);
        api.put("/admin/getLocProAndroid.php", seg::localizador);
        api.put("/admin/getEstTermAndroid.php", seg::terminal);
        api.put("/admin/getAndroidPro.php", seg::sos);
        api.put("/admin/getNPuntoAndroid.php", seg::puntos);
        api.put("/admin/getAndroidDisp.php", seg::disponibilidad);
        api.put("/admin/getTelfProNoticias.php", avisos::noticias);
        api.put("/admin/getTelfProIncidencias.php", avisos::incidencias);
        api.put("/receptor_nueva_inc.php", avisos::nuevaIncidencia);
        api.put("/receptor_archivo.php", p -> ficheros.recibeTrack(p, "ruta"));
        api.put("/receptor_archivo_b.php", p -> ficheros.recibeTrack(p, "busqueda"));
        api.put("/admin/getCallejeroMovil.php", calles::callejero);
        api.put("/accesos/firma_movil", firmas::firma);
    }

    /** https URL on one of the app's host names, with the port when it is not 443 (manual runs). */
    String url(String host, String ruta) {
        return "https://" + host + (puerto == 443 ? "" : ":" + puerto) + ruta;
    }

    private void escucha() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("servidor.keystore", "target/servidor.p12"))) {
            ks.load(in, CLAVE.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, CLAVE.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", puerto), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        hilos = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "servidor-" + puerto);
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(hilos);
        http.createContext("/", this::maneja);
        http.start();
        HttpsServer esta = http;
        ExecutorService susHilos = hilos;
        guardia = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException fin) {
                esta.stop(0);
                susHilos.shutdownNow();
            }
        }, GUARDIA + puerto);
        guardia.setDaemon(true);
        guardia.start();
    }

    private void maneja(HttpExchange ex) throws IOException {
        try (ex) {
            Respuesta r;
            String que = ex.getRequestMethod() + " " + ex.getRequestURI();
            try {
                Peticion p = new Peticion(ex);
                synchronized (estado) {
                    r = atiende(p);
                }
                if (traza) System.err.println("servidor: " + que + " " + p.campos + " -> " + r.codigo + " "
                        + (r.tipo != null && r.tipo.startsWith("text/plain") ? new String(r.cuerpo, "UTF-8") : r.cuerpo.length + " bytes"));
            } catch (Exception e) {
                System.err.println("servidor: " + que + " failed:");
                e.printStackTrace();
                r = Respuesta.error(500, "Fallo interno");
            }
            if (r.tipo != null) ex.getResponseHeaders().set("Content-Type", r.tipo);
            r.cabeceras.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            ex.sendResponseHeaders(r.codigo, r.cuerpo.length == 0 ? -1 : r.cuerpo.length);
            if (r.cuerpo.length > 0) try (OutputStream out = ex.getResponseBody()) {
                out.write(r.cuerpo);
            }
        }
    }

    private Respuesta atiende(Peticion p) {
        Function<Peticion, Respuesta> f = api.get(p.ruta);
        if (f != null) return p.metodo.equals("POST") ? f.apply(p) : Respuesta.error(405, "Solo POST").con("Allow", "POST");
        for (String dir : new String[] {"adj_notif", "adj_incidencias", "tracks", "logos"})
            if (p.ruta.startsWith("/" + dir + "/")) return ficheros.descarga(dir, p.ruta.substring(dir.length() + 2), p.campo("rid"));
        Respuesta r = web.pagina(p);
        return r != null ? r : Respuesta.error(404, "No encontrado");
    }
}
