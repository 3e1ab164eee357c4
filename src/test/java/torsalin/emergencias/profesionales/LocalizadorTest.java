/*
 * Drives the location tracker end to end under Robolectric. Each test either signs in or seeds the
 * settings preferences, starts LocationTrackingService through arranca, and then feeds it fixes,
 * provider changes or battery broadcasts. It then polls the server-side Estado until the expected
 * records appear. arranca and detiene go in pairs, because arranca also lists the service as
 * running in the shadow ActivityManager and detiene empties that list. Setup grants both location
 * permissions, enables the GPS and network providers, and keeps every MediaPlayer shadow in
 * creation order so tests can pick a player by its position.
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
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import servidor.Estado;

/** The locator: its settings screen, LocationTrackingService and official devices. */
@RunWith(Corredor.class)
public class LocalizadorTest {

    /**
     * Server-side records that the tests read back; this class reads or changes them only while
     * holding this object's monitor, the same one hasta takes between polls.
     */
    private Estado estado;
    private Application app;
    /**
     * Filled in creation order by the listener set in antes, so index 0 is the first player any
     * service created.
     */
    private final List<ShadowMediaPlayer> sonidos = new ArrayList<>();   // bip, handbell of each service

    @Before
    public void antes() throws Exception {
        // The returned Estado is what each test later inspects through vehiculos, posiciones and
        // estadosTerminal.
        estado = Anfitrion.arrancaConServidor();
        app = RuntimeEnvironment.getApplication();
        // Permissions and both providers are set up before every test, so the service can ask for
        // updates. The GPS warning test switches providers off itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Every data source reports a 300 ms duration and no preparation delay, so players can be
        // prepared and started without real media.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Keeps each new player's shadow, so a test can later check whether that player reached
        // STARTED.
        ShadowMediaPlayer.setCreateListener((mp, sombra) -> sonidos.add(sombra));
    }

    /** The host's part: Google Play services is installed and answers. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresente {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The app's settings file. Tests write vehicle and mode keys here before starting the service,
     * and read back what the screens saved.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
    }

    /**
     * Clicks the view and then opens the next intent the app started, with 10000 as siguiente's
     * limit. Because it returns the opened Activity, calls can nest, as in the first test's
     * sign-in → options → locator chain.
     */
    private static Activity pulsa(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        return Anfitrion.abre(Anfitrion.siguiente(10000));
    }

    /** The host's part for the locator the app asked for: creates it and lists it as running. */
    private ServiceController<LocationTrackingService> arranca(Intent i) {
        // Fails at once if the app asked for some other component.
        assertEquals(LocationTrackingService.class.getName(), i.getComponent().getClassName());
        // Robolectric only records started services, so the test builds this one itself and
        // delivers a single start command with startId 1.
        ServiceController<LocationTrackingService> c = Robolectric.buildService(LocationTrackingService.class, i).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = i.getComponent();
        List<ActivityManager.RunningServiceInfo> lista = new ArrayList<>();
        lista.add(info);
        // The running list is replaced, not appended to, so any lookup through ActivityManager
        // sees exactly this service until detiene clears the list.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(lista);
        return c;
    }

