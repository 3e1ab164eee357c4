/*
 * Drives the SOS, alerts, new-point, clock-in and web-portal screens through their real views
 * under Robolectric, with the app talking to the server whose shared Estado each test inspects. A
 * typical test logs in as conductor1, opens a screen from Principal or launches it directly,
 * passes the permission and GPS dialogs, and feeds GPS fixes through the shadow LocationManager.
 * It then checks the dialogs, toasts and started intents on the app side, and the sos, puntos and
 * firmas records on the server side. Every read or change of estado is made while holding its
 * monitor. Tests that take the server down restart it in a finally block so the next test finds it
 * running.
 */
package torsalin.emergencias.profesionales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import servidor.Estado;
import servidor.Servidor;

/** SOS, alerts, new point, clock-in/out and the web portal against the replacement server. */
@RunWith(Corredor.class)
public class SosPortalTest {

    /**
     * Server state handed back by Anfitrion.arrancaConServidor; tests read the records it stored
     * and flip the per-vehicle flags (accesos, rrmm) to change what the server allows.
     */
    private Estado estado;
    private Application app;
    /**
     * Latitude of the latest simulated fix; fija adds 0.0005 per call, so after two fixes it is
     * about 40.4178. Floating-point sums can add trailing digits, which is why server records are
     * compared with String.valueOf(lat) rather than a literal.
     */
    private double lat = 40.4168;

    /**
     * Runs before each test, so each one starts from the state that arrancaConServidor returns.
     */
    @Before
    public void antes() throws Exception {
        estado = Anfitrion.arrancaConServidor();
        app = RuntimeEnvironment.getApplication();
    }

