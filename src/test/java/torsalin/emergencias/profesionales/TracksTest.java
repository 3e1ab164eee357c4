/*
 * Exercises track work through the app's screens under Robolectric, against the same server state.
 * Recording tests start TrackRecordingService by hand through servicios, feed fixes a minute apart
 * through the shadow LocationManager, and read the drawn line from Valores.myPathC and the KML and
 * GPX files saved under Valores.PATH_LOCAL/Download/SOS/MisTracks. Sending tests check the records
 * and bytes the server received; download tests push a message, open its notification and check
 * the files saved in RecibidosTracks. The grabador field ties the servicios calls together,
 * holding the recording service from the latest start until a stop destroys it.
 */
package torsalin.emergencias.profesionales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servidor.Estado;

/** Track jobs: record, my tracks, received tracks, track settings and pushed track downloads. */
@RunWith(Corredor.class)
public class TracksTest {

    private Estado estado;
    private Application app;
    /**
     * Null while no recording service runs; servicios sets it on a start and destroys and clears
     * it on a stop.
     */
    private ServiceController<TrackRecordingService> grabador;
    /**
     * Time of the latest fix in milliseconds; it starts at construction and each fix adds 61000,
     * so after two fixes it is the start plus 122000.
     */
    private long reloj = System.currentTimeMillis();

    @Before
    public void antes() throws Exception {
        estado = Anfitrion.arrancaConServidor();
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before every test, so no screen here asks for
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Taps a view and opens the activity the app starts. */
    private Activity pulsa(Activity a, int id) throws Exception {
        // Waits up to 3 s for the activity the tap starts.
        a.findViewById(id).performClick();
        return Anfitrion.abre(Anfitrion.siguiente(3000));
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Every text the view shows from now on (some only flash by, faded out by an animation). */
    private static List<String> vistos(TextView v) {
        List<String> l = new ArrayList<>();
        v.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { l.add(s.toString()); }
            public void afterTextChanged(Editable e) { }
        });
        return l;
    }

    /** The host's part for the recording service: creates the one the app starts, ends the one it stops. */
    private void servicios() {
        // Stops are drained before starts, so a stop and a new start queued in the same step end
        // the old service before the new one is built; a stop while grabador is null, or of
        // another class, is dropped.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
            if (grabador != null && i.getComponent().getClassName().equals(TrackRecordingService.class.getName())) {
                grabador.destroy();
                grabador = null;
            }
        // If several recording starts are queued, grabador ends up holding the last one built.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(TrackRecordingService.class.getName()))
                grabador = Robolectric.buildService(TrackRecordingService.class, i).create().startCommand(0, 1);
    }

    /** A GPS fix a minute after the last one. */
    private void fix(double lat, double lng, float precision) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // A fixed altitude of 650, which the saved KML writes as 650.00.
        l.setAltitude(650);
        l.setAccuracy(precision);
        reloj += 61000;
        l.setTime(reloj);
        // Elapsed-realtime follows the same clock as reloj, converted from ms to ns (× 1,000,000).
        l.setElapsedRealtimeNanos(reloj * 1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        Anfitrion.espera(100);
    }

    private static int puntosLinea() {
        // Number of points currently in the line the recording screen draws.
        return Valores.myPathC.getActualPoints().size();
    }

    /** The user's way to the recording screen: log in, Tracks, Grabar track. */
    private Activity grabacion() throws Exception {
        Activity m = pulsa(Anfitrion.iniciaSesion("conductor1", "clave12345"), R.id.llTracks);
        assertEquals(TracksMenu.class, m.getClass());
        return pulsa(m, R.id.buttonTMGrabar);
    }

    /** Stop, name and description, Guardar; waits for "KML-GPX generado" and returns the KML. */
    private String guarda(Activity t, String nombre, String descripcion) throws Exception {
        // The watcher goes on before Stop, so the short-lived "KML-GPX generado" text is seen even
        // after something replaces it.
        List<String> v = vistos((TextView) t.findViewById(R.id.tvMensajeRuta));
        t.findViewById(R.id.buttonStop).performClick();
        ((EditText) t.findViewById(R.id.etNombreTrack)).setText(nombre);
        ((EditText) t.findViewById(R.id.etDescripcionTrack)).setText(descripcion);
        t.findViewById(R.id.buttonTRGuardar).performClick();
        // Polls at most 50 × 100 ms, so the wait is about 5 s.
        for (int i = 0; i < 50 && !v.contains("KML-GPX generado"); i++) Anfitrion.espera(100);
        assertTrue(v.toString(), v.contains("KML-GPX generado"));
        // Saving stops the recording service, and servicios destroys it.
        servicios();
        File[] kml = new File(Valores.PATH_LOCAL + "/Download/SOS/MisTracks").listFiles((d, n) -> n.endsWith(".kml"));
        Arrays.sort(kml);
        // Reads the KML whose file name sorts last in the folder.
        return new String(Files.readAllBytes(kml[kml.length - 1].toPath()), StandardCharsets.UTF_8);
    }