    private void detiene(ServiceController<LocationTrackingService> c) {
        // Destroys the service first and then empties the running list, so the service stops being
        // reported as running only after it has gone.
        c.destroy();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<>());
    }

    /** The next service the app started, skipping others (or null). */
    private Intent servicioIniciado(Class<?> clase) {
        // Drains the recorded started-service queue. Intents for other classes are dropped for
        // good, so a later call cannot return them. Gives null once the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(clase.getName())) return i;
        return null;
    }

    /**
     * Tries up to 100 times with espera(100) between tries, checking the condition under estado's
     * monitor. After the last try it asserts once more, so a timeout fails the test rather than
     * returning quietly.
     */
    private static void hasta(BooleanSupplier condicion, Object estado) {
        for (int t = 0; t < 100; t++) {
            synchronized (estado) {
                if (condicion.getAsBoolean()) return;
            }
            Anfitrion.espera(100);
        }
        synchronized (estado) {
            assertTrue(condicion.getAsBoolean());
        }
    }

    /**
     * The server's current localizador value for vehicle veh, as a string that the tests compare
     * with "0", "1" or "2".
     */
    private String localizador(String veh) {
        return estado.vehiculos.get(veh).localizador.get("localizador");
    }

    /** A fix as a receiver reports it; the n-th one is stamped 5 s after the previous (the on-foot update interval). */
    private static Location fijo(String proveedor, double lat, double lng, float precision, int n) {
        Location l = new Location(proveedor);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(precision);
        l.setTime(System.currentTimeMillis());
        // Shifts elapsed time by n × 5 000 000 000 ns; for example n = 2 gives +10 s. Fixes posted
        // 100 ms apart therefore still look 5 s apart. The long literal makes the product long, so
        // it cannot overflow int.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + n * 5_000_000_000L);
        return l;
    }

    @Test
    public void elLocalizadorSeEnciendeYSeApagaDesdeSusAjustes() throws Exception {
        // conductor1 reaches the locator settings with nothing running yet, so the "not active"
        // choice is checked and no service start was requested.
        Activity l = pulsa(pulsa(Anfitrion.iniciaSesion("conductor1", "clave12345"), R.id.buttonOpciones), R.id.tvLocalizador);
        assertTrue(((RadioButton) l.findViewById(R.id.rdbNo_activo)).isChecked());
        assertNull(servicioIniciado(LocationTrackingService.class));
        // Turns the locator on, on foot, with beep. Saving returns to Ajustes and stores these
        // choices as localizador_seg 1, en_coche false and beep true.
        for (int id : new int[] {R.id.rdbSi_activo, R.id.rdbAPie, R.id.rdbbeep_si}) l.findViewById(id).performClick();
        assertEquals(Ajustes.class, pulsa(l, R.id.buttonLGuardar).getClass());
        assertEquals(1, prefs().getInt("localizador_seg", 0));
        assertFalse(prefs().getBoolean("en_coche", true));
        assertTrue(prefs().getBoolean("beep", false));
        ServiceController<LocationTrackingService> c = arranca(servicioIniciado(LocationTrackingService.class));
        // After the recorded start request is run, vehicle 12 (conductor1's) must reach
        // localizador "2" with en_ruta "0" on the server.
        hasta(() -> "2".equals(localizador("12")) && "0".equals(estado.vehiculos.get("12").localizador.get("en_ruta")), estado);

        // Reopening the screen must restore all three saved choices.
        l = pulsa(Anfitrion.lanza(Ajustes.class), R.id.tvLocalizador);
        for (int id : new int[] {R.id.rdbSi_activo, R.id.rdbAPie, R.id.rdbbeep_si}) assertTrue(((RadioButton) l.findViewById(id)).isChecked());
        l.findViewById(R.id.rdbNo_activo).performClick();
        assertEquals(Ajustes.class, pulsa(l, R.id.buttonLGuardar).getClass());
        // Switching off makes the app stop the service. detiene then does what the host would, the
        // server must read "0", and the saved localizador becomes 0.
        assertEquals(LocationTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        detiene(c);
        hasta(() -> "0".equals(localizador("12")), estado);
        assertEquals(0, prefs().getInt("localizador", 1));
    }

    @Test
    public void unCambioDeModoReiniciaElLocalizadorYSinRutaElModoRutaLoPara() throws Exception {
        // Seeds an active car-mode locator for vehicle 12 without signing in, then marks the
        // service as running.
        prefs().edit().putString("vehiculo_id", "12").putInt("localizador_seg", 1).putBoolean("en_coche", true).commit();
        ServiceController<LocationTrackingService> c = arranca(new Intent(app, LocationTrackingService.class));
        Activity l = Anfitrion.lanza(ALocalizador.class);
        assertTrue(((RadioButton) l.findViewById(R.id.rdbCoche)).isChecked());
        // Changing from car to on foot stops the service and later starts it again. espera(1100)
        // leaves time for the restart, after which min_distancia reads 10.
        l.findViewById(R.id.rdbAPie).performClick();
        l.findViewById(R.id.buttonLGuardar).performClick();
        assertNotNull(shadowOf(app).getNextStoppedService());
        Anfitrion.espera(1100);
        assertNotNull(servicioIniciado(LocationTrackingService.class));
        assertEquals(10, Valores.min_distancia, 0);

        // Saving with no change leaves the service alone.
        l = Anfitrion.lanza(ALocalizador.class);
        l.findViewById(R.id.buttonLGuardar).performClick();
        assertNull(shadowOf(app).getNextStoppedService());

        l = Anfitrion.lanza(ALocalizador.class);
        // The SE choice stops the service and saves localizador 2.
        l.findViewById(R.id.rdbSE_activo).performClick();
        l.findViewById(R.id.buttonLGuardar).performClick();
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(2, prefs().getInt("localizador", 0));
        detiene(c);

        // With es_oficial set, the screen forces "active" and disables both off choices. Saving
        // starts the service and stores localizador 1 and localizador_seg 2.
        Valores.es_oficial = 1;
        l = Anfitrion.lanza(ALocalizador.class);
        assertTrue(((RadioButton) l.findViewById(R.id.rdbSi_activo)).isChecked());
        assertFalse(l.findViewById(R.id.rdbNo_activo).isEnabled() || l.findViewById(R.id.rdbSE_activo).isEnabled());
        l.findViewById(R.id.buttonLGuardar).performClick();
        assertNotNull(servicioIniciado(LocationTrackingService.class));
        assertEquals(1, prefs().getInt("localizador", 0));
        assertEquals(2, prefs().getInt("localizador_seg", 0));
    }

    @Test
    public void elLocalizadorEnviaCadaPosicionBuenaYAvisaSiSeApagaElGps() throws Exception {
        // With beep on, the first accepted fix should start the first recorded player.
        prefs().edit().putString("vehiculo_id", "12").putBoolean("beep", true).commit();
        Valores.localizador = 1;
        ServiceController<LocationTrackingService> c = arranca(new Intent(app, LocationTrackingService.class));
        assertTrue(ShadowToast.showedToast("Iniciando localizador"));
        assertEquals(501, shadowOf(c.get()).getLastForegroundNotificationId());
        assertEquals("Localización en segundo plano",
                shadowOf(c.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        hasta(() -> "1".equals(localizador("12")), estado);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A 12 m fix at n = 0 must reach the server as exactly one position. Each field is the
        // fix's value as a string, for example 12f becomes "12.0", and the vehicle is 12.
        Location primera = fijo(LocationManager.GPS_PROVIDER, 40.4168, -3.7038, 12f, 0);
        shadowOf(lm).simulateLocation(primera);
        hasta(() -> estado.posiciones.size() == 1, estado);
        synchronized (estado) {
            Estado.Registro r = estado.posiciones.get(0);
            assertEquals(String.valueOf(primera.getTime()), r.get("fecha"));
            assertEquals("40.4168", r.get("latitud"));
            assertEquals("-3.7038", r.get("longitud"));
            assertEquals("12.0", r.get("precision"));
            assertEquals("12", r.get("vehiculo_id"));
        }
        // Waits up to 50 × 100 ms for the beep player to start.
        for (int t = 0; t < 50 && sonidos.get(0).getState() != ShadowMediaPlayer.State.STARTED; t++) Anfitrion.espera(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, sonidos.get(0).getState());

        // A second fix with 80 m accuracy, stamped 5 s later, still updates Valores.latitud but is
        // not sent, so the server keeps one position.
        shadowOf(lm).simulateLocation(fijo(LocationManager.GPS_PROVIDER, 40.4268, -3.7038, 80f, 1));
        Anfitrion.espera(1000);
        assertEquals("40.4268", Valores.latitud);
        synchronized (estado) {
            assertEquals(1, estado.posiciones.size());
        }

        // Turning off GPS and then the network provider each brings its own warning toast. Each
        // toast is checked right after its own change.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Anfitrion.espera(200);
        assertEquals("ATENCIÓN: GPS desactivado.\nEs necesario activarlo.", ShadowToast.getTextOfLatestToast());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Anfitrion.espera(200);
        assertEquals("Triangulación de antenas desactivado. Es aconsejable activarlo.", ShadowToast.getTextOfLatestToast());
        detiene(c);
        hasta(() -> "0".equals(localizador("12")), estado);
    }

    @Test
    public void aPieDemasiadosEnviosSeguidosTraenLaCampanaYElRecordatorio() throws Exception {
        // On foot, six fixes 0.0003° of latitude apart (about 33 m each) and stamped 5 s apart are
        // sent 100 ms apart in real time.
        prefs().edit().putString("vehiculo_id", "12").putBoolean("en_coche", false).commit();
        Valores.localizador = 1;
        Valores.en_coche = false;
        ServiceController<LocationTrackingService> c = arranca(new Intent(app, LocationTrackingService.class));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 6; i++) {
            shadowOf(lm).simulateLocation(fijo(LocationManager.GPS_PROVIDER, 40.4168 + i * 0.0003, -3.7038, 10f, i));
            Anfitrion.espera(100);
        }
        // By then the second recorded player, index 1, has started and the on-foot reminder is the
        // latest toast. All six positions still reach the server.
        assertEquals(ShadowMediaPlayer.State.STARTED, sonidos.get(1).getState());
        assertEquals("Recuerde que el localizador está configurado en modo 'A pie'.", ShadowToast.getTextOfLatestToast());
        hasta(() -> estado.posiciones.size() == 6, estado);
        detiene(c);
    }

    @Test
    @Config(shadows = PlayServicesPresente.class)
    public void conPlayServicesLasPosicionesFusionadasTambienSeEnvian() throws Exception {
        prefs().edit().putString("vehiculo_id", "12").commit();
        Valores.localizador = 1;
        ServiceController<LocationTrackingService> c = arranca(new Intent(app, LocationTrackingService.class));
        // With Play services reported present, the locator also asks for
        // PlayServicesLocationService. The test builds it by hand, and it too runs in the
        // foreground with id 501.
        Intent i = servicioIniciado(PlayServicesLocationService.class);
        ServiceController<PlayServicesLocationService> f = Robolectric.buildService(PlayServicesLocationService.class, i).create().startCommand(0, 1);
        assertEquals(501, shadowOf(f.get()).getLastForegroundNotificationId());
        // Marks the client connected so the service sets up its location request before a result
        // is delivered.
        f.get().onConnected(null);
        // The callback is private, so reflection is used to reach it and deliver a fused fix
        // directly.
        Field campo = PlayServicesLocationService.class.getDeclaredField("mLocationCallback");
        campo.setAccessible(true);
        ((LocationCallback) campo.get(f.get())).onLocationResult(
                LocationResult.create(Arrays.asList(fijo("fused", 40.4170, -3.7040, 8f, 0))));
        hasta(() -> estado.posiciones.size() == 1, estado);
        synchronized (estado) {
            // 40.4170 arrives as "40.417" because the double's string form drops the trailing
            // zero; 8f arrives as "8.0".
            assertEquals("40.417", estado.posiciones.get(0).get("latitud"));
            assertEquals("8.0", estado.posiciones.get(0).get("precision"));
        }
        // The fused service is destroyed before the main locator.
        f.destroy();
        detiene(c);
    }

    /**
     * Builds a battery broadcast with the level out of a fixed scale of 100, temperature in tenths
     * of a degree, 3912 as voltage and USB as the plug state.
     */
    private static Intent bateria(int nivel, int decimasDeGrado) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, nivel)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, decimasDeGrado)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3912).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
    }

    @Test
    public void unDispositivoOficialInformaDeSuBateriaYArrancaAlEncenderse() throws Exception {
        // Sent sticky, so the service can still read it when it registers for battery changes
        // after starting.
        app.sendStickyBroadcast(bateria(30, 312));
        Anfitrion.iniciaSesion("conductor2", "clave67890");
        assertEquals(1, prefs().getInt("es_oficial", 0));
        ServiceController<LocationTrackingService> c = arranca(servicioIniciado(LocationTrackingService.class));
        // conductor2 is an official device (vehicle 15). Its report turns level 30 into "30", 312
        // tenths into "31.2", 3912 into "3.912" and the plug state into "1".
        hasta(() -> estado.estadosTerminal.size() == 1, estado);
        synchronized (estado) {
            Estado.Registro r = estado.estadosTerminal.get(0);
            assertEquals("15", r.get("vehiculo_id"));
            assertEquals("30", r.get("bateria"));
            assertEquals("31.2", r.get("temperatura"));
            assertEquals("3.912", r.get("voltios"));
            assertEquals("1", r.get("enchufe"));
        }
        // Cancels the service's timer before destroying it, so its scheduled work stops with the
        // test.
        c.get().timer.cancel();
        detiene(c);

        shadowOf(app).clearStartedServices();
        // A boot broadcast on an official device must start the service and open Presentacion.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Anfitrion.espera(200);
        assertNotNull(servicioIniciado(LocationTrackingService.class));
        assertEquals(Presentacion.class.getName(), Anfitrion.siguiente(1000).getComponent().getClassName());
    }

    @Test
    public void laBateriaNormalNoSeInformaNiArrancaUnDispositivoNoOficial() throws Exception {
        // At 80% and 30.0 °C nothing is reported within the 6 s wait. After a restart at 46.0 °C
        // exactly one report arrives, so the first run sent none.
        prefs().edit().putString("vehiculo_id", "15").commit();
        Valores.es_oficial = 1;
        app.sendStickyBroadcast(bateria(80, 300));
        ServiceController<LocationTrackingService> c = arranca(new Intent(app, LocationTrackingService.class));
        // Six seconds with no report expected. The later size check of 1 confirms it.
        Anfitrion.espera(6000);
        c.get().timer.cancel();
        detiene(c);
        app.sendStickyBroadcast(bateria(80, 460));
        c = arranca(new Intent(app, LocationTrackingService.class));
        hasta(() -> estado.estadosTerminal.size() == 1, estado);
        synchronized (estado) {
            assertEquals("46.0", estado.estadosTerminal.get(0).get("temperatura"));
        }
        c.get().timer.cancel();
        detiene(c);

        // With es_oficial 0 saved, boot starts neither the service nor any activity.
        prefs().edit().putInt("es_oficial", 0).commit();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Anfitrion.espera(200);
        assertNull(servicioIniciado(LocationTrackingService.class));
        assertNull(Anfitrion.siguiente(500));
    }
}
