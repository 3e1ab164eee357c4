/*
 * Robolectric tests that drive the main screen, routes, Historial and route resend of the driver
 * app, each against a fresh server state from Anfitrion. A test logs in, taps views through toca,
 * then checks the intents started, the records and queues kept in Estado, the Historial SQLite
 * table and the settingsCond.dat preferences. Every read or change of estado here is done while
 * holding its monitor. The helpers seed data, such as routes queued for vehicle 12, stored
 * Historial rows, installed apps and a running locator, and read back what the app left behind.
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
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import servidor.Estado;

/** Main menu, routes (Ruta), Historial and route resend against the replacement server. */
@RunWith(Corredor.class)
public class RutasTest {

    /**
     * The ten menu rows, in the order visible ones are collected for the expected list of Ruta,
     * SOS and Tracks.
     */
    private static final int[] SECCIONES = {R.id.llRuta, R.id.llSos, R.id.llHistorial, R.id.llNoticias, R.id.llCallejero,
            R.id.llTracks, R.id.llMIncidencias, R.id.llRWeb, R.id.llAlertas, R.id.llAFirmar};
    /**
     * Server state for this test only, replaced by antes before each test.
     */
    private Estado estado;
    private Application app;

    @Before
    public void antes() throws Exception {
        // Runs before each test, so no test sees queues, records or vehicle changes left by
        // another.
        estado = Anfitrion.arrancaConServidor();
        app = RuntimeEnvironment.getApplication();
    }

    /** Principal started again in this process. */
    private Activity principal() {
        return Anfitrion.lanza(Principal.class);
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the tests write and read the keys localizador, localizador_seg,
        // navegador, localizador_ruta and logueado here.
        return app.getSharedPreferences("settingsCond.dat", 0);
    }

    /** Taps a view and waits past the screen's double-tap guard. */
    private static void toca(Activity a, int id) {
        a.findViewById(id).performClick();
        // Back-to-back calls, such as the Ruta off and on pairs, are therefore 1.1 s apart and
        // each tap takes effect.
        Anfitrion.espera(1100);
    }

    /** What Android reports once the locator it was asked to start runs. */
    private void localizadorEnMarcha() {
        ActivityManager.RunningServiceInfo i = new ActivityManager.RunningServiceInfo();
        i.service = new ComponentName(app, LocationTrackingService.class);
        // Replaces the list of running services with just the locator, so any check through
        // ActivityManager finds it running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(i));
    }

    /** Another app installed on the phone, with an activity for the intent when one is given. */
    private void instala(String paquete, Intent intent) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = paquete;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // With a null intent the package is only installed, and no activity resolves for any
        // intent.
        if (intent == null) return;
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = paquete;
        // The activity name only needs to make the resolve entry complete.
        ri.activityInfo.name = paquete + ".Ruta";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    private List<Estado.Registro> estadosRuta(String estadoRuta) {
        List<Estado.Registro> l = new ArrayList<>();
        synchronized (estado) {
            // Filtering under the lock and returning a copy lets callers count the result after
            // the lock is released.
            for (Estado.Registro r : estado.estadosRuta) if (r.get("estado").equals(estadoRuta)) l.add(r);
        }
        return l;
    }

    /** A route queued for vehicle 12 (past the pause after the last delivery). */
    private void encola(String texto) {
        synchronized (estado) {
            Estado.Vehiculo v = estado.vehiculos.get("12");
            // A zero pause makes the route deliverable at once; "prueba" is passed to encolaRuta
            // as its second text.
            v.rutasEnPausaHasta = 0;
            estado.encolaRuta(v, texto, "prueba");
        }
    }