    /** Records a two-fix track and goes back to the tracks menu. */
    private Activity grabaTrack(String nombre, String descripcion) throws Exception {
        Activity t = grabacion();
        t.findViewById(R.id.buttonStart).performClick();
        servicios();
        fix(40.4168, -3.7038, 5);
        fix(40.4190, -3.7010, 5);
        guarda(t, nombre, descripcion);
        // Back from the recording screen returns to TracksMenu.
        t.onBackPressed();
        return Anfitrion.abre(Anfitrion.siguiente(3000));
    }

    /** A map app is on the phone (the host's part). */
    private void instalaMapas() {
        // Only the package name is set on the shadow PackageManager's record.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.google.earth";
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** A push of a track for the vehicle; taps its notification and waits for the download's alert. */
    private String descargaPush(String base) throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The message is "Nuevo track_Track_:_" followed by the track name, a dot and a code
        // digit; the download tests show the name ends at the last dot, so
        // "track_1700000000_90.v2.2" names track_1700000000_90.v2.
        push.putExtra("message", Base64.encodeToString(("Nuevo track_Track_:_" + base).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        push.putExtra("tipo", Base64.encodeToString(" ".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        // After the broadcast, the intent service it starts is built and run by hand.
        app.sendBroadcast(push);
        Anfitrion.espera(200);
        Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification n = null;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 5 s for the track notification.
        for (int i = 0; i < 50 && n == null; i++) {
            Anfitrion.espera(100);
            n = shadowOf(nm).getNotification(Valores.NOTIF_TRACK_ID);
        }
        // A busy phone: each download starts a moment after the screen has asked for all of them.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException e) { }
            r.run();
        }).start());
        // Opening the saved intent behind the notification's content must show DescargaTrack; the
        // alert text is returned after OK, and the screen must be finishing.
        Activity d = Anfitrion.abre(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(DescargaTrack.class, d.getClass());
        Anfitrion.esperaDialogo(10000);
        String m = Anfitrion.mensajeAlerta();
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.isFinishing());
        return m;
    }

    /** The app asked a map app to show the KML through its FileProvider. */
    private void abreMapa(String fichero) {
        // The next started activity must be a VIEW of KML type whose content URI uses the app's
        // FileProvider authority and whose path ends with the given file.
        Intent ver = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/vnd.google-earth.kml+xml", ver.getType());
        assertEquals("torsalin.emergencias.profesionales.fileprovider", ver.getData().getAuthority());
        assertTrue(ver.getData().getPath().endsWith(fichero));
    }

    /** Waits up to 5 s for a toast with that text. */
    private static boolean toast(String texto) {
        // showedToast looks at every toast since the last reset, so an earlier toast with the same
        // text also counts; one test calls ShadowToast.reset for that reason.
        for (int i = 0; i < 50 && !ShadowToast.showedToast(texto); i++) Anfitrion.espera(100);
        return ShadowToast.showedToast(texto);
    }

    private static String recibido(String nombre) throws Exception {
        File f = new File(Valores.PATH_LOCAL + "/Download/SOS/RecibidosTracks", nombre);
        // Null when the file was never saved or has been deleted.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Test
    public void unTrackSeGrabaConPausaYPuntoYSeGuardaEnKmlYGpx() throws Exception {
        Activity t = grabacion();
        assertEquals(Tracks.class, t.getClass());
        t.findViewById(R.id.buttonStart).performClick();
        // Before the first fix the screen shows "Esperando GPS...", and once the service runs its
        // background notification is posted.
        assertEquals("Esperando GPS...", texto(t, R.id.tvMensajeRuta));
        servicios();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(Valores.NOTIF_TRACK_BACKGROUND));

        fix(40.4168, -3.7038, 5);
        // Time of the first fix, which the KML later holds as a <value>.
        long inicio = reloj;
        assertEquals("Grabando", texto(t, R.id.tvMensajeRuta));
        fix(40.4180, -3.7020, 5);
        assertEquals(2, puntosLinea());
        t.findViewById(R.id.buttonPause).performClick();
        assertEquals("En pausa", texto(t, R.id.tvMensajeRuta));
        // A fix taken during the pause does not change the line, and its 40.5 latitude never
        // reaches the KML.
        fix(40.5000, -3.6000, 5);
        assertEquals(2, puntosLinea());
        t.findViewById(R.id.buttonPause).performClick();
        fix(40.4195, -3.7001, 5);
        // A single fix after resuming raises the point count from 2 to 4; after Continuar, one fix
        // again adds two, from 4 to 6.
        assertEquals(4, puntosLinea());

        t.findViewById(R.id.buttonPoint).performClick();
        assertEquals(View.VISIBLE, t.findViewById(R.id.LlNuevoPunto).getVisibility());
        ((EditText) t.findViewById(R.id.etNombrePunto)).setText("Hidrante");
        ((EditText) t.findViewById(R.id.etDescripcionPunto)).setText("Boca 3");
        t.findViewById(R.id.buttonTRNPGuardar).performClick();
        // The waypoint saved from the point panel comes first in myPathMItemArray.
        assertEquals("Hidrante", Valores.myPathMItemArray.get(0).getTitle());

        t.findViewById(R.id.buttonStop).performClick();
        assertEquals(View.VISIBLE, t.findViewById(R.id.LlNuevoTrack).getVisibility());
        // Continuar hides the save panel and recording goes on.
        t.findViewById(R.id.buttonTRContinuar).performClick();
        assertEquals(View.GONE, t.findViewById(R.id.LlNuevoTrack).getVisibility());
        fix(40.4210, -3.6985, 5);
        assertEquals(6, puntosLinea());

        String kml = guarda(t, "Incendio", "Monte bajo");
        assertTrue(kml.contains("<name><![CDATA[Incendio]]></name>"));
        assertTrue(kml.contains("<description><![CDATA[Monte bajo]]></description>"));
        assertTrue(kml.contains("<name><![CDATA[Hidrante]]></name>"));
        // KML coordinates are lon,lat,alt with two decimals on altitude, one per recorded fix;
        // Double formatting drops trailing zeros, so -3.7020 is written -3.702.
        assertTrue(kml.contains("-3.7038,40.4168,650.00 -3.702,40.418,650.00 -3.7001,40.4195,650.00 -3.6985,40.421,650.00"));
        assertFalse(kml.contains("40.5"));
        // The KML holds both the first and the last fix times.
        assertTrue(kml.contains("<value>" + inicio + "</value>") && kml.contains("<value>" + reloj + "</value>"));
        String[] gpx = new File(Valores.PATH_LOCAL + "/Download/SOS/MisTracks").list((d, n) -> n.endsWith(".gpx"));
        // Exactly one GPX is saved, and its description starts with "INICIO TRACK. " followed by
        // the user's text.
        assertEquals(1, gpx.length);
        assertTrue(new String(Files.readAllBytes(new File(Valores.PATH_LOCAL + "/Download/SOS/MisTracks", gpx[0]).toPath()), StandardCharsets.UTF_8)
                .contains("<desc><![CDATA[INICIO TRACK. Monte bajo]]></desc>"));
        // After saving, the drawn line is emptied.
        assertEquals(0, puntosLinea());
    }

    @Test
    public void startEnEsperaAbortaYCancelarDescartaElTrackYElSiguienteEmpiezaDeNuevo() throws Exception {
        Activity t = grabacion();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        t.findViewById(R.id.buttonStart).performClick();
        servicios();
        // Start registers locationListener0C; a second Start before any fix aborts: the message
        // clears, the service stops, grabandoTracks is false and the listener is removed.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(Valores.locationListener0C));
        t.findViewById(R.id.buttonStart).performClick();
        servicios();
        assertEquals("", texto(t, R.id.tvMensajeRuta));
        assertEquals(null, grabador);
        assertFalse(Valores.grabandoTracks);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(Valores.locationListener0C));

        t.findViewById(R.id.buttonStart).performClick();
        servicios();
        fix(41.0000, -4.0000, 5);
        fix(41.0020, -4.0020, 5);
        List<String> v = vistos((TextView) t.findViewById(R.id.tvMensajeRuta));
        t.findViewById(R.id.buttonStop).performClick();
        // Cancel asks for confirmation; accepting it flashes "Track Cancelado", empties the line
        // and Valores.coordenadas, and leaves no KML behind.
        t.findViewById(R.id.buttonTRCancelar).performClick();
        Anfitrion.esperaDialogo(1000);
        assertEquals("Se eliminarán todos los datos del actual track.\n¿Está seguro?", Anfitrion.mensajeAlerta());
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        servicios();
        assertTrue(v.contains("Track Cancelado"));
        assertEquals(0, puntosLinea());
        assertTrue(Valores.coordenadas.isEmpty());
        assertEquals(0, new File(Valores.PATH_LOCAL + "/Download/SOS/MisTracks").list((d, n) -> n.endsWith(".kml")).length);

        Anfitrion.espera(1100);
        t.findViewById(R.id.buttonStart).performClick();
        servicios();
        fix(40.4168, -3.7038, 5);
        fix(40.4190, -3.7010, 5);
        String kml = guarda(t, "Segundo", "");
        // The next recording starts clean: its first placemark uses the 40.4168 fix, written with
        // CRLF and tab indentation, and nothing from the cancelled 41.0 fixes remains.
        assertTrue(kml.contains("<longitude>-3.7038</longitude>\r\n\t\t\t\t\t\t<latitude>40.4168</latitude>"));
        assertFalse(kml.contains("41.0"));
        assertTrue(kml.contains("-3.7038,40.4168,650.00 -3.701,40.419,650.00"));
    }