    /** The host's part for the services the app started: LocationService and its helper run. */
    private void servicios() {
        // Drains every service start queued since the last call; Robolectric does not run started
        // services by itself, so each location service is built and its onStartCommand invoked
        // here, and starts of any other class are dequeued and dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String c = i.getComponent().getClassName();
            if (c.equals(LocationService.class.getName()))
                Robolectric.buildService(LocationService.class, i).create().startCommand(0, 1);
            else if (c.equals(EmergencyLocationService.class.getName()))
                Robolectric.buildService(EmergencyLocationService.class, i).create().startCommand(0, 1);
        }
        // Gives the freshly started services 200 ms before the test simulates the next fix.
        Anfitrion.espera(200);
    }

    /** A GPS fix of that precision, 50 m north of the last one. */
    private void fija(float precision) {
        // Six seconds is one more than that request interval, so at least one full interval has
        // passed on the main looper's clock before the fix is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // the listeners ask for a fix every 5 s
        lat += 0.0005;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-3.7038);
        l.setAccuracy(precision);
        // Wall-clock time and elapsed-realtime are both set to now, so the fix is current by
        // either clock.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager hands the fix to the listeners registered with it, which is
        // how the screens and services see it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        Anfitrion.espera(300);
    }

    /** Taps a section of Principal and opens the screen it starts. */
    private Activity abreDesde(Activity p, int id) throws Exception {
        // Just over a second of wait; the same 1100 ms pause comes before the later taps in these
        // tests that follow another on-screen action.
        Anfitrion.espera(1100);
        p.findViewById(id).performClick();
        // Turns the next activity intent the app started, waited for up to 5 s, into a running
        // activity and returns it.
        return Anfitrion.abre(Anfitrion.siguiente(5000));
    }

    /** The location permission dialog (Ok, the user grants it) and then the GPS dialog (Activar GPS). */
    private void permisoYGps(Activity a) {
        // The first dialog must carry the explanatory permission text; its positive button makes
        // the activity request the permission, which the next assert checks was asked for.
        Anfitrion.esperaDialogo(3000);
        assertEquals(a.getString(R.string.texto_info_inicial_permiso), Anfitrion.mensajeAlerta());
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        // Requesting alone grants nothing under Robolectric, so the permissions are granted on the
        // shadow first and the result callback is then called by hand with 0, which is
        // PackageManager.PERMISSION_GRANTED.
        concede();
        a.onRequestPermissionsResult(112, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
        // The second dialog is the one for turning GPS on; accepting it lets the activity start
        // its location services, which servicios then runs.
        Anfitrion.esperaDialogo(3000);
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        servicios();
    }

    /**
     * With both permissions already granted, a screen skips the permission dialog and shows the
     * GPS dialog first, as the second SOS test asserts.
     */
    private void concede() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * A null from siguiente (nothing started in time) fails the test with an exception rather than
     * an assertion message.
     */
    private void vaAPrincipal(long ms) {
        assertEquals(Principal.class.getName(), Anfitrion.siguiente(ms).getComponent().getClassName());
    }

    private String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void elSosLlegaAlServidorConPosicionYTexto() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        Activity s = abreDesde(p, R.id.llSos);
        assertEquals(Sos.class, s.getClass());
        permisoYGps(s);
        // Before any fix the message field reads "No hay coordenadas."; after each fix it starts
        // with that fix's accuracy, 80 and then 12.
        assertEquals("No hay coordenadas.", texto(s, R.id.mensaje));
        fija(80);
        assertTrue(texto(s, R.id.mensaje), texto(s, R.id.mensaje).startsWith("Precisión: 80"));
        fija(12);
        assertTrue(texto(s, R.id.mensaje), texto(s, R.id.mensaje).startsWith("Precisión: 12"));
        ((EditText) s.findViewById(R.id.etSDescripcion)).setText("Herido en la calzada");
        // Envío first asks for confirmation, and only the positive answer sends; "DATOS RECIBIDOS"
        // appears once the server has answered.
        s.findViewById(R.id.buttonSEnvio).performClick();
        Anfitrion.esperaDialogo(2000);
        assertTrue(Anfitrion.mensajeAlerta().startsWith("¿Desea enviar su ubicación"));
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        Anfitrion.esperaDialogo(10000);
        assertEquals("DATOS RECIBIDOS", Anfitrion.mensajeAlerta());
        synchronized (estado) {
            // Exactly one SOS must be stored, with the typed text, vehicle 12 and the latitude and
            // accuracy of the second fix: the 12 m one replaced the 80 m one.
            assertEquals(1, estado.sos.size());
            Estado.Registro r = estado.sos.get(0);
            assertEquals("Herido en la calzada", r.get("texto"));
            assertEquals("12", r.get("vehiculo_id"));
            assertEquals(String.valueOf(lat), r.get("latitud"));
            assertEquals("12.0", r.get("precision"));
        }
        // Dismissing the success alert returns to Principal.
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        vaAPrincipal(2000);
    }

    @Test
    public void unaPrecisionPeorPreguntaYEnvioYLlamadaMarcaElTelefono() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        concede();
        Activity s = abreDesde(p, R.id.llSos);
        Anfitrion.esperaDialogo(3000);
        assertEquals(s.getString(R.string.texto_gps), Anfitrion.mensajeAlerta());
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        servicios();
        // A 60 m fix; for this flow it triggers the "precisión insuficiente" question asked before
        // the call is placed.
        fija(60);
        s.findViewById(R.id.buttonSEnvioLlamada).performClick();
        Anfitrion.esperaDialogo(2000);
        assertTrue(Anfitrion.mensajeAlerta().startsWith("¿Desea llamar y enviar"));
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        Anfitrion.esperaDialogo(2000);
        assertTrue(Anfitrion.mensajeAlerta().startsWith("La precisión es insuficiente."));
        // After Esperar nothing is sent: the button stays usable, no activity starts within 1.5 s
        // and the server holds no SOS.
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);                 // Esperar
        assertTrue(s.findViewById(R.id.buttonSEnvioLlamada).isEnabled());
        assertNull(Anfitrion.siguiente(1500));
        synchronized (estado) {
            assertTrue(estado.sos.isEmpty());
        }

        // Second attempt through the same two dialogs, this time taking the negative button,
        // Enviar, which sends at the current accuracy.
        s.findViewById(R.id.buttonSEnvioLlamada).performClick();
        Anfitrion.esperaDialogo(2000);
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        Anfitrion.esperaDialogo(2000);
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_NEGATIVE);                 // Enviar
        // The call comes before the server's answer: a dial intent for the number asserted here,
        // then the "DATOS RECIBIDOS" alert.
        Intent llamada = Anfitrion.siguiente(2000);
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:600000000", llamada.getDataString());
        Anfitrion.esperaDialogo(10000);
        assertEquals("DATOS RECIBIDOS", Anfitrion.mensajeAlerta());
        synchronized (estado) {
            // The stored SOS keeps the 60 m accuracy, and its text is empty because the
            // description field was never filled.
            assertEquals("60.0", estado.sos.get(0).get("precision"));
            assertEquals("", estado.sos.get(0).get("texto"));
        }
    }

    /** GET of a page as the WebView would, following redirects and keeping the cookies: the final URL, the page, its Content-Disposition. */
    private String[] pagina(String url, Map<String, String> cookies) throws Exception {
        // Follows at most five hops; each hop opens a new connection with automatic redirects off,
        // so a Set-Cookie sent on a 3xx is kept and the Location header is followed by hand.
        for (int i = 0; i < 5; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            String host = c.getURL().getHost();
            // Cookies are kept per host name: a host sends back only what it set, and a later
            // Set-Cookie from the same host replaces the stored one.
            if (cookies.containsKey(host)) c.setRequestProperty("Cookie", cookies.get(host));
            int codigo = c.getResponseCode();
            String galleta = c.getHeaderField("Set-Cookie");
            // Only the name=value part before the first ';' is kept, dropping attributes such as
            // Path or Expires.
            if (galleta != null) cookies.put(host, galleta.split(";")[0]);
            // Integer division maps any 300 to 399 status to 3, e.g. 302 / 100 = 3. The Location
            // value is used as it stands, so it must be an absolute URL for new URL to accept it.
            if (codigo / 100 == 3) {
                url = c.getHeaderField("Location");
                continue;
            }
            // Any final status other than 200, such as 404, fails the test here.
            assertEquals(200, codigo);
            try (InputStream in = c.getInputStream()) {
                // Returns the URL that was finally served, the body decoded as UTF-8, and the
                // Content-Disposition header, which is null when the server sends none.
                return new String[] {url, new String(in.readAllBytes(), StandardCharsets.UTF_8),
                        c.getHeaderField("Content-Disposition")};
            }
        }
        // Reached only after five redirects in a row.
        throw new AssertionError("too many redirects: " + url);
    }

    @Test
    public void lasAlertasSonLasDelVehiculo() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        Activity a = abreDesde(p, R.id.llAlertas);
        assertEquals(Alertas.class, a.getClass());
        // The alerts WebView loads a URL carrying vehicle id 12 and an ident of 42 to 50 lowercase
        // hex characters, as the pattern requires.
        String url = shadowOf((WebView) a.findViewById(R.id.webalertas)).getLastLoadedUrl();
        assertTrue(url, url.matches("https://servidor\\.example/admin/getAlertas\\.php\\?id_r=12&ident=[a-f0-9]{42,50}"));
        String html = pagina(url, new HashMap<>())[1];
        assertTrue(html, html.contains("Ola de calor") && html.contains("Corte de la M-30"));
        // Keeping that ident but changing id_r shows the server answers by the id_r given: 15 gets
        // only the alert it shares with 12, and 99 is refused with "Sin acceso".
        String otro = pagina(url.replace("id_r=12", "id_r=15"), new HashMap<>())[1];
        assertTrue(otro.contains("Corte de la M-30") && !otro.contains("Ola de calor"));
        assertTrue(pagina(url.replace("id_r=12", "id_r=99"), new HashMap<>())[1].contains("Sin acceso"));
        Anfitrion.espera(1100);
        // The screen's back button leads to Principal.
        a.findViewById(R.id.b_anterior_alertas).performClick();
        vaAPrincipal(2000);
    }

    private String cola() {
        // Unsent points queued in settingsCond.dat under datos_puntos; mode 0 is
        // Context.MODE_PRIVATE, and an absent key reads as an empty string, the same as an empty
        // queue.
        return app.getSharedPreferences("settingsCond.dat", 0).getString("datos_puntos", "");
    }

    @Test
    public void unPuntoNuevoLlegaAlServidor() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        concede();
        Activity aj = abreDesde(p, R.id.buttonOpciones);
        aj.findViewById(R.id.tvNuevoPunto).performClick();
        Activity np = Anfitrion.abre(Anfitrion.siguiente(2000));
        assertEquals(NuevoPunto.class, np.getClass());
        servicios();
        // Enviar stays disabled until a fix arrives, and after the 10 m fix it is enabled.
        assertFalse(np.findViewById(R.id.Enviar).isEnabled());
        fija(10);
        assertTrue(np.findViewById(R.id.Enviar).isEnabled());
        // Tapping Enviar with the name empty shows the validation message and sends nothing; the
        // test then fills the name and address and sends again.
        np.findViewById(R.id.Enviar).performClick();
        assertEquals("Nombre del punto es obligatorio", texto(np, R.id.mensaje));
        ((EditText) np.findViewById(R.id.punto)).setText("Base 1");
        ((EditText) np.findViewById(R.id.direccion)).setText("C/ Mayor 1");
        np.findViewById(R.id.Enviar).performClick();
        // A successful send returns to Principal with the "Datos recibidos." toast, and the server
        // stores one point for vehicle 12 at the fix's latitude.
        vaAPrincipal(10000);
        assertEquals("Datos recibidos.", ShadowToast.getTextOfLatestToast());
        synchronized (estado) {
            assertEquals(1, estado.puntos.size());
            Estado.Registro r = estado.puntos.get(0);
            assertEquals("Base 1", r.get("punto"));
            assertEquals("12", r.get("vehiculo"));
            assertEquals(String.valueOf(lat), r.get("latitud"));
        }
        // Nothing is left waiting in the queue after a successful send.
        assertEquals("", cola());
    }

    /** A point made offline, and one the server did not answer, wait in datos_puntos until Principal next starts. */
    @Test
    public void losPuntosNoEnviadosSeEnvianAlVolverAPrincipal() throws Exception {
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        concede();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        // The original NetworkInfo is kept in red so the network can be restored later; a null
        // active network is what makes the app report no Internet.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity np = Anfitrion.lanza(NuevoPunto.class);
        servicios();
        fija(8);
        ((EditText) np.findViewById(R.id.punto)).setText("Hidrante 3");
        np.findViewById(R.id.Enviar).performClick();
        assertEquals("No hay Internet.\nSe enviará más tarde.", ShadowToast.getTextOfLatestToast());
        // Queued entry as the app writes it: fields joined by "#%#", in order a leading "nc", the
        // point name, vehicle 12, three empty fields, latitude, longitude and accuracy, here 8.0
        // from the 8 m fix.
        String primero = "nc#%#Hidrante 3#%#12#%##%##%##%#" + lat + "#%#-3.7038#%#8.0";
        assertEquals(primero, cola());
        vaAPrincipal(1000);

        shadowOf(cm).setActiveNetworkInfo(red);
        // join waits up to 5 s for that thread to end, so the next send finds no server.
        for (Thread t : Thread.getAllStackTraces().keySet())           // the server goes away
            if (t.getName().equals("servidor-guardia-443")) { t.interrupt(); t.join(5000); }
        try {
            np = Anfitrion.lanza(NuevoPunto.class);
            servicios();
            fija(20);
            ((EditText) np.findViewById(R.id.punto)).setText("Hidrante 4");
            np.findViewById(R.id.Enviar).performClick();
            Anfitrion.esperaDialogo(10000);
            assertEquals("ATENCIÓN: No ha sido posible realizar el envío.\nSe enviará más tarde.", Anfitrion.mensajeAlerta());
            assertFalse(np.isFinishing());              // the alert stays until its OK is tapped
            Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
            vaAPrincipal(1000);
        } finally {
            // Restarting in finally keeps the server up for later tests even if an assertion above
            // failed.
            Servidor.arranca();
        }
        // The failed send is queued ahead of the offline one, with entries joined by "#&#", so the
        // newest entry comes first: "…Hidrante 4…20.0#&#…Hidrante 3…8.0".
        assertEquals("nc#%#Hidrante 4#%#12#%##%##%##%#" + lat + "#%#-3.7038#%#20.0#&#" + primero, cola());
        synchronized (estado) {
            // Neither point has reached the server yet.
            assertTrue(estado.puntos.isEmpty());
        }

        // Starting Principal again sends the queue: within 2 s both points are stored and the
        // queue is empty.
        Anfitrion.lanza(Principal.class);
        Anfitrion.espera(2000);
        synchronized (estado) {
            assertEquals(2, estado.puntos.size());
        }
        assertEquals("", cola());
    }

    /** Back twice while the point is sent (the progress dialog, then the screen): the late failure shows nothing. */
    @Test
    public void unPuntoDejadoConAtrasNoMuestraNadaAlFallarElEnvio() throws Exception {
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        concede();
        for (Thread t : Thread.getAllStackTraces().keySet())           // the server goes away
            if (t.getName().equals("servidor-guardia-443")) { t.interrupt(); t.join(5000); }
        try {
            Activity np = Anfitrion.lanza(NuevoPunto.class);
            servicios();
            fija(20);
            ((EditText) np.findViewById(R.id.punto)).setText("Hidrante 5");
            np.findViewById(R.id.Enviar).performClick();
            // The first back press cancels the progress dialog and the second is onBackPressed;
            // the activity is then taken through pause, stop and destroy before the send fails.
            Anfitrion.dialogo().cancel();
            np.onBackPressed();
            Anfitrion.controlador(np).pause().stop().destroy();
            Anfitrion.espera(3000);
            // Three seconds later, with the server still down, no alert has been shown for the
            // abandoned screen.
            assertNull(Anfitrion.alerta());
        } finally {
            Servidor.arranca();
        }
    }

    @Test
    public void laFirmaDeEntradaLlegaCifradaYSeAcepta() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        Activity f = abreDesde(p, R.id.llAFirmar);
        assertEquals(AccesosFirma.class, f.getClass());
        permisoYGps(f);
        fija(50);
        // Choosing ENTRADA is what enables Firmar; the pause before tapping Firmar is the usual
        // 1100 ms.
        assertFalse(f.findViewById(R.id.buttonAFfirmar).isEnabled());        // no ENTRADA or SALIDA yet
        f.findViewById(R.id.buttonAFentrada).performClick();
        assertTrue(f.findViewById(R.id.buttonAFfirmar).isEnabled());
        Anfitrion.espera(1100);
        f.findViewById(R.id.buttonAFfirmar).performClick();
        Anfitrion.esperaDialogo(10000);
        assertEquals("Firma de ENTRADA correcta.", Anfitrion.mensajeAlerta());
        // The server accepted the signature ("1") for ENTRADA, and its record holds the token
        // fields it read: the device IMEI from Valores, vehicle 12 and the fix's latitude.
        synchronized (estado) {
            Estado.Registro r = estado.firmas.get(0);
            assertEquals("1", r.get("aceptada"));
            assertEquals("ENTRADA", r.get("opcion"));
            assertEquals(Valores.imei, r.get("token.imei"));
            assertEquals("12", r.get("token.rec"));
            assertEquals(String.valueOf(lat), r.get("token.lat"));
        }
        // Dismissing the success alert returns to Principal.
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        vaAPrincipal(2000);
    }

    /** Firmar needs a fix of 100 m or better; the server refuses a vehicle whose access was withdrawn. */
    @Test
    public void laFirmaPideCienMetrosYElServidorLaRechazaSinPermiso() throws Exception {
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        concede();
        Activity f = Anfitrion.lanza(AccesosFirma.class);
        Anfitrion.esperaDialogo(3000);
        // With the permissions already granted, the first dialog is the GPS prompt worded for
        // signing.
        assertEquals(f.getString(R.string.texto_gps_firmar), Anfitrion.mensajeAlerta());
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        servicios();
        // SALIDA is chosen before any fix; a 150 m fix keeps Firmar disabled and a 90 m fix
        // enables it, one on each side of the limit.
        f.findViewById(R.id.buttonAFsalida).performClick();
        fija(150);
        assertFalse(f.findViewById(R.id.buttonAFfirmar).isEnabled());
        fija(90);
        assertTrue(f.findViewById(R.id.buttonAFfirmar).isEnabled());
        synchronized (estado) {
            // Access is withdrawn on the server after Firmar is enabled, so the app still sends
            // and the refusal comes from the server.
            estado.vehiculos.get("12").accesos = false;
        }
        f.findViewById(R.id.buttonAFfirmar).performClick();
        Anfitrion.esperaDialogo(10000);
        assertTrue(Anfitrion.mensajeAlerta().startsWith("No ha sido posible el envío."));
        synchronized (estado) {
            // A refused signature is still recorded, with aceptada "0" and the chosen option.
            assertEquals("0", estado.firmas.get(0).get("aceptada"));
            assertEquals("SALIDA", estado.firmas.get(0).get("opcion"));
        }
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        // After the failure alert no screen starts and Firmar stays enabled, so the user can try
        // again.
        assertNull(Anfitrion.siguiente(500));
        assertTrue(f.findViewById(R.id.buttonAFfirmar).isEnabled());
    }

    @Test
    public void elPortalEntraMarcaDescargaYSale() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        Activity r = abreDesde(p, R.id.llRWeb);
        assertEquals(RecursosWeb.class, r.getClass());
        WebView web = r.findViewById(R.id.webrecursos);
        String url = shadowOf(web).getLastLoadedUrl();
        // The backreference \1 requires origen to repeat the same ident that follows ident=.
        assertTrue(url, url.matches("https://portal\\.example/login\\.php\\?id_r=12&ident=(\\w+)&origen=\\1"));
        Map<String, String> cookies = new HashMap<>();
        // Following the login redirects with one cookie map ends on the management start page, and
        // the session cookie stays in the map for the later requests.
        String[] inicio = pagina(url, cookies);
        assertEquals("https://gestion.servidor.example/inicio", inicio[0]);
        for (String t : new String[] {"Mi calendario", "Mis acciones", "Mis revisiones", "href='tel:600000000'"})
            assertTrue(t, inicio[1].contains(t));
        // The shadow WebView loads nothing, so the page callbacks are called by hand; once the
        // page has finished, the exit bar is visible.
        WebViewClient wc = shadowOf(web).getWebViewClient();
        wc.onPageStarted(web, inicio[0], null);
        wc.onPageFinished(web, inicio[0]);
        assertEquals(View.VISIBLE, r.findViewById(R.id.ll_salir_recursos_web).getVisibility());

        // Registers an activity that resolves ACTION_DIAL for that tel: URI, so the app finds a
        // dialer for the link.
        ResolveInfo marcador = new ResolveInfo();   // the phone's dialer
        marcador.activityInfo = new ActivityInfo();
        marcador.activityInfo.packageName = "com.android.dialer";
        marcador.activityInfo.name = "com.android.dialer.Marcador";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:600000000")), marcador);
        // A tel: URL reaching onPageStarted makes the app start the dialer instead of the page
        // loading it.
        wc.onPageStarted(web, "tel:600000000", null);
        Intent llamada = Anfitrion.siguiente(1000);
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:600000000", llamada.getDataString());
        // Coming back from the dialer with RESULT_CANCELED reloads the start page.
        shadowOf(r).receiveResult(llamada, Activity.RESULT_CANCELED, null);
        assertEquals(inicio[0], shadowOf(web).getLastLoadedUrl());            // back from the dialer

        // The same cookies that the login set authorise the calendar page and the CSV export.
        String[] calendario = pagina(Valores.PATH_MI_CALENDARIO, cookies);
        assertTrue(calendario[1].contains("<h1>Mi calendario</h1>"));
        String csv = "https://gestion.servidor.example/miCalendario/exportar";
        String[] fichero = pagina(csv, cookies);
        assertTrue(fichero[1].startsWith("fecha;firma"));
        // The download listener gets the server's Content-Disposition; the app queues a
        // DownloadManager request for the CSV URL, titled calendario_12.csv.
        shadowOf(web).getDownloadListener().onDownloadStart(csv, "Mozilla/5.0", fichero[2], "text/csv", fichero[1].length());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(csv, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals("calendario_12.csv", shadowOf(shadowOf(dm).getRequest(0)).getTitle().toString());

        Anfitrion.espera(1100);
        // Salir leads back to Principal.
        r.findViewById(R.id.b_salir_recursos_web).performClick();
        vaAPrincipal(2000);
    }

    /** Principal publishes the portal's and the clock-in's launcher shortcuts, and disables them when a permission goes. */
    @Test
    public void losAtajosAbrenSuSeccionYSeDesactivanSinPermiso() throws Exception {
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        // A TreeMap sorts the shortcuts by id, so the key list can be compared as one fixed
        // string.
        Map<String, ShortcutInfo> atajos = new TreeMap<>();
        for (ShortcutInfo i : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) atajos.put(i.getId(), i);
        assertEquals("[accesos, shortcut_mi_calendario, shortcut_mis_acciones, shortcut_mis_revisiones]", atajos.keySet().toString());
        assertEquals(AccesosFirma.class.getName(), atajos.get("accesos").getIntent().getComponent().getClassName());

        // Launching with the mis_revisiones shortcut's intent logs in as usual, and the first
        // onLoadResource of the start page makes the WebView load the revisiones page.
        RecursosWeb r = Anfitrion.lanza(RecursosWeb.class, atajos.get("shortcut_mis_revisiones").getIntent());
        WebView web = r.findViewById(R.id.webrecursos);
        Map<String, String> cookies = new HashMap<>();
        String inicio = pagina(shadowOf(web).getLastLoadedUrl(), cookies)[0];
        WebViewClient wc = shadowOf(web).getWebViewClient();
        wc.onLoadResource(web, inicio);
        assertEquals(Valores.PATH_MIS_REVISIONES, shadowOf(web).getLastLoadedUrl());
        assertTrue(pagina(Valores.PATH_MIS_REVISIONES, cookies)[1].contains("Enviar revisión"));
        wc.onPageFinished(web, Valores.PATH_MIS_REVISIONES);
        assertEquals(View.VISIBLE, r.findViewById(R.id.b_salir_recursos_web).getVisibility());
        Anfitrion.espera(1100);
        r.findViewById(R.id.b_salir_recursos_web).performClick();
        // Leaving a screen opened from a shortcut finishes it without starting Principal.
        assertTrue(r.isFinishing());
        assertNull(Anfitrion.siguiente(500));                              // back to the launcher

        // The user pins them all on the launcher; on a phone they stay dynamic too (Robolectric's pinning would move them).
        ReflectionHelpers.<Map<String, ShortcutInfo>>getStaticField(ShadowShortcutManager.class, "activePinnedShortcuts").putAll(atajos);
        // Withdrawing both rrmm and accesos on the server; Principal picks this up on the next app
        // start.
        synchronized (estado) {
            estado.vehiculos.get("12").rrmm = false;
            estado.vehiculos.get("12").accesos = false;
        }
        // The launcher intent starts the app's entry screen, which is expected to start Principal
        // within 15 s.
        Anfitrion.abre(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity p = Anfitrion.abre(Anfitrion.siguiente(15000));
        assertEquals(Principal.class, p.getClass());
        // With accesos withdrawn, Principal hides the signing section and disables exactly the
        // accesos and mis_revisiones pinned shortcuts; the calendar and actions shortcuts stay
        // enabled.
        assertEquals(View.GONE, p.findViewById(R.id.llAFirmar).getVisibility());
        Map<String, ?> desactivados = ReflectionHelpers.getStaticField(ShadowShortcutManager.class, "disabledPinnedShortcuts");
        assertEquals("[accesos, shortcut_mis_revisiones]", new TreeSet<>(desactivados.keySet()).toString());
        // The server now refuses the revisiones page even to the session that was already logged
        // in.
        assertTrue(pagina(Valores.PATH_MIS_REVISIONES, cookies)[1].contains("Acceso no autorizado"));
    }
}