    private int estadoLogo(Activity p) {
        // Gives the resource id the logo drawable was loaded from, compared with logo_normal or
        // logo_normal_cv.
        return shadowOf(((ImageView) p.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
    }

    private List<String> historial() {
        List<String> l = new ArrayList<>();
        // Opens the app's Historial database at version 2; each row becomes destino|lat|lng in id
        // order, for example "Plaza Mayor|40.4153|-3.7074", and the cursor is closed by
        // try-with-resources.
        try (Cursor c = new DatabaseHelper(app, "Historial", null, 2).getReadableDatabase()
                .rawQuery("SELECT destino, lat, lng FROM Historial ORDER BY id", null)) {
            while (c.moveToNext()) l.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
        return l;
    }

    // ----- job 1: main menu -----

    @Test
    public void elMenuSigueLasSeccionesYPermisosDelServidor() throws Exception {
        // conductor1 drives vehicle 12, whose server entry later steps change.
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        Anfitrion.espera(1000);
        for (int id : SECCIONES) {
            assertEquals(View.VISIBLE, p.findViewById(id).getVisibility());
            assertTrue(p.findViewById(id).isEnabled());
        }
        assertNotNull(((ImageView) p.findViewById(R.id.logoEmpresa)).getDrawable());
        // logo_normal is the logo while route mode is off.
        assertEquals(R.drawable.logo_normal, estadoLogo(p));

        synchronized (estado) {
            Estado.Vehiculo v = estado.vehiculos.get("12");
            // After vehicle 12's buttons and three permission flags change on the server, the
            // relaunched menu must show only Ruta, SOS and Tracks, with permiso_accesos false.
            v.botones = "110001000";
            v.accesos = false;
            v.rrmm = false;
            v.agenda = false;
        }
        Anfitrion.abre(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The launcher start hands over to another activity within 15 s, which is opened to read
        // the refreshed menu.
        p = Anfitrion.abre(Anfitrion.siguiente(15000));
        List<Integer> vistas = new ArrayList<>();
        for (int id : SECCIONES) if (p.findViewById(id).getVisibility() == View.VISIBLE) vistas.add(id);
        assertEquals(List.of(R.id.llRuta, R.id.llSos, R.id.llTracks), vistas);
        assertFalse(Valores.permiso_accesos);

        // Without data Ruta is greyed out (shown, not enabled); Tracks works offline.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Clearing the active network and every network makes the app see no data connection.
        shadowOf(cm).clearAllNetworks();
        p = principal();
        assertEquals(View.VISIBLE, p.findViewById(R.id.llRuta).getVisibility());
        assertFalse(p.findViewById(R.id.llRuta).isEnabled());
        assertTrue(p.findViewById(R.id.llTracks).isEnabled());
    }

    @Test
    public void cadaSeccionAbreSuPantallaYSalirPreguntaSiSeGrabaUnTrack() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        int[] ids = {R.id.llSos, R.id.llAlertas, R.id.llHistorial, R.id.llNoticias, R.id.llCallejero, R.id.llTracks,
                R.id.llRWeb, R.id.llAFirmar, R.id.llMIncidencias, R.id.buttonOpciones};
        Class<?>[] pantallas = {Sos.class, Alertas.class, Historial.class, Noticias.class, Callejero.class, TracksMenu.class,
                RecursosWeb.class, AccesosFirma.class, IncidenciasMenu.class, Ajustes.class};
        // ids and pantallas pair by index; buttonOpciones opens Ajustes.
        for (int i = 0; i < ids.length; i++) {
            toca(p, ids[i]);
            assertEquals(pantallas[i].getName(), Anfitrion.siguiente(1000).getComponent().getClassName());
        }

        p = principal();
        // With no track recording, Salir finishes at once and shows no alert.
        toca(p, R.id.buttonSalir);
        assertTrue(p.isFinishing());
        assertNull(Anfitrion.alerta());

        p = principal();
        // A recording track makes Salir ask first; the positive button then finishes, clears the
        // flag and stops TrackRecordingService.
        Valores.grabandoTracks = true;
        toca(p, R.id.buttonSalir);
        assertTrue(Anfitrion.mensajeAlerta().startsWith("Grabando Track."));
        assertFalse(p.isFinishing());
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
        assertFalse(Valores.grabandoTracks);
        assertEquals(TrackRecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // ----- job 2: Ruta on -----

    @Test
    public void unaRutaSeEntregaUnaVezConSuPosicionYAbreElNavegadorElegido() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        // The locator always on (settings): Android starts it and GPS gives a fix.
        prefs().edit().putInt("localizador", 1).putInt("localizador_seg", 1).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        p = principal();
        // The intent Principal used to start the locator, reused so the built service gets the
        // same extras.
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), servicio.getComponent().getClassName());
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo());  // its sounds play
        Robolectric.buildService(LocationTrackingService.class, servicio).create();
        // Without this the app would not find the locator among running services.
        localizadorEnMarcha();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.42);
        fix.setLongitude(-3.7);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // lat 40.42, lng -3.7, accuracy 8 come back on the server as "40.42#%#-3.7#%#8.0", the
        // three values joined by "#%#".
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Anfitrion.espera(200);

        toca(p, R.id.llRuta);
        // The navigation URI carries the delivered route's destination as ll=lat,lng.
        assertEquals("google.navigation:ll=40.4153,-3.7074", Anfitrion.siguiente(5000).getDataString());
        assertEquals(List.of("Plaza Mayor|40.4153|-3.7074"), historial());
        assertTrue(prefs().getBoolean("localizador_ruta", false));
        Anfitrion.espera(500);
        // The 500 ms wait lets the confirmation reach the server; exactly one Recibida record
        // proves a single delivery.
        List<Estado.Registro> recibidas = estadosRuta("Recibida");
        assertEquals(1, recibidas.size());
        assertEquals("40.42#%#-3.7#%#8.0", recibidas.get(0).get("coordenadas"));
        synchronized (estado) {
            Estado.Vehiculo v = estado.vehiculos.get("12");
            assertTrue(v.rutasPendientes.isEmpty());
            assertTrue(v.rutasEntregadas.get(0).confirmada > 0);
        }

        // Ruta again: NADA while nothing waits; a route queued later comes to Maps.me, the chosen navigator.
        instala("com.mapswithme.maps.pro", new Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE").setPackage("com.mapswithme.maps.pro"));
        prefs().edit().putInt("navegador", 2).commit();
        toca(p, R.id.llRuta);
        toca(p, R.id.llRuta);
        Anfitrion.espera(1000);
        // A zero timeout checks that no intent was started, without waiting.
        assertNull(Anfitrion.siguiente(0));
        encola("Destino:Puerta+del+Sol http://maps.google.es/maps?q=loc:40.4169,-3.7035&hl=es");
        // Up to 15 s for the waiting screen to take the route queued after it started waiting.
        Intent nav = Anfitrion.siguiente(15000);
        assertEquals("com.mapswithme.maps.pro.action.BUILD_ROUTE", nav.getAction());
        // lat_to and lon_to come from the q=loc: part of the route text.
        assertEquals(40.4169, nav.getDoubleExtra("lat_to", 0), 1e-9);
        assertEquals(-3.7035, nav.getDoubleExtra("lon_to", 0), 1e-9);

        // navegador 0 with Maps.me installed: "Navegar con ..." asks.
        prefs().edit().putInt("navegador", 0).commit();
        toca(p, R.id.llRuta);
        encola("Destino:Cibeles google.navigation:q=40.4193,-3.6931");
        toca(p, R.id.llRuta);
        AlertDialog d = null;
        // Polls every 100 ms, at most 50 times, and ignores any dialog not titled "Navegar con
        // ...".
        for (int t = 0; t < 50 && d == null; t++) {
            Anfitrion.espera(100);
            d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && !"Navegar con ...".equals(String.valueOf(shadowOf(d).getTitle()))) d = null;
        }
        // Item 0 leads to Google navigation, as the next assertion shows.
        shadowOf(d).clickOnItem(0);
        assertEquals("google.navigation:ll=40.4193,-3.6931", Anfitrion.siguiente(1000).getDataString());
        // One row per delivered route, in delivery order, with '+' in the Destino text shown as
        // spaces.
        assertEquals(List.of("Plaza Mayor|40.4153|-3.7074", "Puerta del Sol|40.4169|-3.7035", "Cibeles|40.4193|-3.6931"), historial());
    }