    @Test
    public void misTracksListaAbreEnviaComoRutaYBorra() throws Exception {
        Activity m = grabaTrack("Incendio", "Monte bajo");
        instalaMapas();
        Activity mt = pulsa(m, R.id.buttonTMMisTracks);
        assertTrue(Anfitrion.textos(mt).contains("Incendio (Monte bajo)"));
        // Base name of the saved track, shared by its .kml and .gpx files.
        String base = new File(Valores.PATH_LOCAL + "/Download/SOS/MisTracks").list((d, n) -> n.endsWith(".kml"))[0].replace(".kml", "");

        mt.findViewById(R.id.buttonMTEarth).performClick();
        abreMapa("/Download/SOS/MisTracks/" + base + ".kml");

        mt.findViewById(R.id.buttonMTEnviar).performClick();
        Anfitrion.esperaDialogo(1000);
        // The negative button sends the track as "ruta"; the other test's positive button sends it
        // as "busqueda".
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(toast("Track recibido en la Central."));
        synchronized (estado) {
            // Both files arrive as two records, and each stored file's bytes equal the local copy.
            assertEquals(2, estado.tracksRecibidos.size());
            for (Estado.Registro r : estado.tracksRecibidos) {
                assertEquals("12", r.get("vehiculo_id"));
                assertEquals("ruta", r.get("clase"));
                assertTrue(r.get("fichero").equals(base + ".kml") || r.get("fichero").equals(base + ".gpx"));
                assertTrue(Arrays.equals(estado.ficheros.get(r.get("clave")),
                        Files.readAllBytes(new File(Valores.PATH_LOCAL + "/Download/SOS/MisTracks", r.get("fichero")).toPath())));
            }
        }

        mt.findViewById(R.id.buttonMTBorrar).performClick();
        // Borrar with nothing selected only shows a toast; after view 5000 is tapped, the
        // confirmed delete reopens the list without the track and removes every file starting with
        // the base name.
        assertEquals("No hay seleccionados", ShadowToast.getTextOfLatestToast());
        mt.findViewById(5000).performClick();
        mt.findViewById(R.id.buttonMTBorrar).performClick();
        Anfitrion.esperaDialogo(1000);
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        mt = Anfitrion.abre(Anfitrion.siguiente(3000));
        assertFalse(Anfitrion.textos(mt).contains("Incendio (Monte bajo)"));
        assertEquals(0, new File(Valores.PATH_LOCAL + "/Download/SOS/MisTracks").list((d, n) -> n.startsWith(base)).length);
    }

    @Test
    public void elEnvioComoBusquedaSeGuardaAparteYUnVehiculoDadoDeBajaNoEnvia() throws Exception {
        Activity mt = pulsa(grabaTrack("Batida", ""), R.id.buttonTMMisTracks);
        mt.findViewById(R.id.buttonMTEnviar).performClick();
        Anfitrion.esperaDialogo(1000);
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        assertTrue(toast("Track recibido en la Central."));
        synchronized (estado) {
            assertEquals(2, estado.tracksRecibidos.size());
            for (Estado.Registro r : estado.tracksRecibidos) assertEquals("busqueda", r.get("clase"));
            // The vehicle is deactivated on the server before the second send.
            estado.vehiculos.get("12").activo = false;
        }
        // Reset so the first send's success toast cannot satisfy the check below.
        ShadowToast.reset();
        Anfitrion.espera(1100);
        mt.findViewById(R.id.buttonMTEnviar).performClick();
        Anfitrion.esperaDialogo(1000);
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_NEGATIVE);
        // The refused send shows the error toast and stores nothing more.
        assertTrue(toast("Error al enviar.\nVuelva a intentarlo."));
        assertFalse(ShadowToast.showedToast("Track recibido en la Central."));
        synchronized (estado) {
            assertEquals(2, estado.tracksRecibidos.size());
        }
    }

    @Test
    public void unTrackEnviadoAlVehiculoSeDescargaYSeListaEnRecibidos() throws Exception {
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        // Code 2 saves both the KML and the GPX.
        assertEquals("Descarga finalizada.", descargaPush("track_1700000000_90.2"));
        String kml = recibido("track_1700000000_90.kml"), gpx = recibido("track_1700000000_90.gpx");
        assertTrue(kml != null && kml.contains("<Document>") && kml.contains("Ruta de evacuación"));
        assertTrue(gpx != null && gpx.contains("<metadata>") && gpx.contains("<keywords>1700000000000</keywords>"));

        Activity r = pulsa(Anfitrion.lanza(TracksMenu.class), R.id.buttonTMRecibidos);
        assertEquals(RecibidosTracks.class, r.getClass());
        // The received list shows the track's name and description as "Ruta de evacuación (Zona
        // norte)".
        assertTrue(Anfitrion.textos(r).contains("Ruta de evacuación (Zona norte)"));
    }

    @Test
    public void laDescargaSigueElCodigoYSoloSirveTracksDelVehiculo() throws Exception {
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        // Code 1 saves only the GPX.
        assertEquals("Descarga finalizada.", descargaPush("track_1700000000_90.1"));
        assertEquals(null, recibido("track_1700000000_90.kml"));
        assertNotNull(recibido("track_1700000000_90.gpx"));

        synchronized (estado) {
            // The track is reassigned to vehicle 15 and the earlier GPX is deleted, so the check
            // below can see that the next download saved nothing.
            estado.tracks.get("track_1700000000_90").para = "15";
        }
        new File(Valores.PATH_LOCAL + "/Download/SOS/RecibidosTracks", "track_1700000000_90.gpx").delete();
        // Even with code 0, a track for another vehicle fails to download and leaves the folder
        // empty.
        assertEquals("No ha sido posible descargar.", descargaPush("track_1700000000_90.0"));
        assertEquals(null, recibido("track_1700000000_90.kml"));
        assertEquals(0, new File(Valores.PATH_LOCAL + "/Download/SOS/RecibidosTracks").list().length);
    }

    @Test
    public void unTrackConPuntosEnSuNombreSeDescargaConSuNombreEntero() throws Exception {
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        synchronized (estado) {
            // The same track is served under a name that itself contains a dot.
            estado.tracks.put("track_1700000000_90.v2", estado.tracks.get("track_1700000000_90"));
        }
        // Only the text after the last dot is read as the code, so both files keep the full ".v2"
        // name.
        assertEquals("Descarga finalizada.", descargaPush("track_1700000000_90.v2.2"));
        assertNotNull(recibido("track_1700000000_90.v2.kml"));
        assertNotNull(recibido("track_1700000000_90.v2.gpx"));
    }

    @Test
    public void recibidosTracksAbreYBorra() throws Exception {
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        descargaPush("track_1700000000_90.2");
        instalaMapas();
        Activity r = pulsa(Anfitrion.lanza(TracksMenu.class), R.id.buttonTMRecibidos);

        r.findViewById(R.id.buttonRTEarth).performClick();
        // The received KML opens in the map app through the FileProvider.
        abreMapa("/Download/SOS/RecibidosTracks/track_1700000000_90.kml");

        r.findViewById(R.id.buttonRTBorrar).performClick();
        assertEquals("No hay seleccionados", ShadowToast.getTextOfLatestToast());
        // As in MisTracks, Borrar needs a selection; after the confirmed delete the list no longer
        // shows the track and both files are gone.
        r.findViewById(5000).performClick();
        r.findViewById(R.id.buttonRTBorrar).performClick();
        Anfitrion.esperaDialogo(1000);
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        r = Anfitrion.abre(Anfitrion.siguiente(3000));
        assertFalse(Anfitrion.textos(r).contains("Ruta de evacuación (Zona norte)"));
        assertEquals(null, recibido("track_1700000000_90.kml"));
        assertEquals(null, recibido("track_1700000000_90.gpx"));
    }

    @Test
    public void losAjustesGuardadosSirvenALaSiguienteGrabacionYSalirSinGuardarPregunta() throws Exception {
        Activity m = pulsa(Anfitrion.iniciaSesion("conductor1", "clave12345"), R.id.llTracks);
        Activity a = pulsa(m, R.id.buttonTMAjustes);
        // The time-interval group starts on its 2 s option.
        assertEquals(R.id.rdbIT2s, ((RadioGroup) a.findViewById(R.id.rdgIntTiempo)).getCheckedRadioButtonId());
        a.findViewById(R.id.rdbIT5s).performClick();
        a.findViewById(R.id.rdbID20).performClick();
        a.findViewById(R.id.rdbPM50).performClick();
        a.findViewById(R.id.buttonATAnterior).performClick();
        Anfitrion.esperaDialogo(1000);
        // Leaving with changes not saved asks first; the negative answer keeps the settings screen
        // open.
        assertEquals("Perderá las opciones modificadas y no guardadas.\n¿Desea salir?", Anfitrion.mensajeAlerta());
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        Anfitrion.espera(1100);
        // Guardar saves and returns to TracksMenu; reopening the settings shows the three saved
        // choices.
        m = pulsa(a, R.id.buttonATGuardar);
        assertEquals(TracksMenu.class, m.getClass());

        Anfitrion.espera(1100);
        a = pulsa(m, R.id.buttonTMAjustes);
        assertEquals(R.id.rdbIT5s, ((RadioGroup) a.findViewById(R.id.rdgIntTiempo)).getCheckedRadioButtonId());
        assertEquals(R.id.rdbID20, ((RadioGroup) a.findViewById(R.id.rdgIntDistancia)).getCheckedRadioButtonId());
        assertEquals(R.id.rdbPM50, ((RadioGroup) a.findViewById(R.id.rdgPMinima)).getCheckedRadioButtonId());
        a.onBackPressed();
        m = Anfitrion.abre(Anfitrion.siguiente(3000));

        Activity t = pulsa(m, R.id.buttonTMGrabar);
        t.findViewById(R.id.buttonStart).performClick();
        servicios();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The next recording requests GPS updates every 5000 ms with a 20 m minimum distance.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .anyMatch(r -> r.getIntervalMillis() == 5000 && r.getMinUpdateDistanceMeters() == 20f));
        fix(40.4168, -3.7038, 60);
        // With the saved settings a 60 m fix leaves the screen waiting, and a 40 m fix starts
        // recording.
        assertEquals("Esperando GPS...", texto(t, R.id.tvMensajeRuta));
        fix(40.4190, -3.7010, 40);
        assertEquals("Grabando", texto(t, R.id.tvMensajeRuta));
    }

    @Test
    public void cadaPantallaDeTracksVuelveAlMenuYElMenuAPrincipal() throws Exception {
        // Each row holds a screen and its own back button; 0 marks the recording screen, where
        // only the system Back is checked.
        Object[][] pantallas = {{Tracks.class, 0}, {MisTracks.class, R.id.buttonMTAnterior},
            {RecibidosTracks.class, R.id.buttonRTAnterior}, {AjustesTracks.class, R.id.buttonATAnterior},
            {TracksMenu.class, R.id.buttonAnteriorTM}};
        for (Object[] p : pantallas) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) p[0];
            // TracksMenu returns to Principal and every other tracks screen returns to TracksMenu.
            String destino = (c == TracksMenu.class ? Principal.class : TracksMenu.class).getName();
            // Each check launches a new instance of the screen, so Back and the button are tested
            // separately.
            Anfitrion.lanza(c).onBackPressed();
            assertEquals(c.getSimpleName(), destino, Anfitrion.siguiente(1000).getComponent().getClassName());
            if ((int) p[1] == 0) continue;
            Anfitrion.lanza(c).findViewById((int) p[1]).performClick();
            assertEquals(c.getSimpleName(), destino, Anfitrion.siguiente(1000).getComponent().getClassName());
        }
    }
}