    // ----- job 3: Ruta off, and SOS, Callejero, Salir -----

    @Test
    public void apagarRutaInformaDetenidaParaLaEsperaYElLocalizador() throws Exception {
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        // The locator only in route mode (settings).
        prefs().edit().putInt("localizador", 2).putInt("localizador_seg", 2).commit();
        Activity p = principal();
        toca(p, R.id.llRuta);
        assertNotNull(Anfitrion.siguiente(5000));
        // With mode 2 the locator starts only once Ruta is on, and the logo switches to
        // logo_normal_cv.
        assertEquals(LocationTrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(R.drawable.logo_normal_cv, estadoLogo(p));
        localizadorEnMarcha();

        // The second tap turns Ruta off: one Detenida record, the locator stopped,
        // localizador_ruta false and the normal logo back.
        toca(p, R.id.llRuta);
        assertEquals(1, estadosRuta("Detenida").size());
        assertEquals(LocationTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("localizador_ruta", true));
        assertEquals(R.drawable.logo_normal, estadoLogo(p));

        // Waiting, then off: a route queued afterwards stays queued.
        toca(p, R.id.llRuta);
        toca(p, R.id.llRuta);
        encola("Destino:Cibeles google.navigation:q=40.4193,-3.6931");
        // After 11 s the route must still be pending; clearing it keeps it out of the loop below.
        Anfitrion.espera(11000);
        synchronized (estado) {
            assertEquals(1, estado.vehiculos.get("12").rutasPendientes.size());
            estado.vehiculos.get("12").rutasPendientes.clear();
        }
        // Baseline count; each loop pass must add exactly one Detenida.
        int detenidas = estadosRuta("Detenida").size();

        for (int id : new int[] {R.id.llSos, R.id.llCallejero, R.id.buttonSalir}) {
            p = principal();
            toca(p, R.id.llRuta);
            assertTrue(Valores.bucle_web);
            // SOS, Callejero and Salir each end the waiting loop and report Detenida.
            toca(p, id);
            assertFalse(Valores.bucle_web);
            assertEquals(++detenidas, estadosRuta("Detenida").size());
        }
    }

    // ----- jobs 4 and 5: Historial and route resend -----

    /** Rows the app stored for received routes, oldest first. */
    private void recibidas(String[]... filas) {
        // Writes to the same database the app reads; insertion order is id order, and all rows
        // share one fecha.
        SQLiteDatabase db = new DatabaseHelper(app, "Historial", null, 2).getWritableDatabase();
        for (String[] f : filas) {
            ContentValues cv = new ContentValues();
            cv.put("destino", f[0]);
            cv.put("fecha", "01-06-26 10:00:00");
            cv.put("lat", f[1]);
            cv.put("lng", f[2]);
            db.insert("Historial", null, cv);
        }
        db.close();
    }

    @Test
    public void elHistorialNavegaConCadaAppYBorraLasFilasMarcadas() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        recibidas(new String[] {"Plaza Mayor", "40.4153", "-3.7074"}, new String[] {"Cibeles", "40.4193", "-3.6931"});
        toca(p, R.id.llHistorial);
        Activity h = Anfitrion.abre(Anfitrion.siguiente(1000));
        // The list shows newest first, so view 2000 holds Cibeles, inserted last, and 2001 holds
        // Plaza Mayor.
        assertEquals("Cibeles", ((TextView) h.findViewById(2000)).getText().toString());
        assertEquals("Plaza Mayor", ((TextView) h.findViewById(2001)).getText().toString());
        // View 4001 picks the second listed row, Plaza Mayor, which the Google button then
        // navigates to.
        h.findViewById(4001).performClick();
        h.findViewById(R.id.buttonHGoogle).performClick();
        assertEquals("google.navigation:ll=40.4153,-3.7074", Anfitrion.siguiente(1000).getDataString());
        // Historial closes itself after handing off to the navigator.
        assertTrue(h.isFinishing());

        instala("com.mapswithme.maps.pro", null);
        instala("com.orux.oruxmaps", null);
        // A new Historial with no row picked sends Cibeles, the top row.
        Anfitrion.lanza(Historial.class).findViewById(R.id.buttonHMapsMe).performClick();
        Intent nav = Anfitrion.siguiente(1000);
        assertEquals("com.mapswithme.maps.pro.action.BUILD_ROUTE", nav.getAction());
        assertEquals(40.4193, nav.getDoubleExtra("lat_to", 0), 1e-9);
        assertEquals(-3.6931, nav.getDoubleExtra("lon_to", 0), 1e-9);
        Anfitrion.lanza(Historial.class).findViewById(R.id.buttonHOtro).performClick();
        // The other-app button builds a generic geo: URI with the coordinates as both location and
        // query.
        assertEquals("geo:40.4193,-3.6931?q=40.4193,-3.6931", Anfitrion.siguiente(1000).getDataString());

        h = Anfitrion.lanza(Historial.class);
        // View 5001 marks the second listed row, Plaza Mayor, for deletion.
        h.findViewById(5001).performClick();
        h.findViewById(R.id.buttonHBorrar).performClick();
        // After deleting, Historial starts a new copy of itself, which shows only Cibeles.
        h = Anfitrion.abre(Anfitrion.siguiente(1000));
        assertEquals("Cibeles", ((TextView) h.findViewById(2000)).getText().toString());
        assertNull(h.findViewById(2001));
        assertEquals(List.of("Cibeles|40.4193|-3.6931"), historial());
    }

    @Test
    public void reenviarUnaRutaLaEncolaParaLosVehiculosElegidos() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        recibidas(new String[] {"Plaza Mayor", "40.4153", "-3.7074"});
        toca(p, R.id.llHistorial);
        Activity h = Anfitrion.abre(Anfitrion.siguiente(1000));
        h.findViewById(R.id.buttonHReenviar).performClick();
        ReenviarRuta r = (ReenviarRuta) Anfitrion.abre(Anfitrion.siguiente(1000));

        toca(r, R.id.buttonSiguienteG);
        // With no receiver chosen, Siguiente shows receptores_vacio and sends nothing.
        assertEquals(r.getString(R.string.receptores_vacio), ShadowToast.getTextOfLatestToast());

        // Bomberos: Jefe Unidad 12, Conductor Unidad 15; Central: Sala de control (no vehicle).
        ExpandableListView lista = r.getExpandableListView();
        pulsaReceptor(lista, 0, "Conductor Unidad 15");
        pulsaReceptor(lista, 1, "Sala de control");
        toca(r, R.id.buttonSiguienteG);
        // Waits up to 5 s, in 100 ms steps, for the resend screen to finish.
        for (int t = 0; t < 50 && !r.isFinishing(); t++) Anfitrion.espera(100);
        // Sala de control has no vehicle, so only vehicle 15 of the two receivers gets the route.
        assertEquals("Ruta reenviada correctamente a 1 de 2.", ShadowToast.getTextOfLatestToast());
        synchronized (estado) {
            // The resend rebuilds the route text from the Historial row: spaces become '+' and the
            // coordinates go into a maps URL.
            assertEquals("Destino:Plaza+Mayor http://maps.google.es/maps?q=loc:40.4153,-3.7074&hl=es",
                    estado.vehiculos.get("15").rutasPendientes.peek().texto);
            // The phone is handed to the driver of vehicle 15.
            estado.dispositivos.get(Valores.imei).usuario = null;
        }
        // Possible only after the device's user was cleared on the server above.
        p = Anfitrion.iniciaSesion("conductor2", "clave67890");
        toca(p, R.id.llRuta);
        assertEquals("google.navigation:ll=40.4153,-3.7074", Anfitrion.siguiente(5000).getDataString());
        // The device's table now holds the seeded row and the one just delivered to vehicle 15.
        assertEquals(List.of("Plaza Mayor|40.4153|-3.7074", "Plaza Mayor|40.4153|-3.7074"), historial());
    }

    /** Expands a group of the receivers list and taps the receiver with that label. */
    private static void pulsaReceptor(ExpandableListView lista, int grupo, String nombre) {
        lista.expandGroup(grupo);
        // The wait lets the expanded children be laid out before scanning.
        Anfitrion.espera(300);
        // Only laid-out children are scanned; rows without textViewChild, such as group headers,
        // are skipped.
        for (int i = 0; i < lista.getChildCount(); i++) {
            View v = lista.getChildAt(i);
            TextView t = v.findViewById(R.id.textViewChild);
            if (t != null && t.getText().toString().equals(nombre)) {
                v.performClick();
                return;
            }
        }
        // Reached when no visible row carries that label.
        throw new AssertionError("No se ve " + nombre);
    }

    // ----- job 6: a vehicle no longer allowed -----

    @Test
    public void unVehiculoDeBajaAlPedirRutaCierraLaSesion() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        synchronized (estado) {
            // Vehicle 12 is made inactive on the server after login, so the next Ruta request is
            // refused.
            estado.vehiculos.get("12").activo = false;
        }
        toca(p, R.id.llRuta);
        Anfitrion.esperaDialogo(5000);
        assertEquals("No tiene permiso de acceso", Anfitrion.mensajeAlerta());
        // The refusal clears the login both in memory and in the preferences.
        assertFalse(Valores.logueado);
        assertFalse(prefs().getBoolean("logueado", true));
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog returns to the Presentacion screen.
        assertEquals(Presentacion.class.getName(), Anfitrion.siguiente(1000).getComponent().getClassName());
    }
}
