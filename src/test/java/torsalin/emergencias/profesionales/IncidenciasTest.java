/*
 * Exercises the incident screens end to end against the replacement server. It covers the menu's
 * three buttons, sending a new incident with a camera or gallery picture and a simulated GPS fix,
 * and browsing received incidents, one of them reached from a push message. The test plays
 * Android's host side itself: it grants permissions, answers the permission callback, starts
 * LocationService from the intents the screen queued, serves a fake media provider, hands back
 * activity results and runs the push service by hand. Dialogs are searched newest first and tapped
 * by button text, and tables drawn from server answers are polled until they have rows. Each
 * outcome is checked against the screens, the local files and the server's Estado, which is read
 * under its lock.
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
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import servidor.Estado;

/** Incidents: the menu, a new incident with its photo, and the received incidents (issue 8). */
@RunWith(Corredor.class)
public class IncidenciasTest {

    /**
     * Server state from the start-up; assertions on it hold its monitor.
     */
    private Estado estado;
    /**
     * The Robolectric application, used for permissions, system services and started services.
     */
    private Application app;

    @Before
    public void antes() throws Exception {
        estado = Anfitrion.arrancaConServidor();
        app = RuntimeEnvironment.getApplication();
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** Logs in and goes Principal -> Mis Incidencias -> the menu. */
    private Activity menu() throws Exception {
        // Logs in first, because the menu is only reached from Principal.
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        Anfitrion.espera(1100);
        p.findViewById(R.id.llMIncidencias).performClick();
        Intent i = Anfitrion.siguiente(3000);
        assertEquals(IncidenciasMenu.class.getName(), i.getComponent().getClassName());
        // Opens the menu from the intent the tap produced, after checking that its class is
        // IncidenciasMenu.
        return Anfitrion.abre(i);
    }

    /** The alert dialog showing on top (several can be up at once). */
    private static AlertDialog arriba() {
        // Walks the shown list from its end, so the most recently shown AlertDialog that is still
        // showing wins; returns null when none is showing.
        List<Dialog> d = ShadowDialog.getShownDialogs();
        for (int i = d.size() - 1; i >= 0; i--)
            if (d.get(i) instanceof AlertDialog && d.get(i).isShowing()) return (AlertDialog) d.get(i);
        return null;
    }

    private static String mensaje() {
        AlertDialog d = arriba();
        // Gives "" when there is no dialog or it has no message, so callers can use contains or
        // startsWith without a null check.
        return d == null || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    /** Taps the button with that text on the top dialog. */
    private static void pulsa(String texto) {
        AlertDialog d = arriba();
        // Only the positive and negative buttons are checked, and the text must match exactly,
        // including case ("OK" and "Ok" are different labels); the 200 ms wait lets the tap's
        // effects run.
        for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button boton = d.getButton(b);
            if (boton != null && boton.getText().toString().equals(texto)) {
                boton.performClick();
                Anfitrion.espera(200);
                return;
            }
        }
        // No matching button fails the test, and the failure shows the dialog's message.
        throw new AssertionError("no button " + texto + " on " + mensaje());
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Android's host part for the services the screen started: creates LocationService. */
    private void arrancaLocalizacion() {
        // Drains every queued service start; only LocationService is built, created and given one
        // start command (flags 0, start id 1), and the other intents are dropped.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
            if (s.getComponent().getClassName().equals(LocationService.class.getName()))
                Robolectric.buildService(LocationService.class, s).create().startCommand(0, 1);
    }

    private void fija(float precision) {
        // A fixed position (40.42, -3.70) with the given accuracy in metres, stamped with the
        // current time so it is not stale.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(40.4200);
        l.setLongitude(-3.7000);
        l.setAccuracy(precision);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow delivers the fix to the app's location listeners; the 200 ms wait lets the
        // screen redraw its GPS text.
        shadowOf(lm).simulateLocation(l);
        Anfitrion.espera(200);
    }

    private static void jpeg(File f, int color) throws Exception {
        // A 64 x 48 picture in one colour, written as JPEG at quality 90; the parent folders are
        // created first so the write does not fail on a fresh storage.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    /** NuevaIncidencia with location and camera granted, the GPS dialog accepted and the service running. */
    private NuevaIncidencia nuevaConGps() throws Exception {
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        // Granting all four permissions before the screen starts means the first dialog on top is
        // the GPS prompt, not the permission explanations that appear in the camera test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        NuevaIncidencia n = Anfitrion.lanza(NuevaIncidencia.class);
        pulsa(app.getString(R.string.b_activar_gps));
        arrancaLocalizacion();
        return n;
    }

    /** The gallery app's side: its media provider tells where a picked picture is stored. */
    public static class Galeria extends ContentProvider {
        /**
         * Set by the test before the provider is registered; every query reports this one path.
         */
        static String ruta;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection: it always returns one row with ruta in the
         * DATA column, which is how the app turns a picked media URI into a file path.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            c.addRow(new Object[] {ruta});
            return c;
        }
        @Override public String getType(Uri u) { return "image/jpeg"; }
        /**
         * Read-only provider: insert gives null, and delete and update touch 0 rows.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Follows the activities the app starts until one of that class shows. */
    private static Activity hasta(Class<?> clase, long ms) throws Exception {
        // Opens each started activity in turn and returns the first one of the wanted class; the
        // screens it passes on the way are left open.
        for (Intent i; (i = Anfitrion.siguiente(ms)) != null; ) {
            Activity a = Anfitrion.abre(i);
            if (clase.isInstance(a)) return a;
        }
        // Reached when siguiente gives null, meaning nothing more was started within ms.
        throw new AssertionError("no " + clase.getSimpleName());
    }

    /** The type rows of IncidenciasTipos once the server's answer is drawn. */
    private static TableLayout tipos(Activity t) {
        TableLayout tl = t.findViewById(R.id.tabla_incidencias_tipo);
        // Polls up to 100 times at 100 ms, about 10 s in all, and returns the table even if it is
        // still empty, so the caller's assertion reports the failure.
        for (int i = 0; i < 100 && tl.getChildCount() == 0; i++) Anfitrion.espera(100);
        return tl;
    }

    /** The incident rows under a type row, once drawn. */
    private static TableLayout filas(View tipo) {
        TableLayout tl = tipo.findViewById(R.id.tabla_incidencias);
        // Same 10 s polling as tipos, here for the incident rows of one type row.
        for (int i = 0; i < 100 && tl.getChildCount() == 0; i++) Anfitrion.espera(100);
        return tl;
    }

    private static String b64(String s) {
        // UTF-8 bytes in Base64 without line breaks, the encoding the push extras carry.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    // ---- 1. the menu -----------------------------------------------------------------------

    @Test
    public void elMenuLlevaANuevaARecibidasYAtras() throws Exception {
        Activity m = menu();
        m.findViewById(R.id.buttonNIncidencia).performClick();
        // The menu starts NuevaIncidencia and finishes itself, so it is launched again before each
        // of the next taps.
        assertEquals(NuevaIncidencia.class.getName(), Anfitrion.siguiente(1000).getComponent().getClassName());
        assertTrue(m.isFinishing());
        m = Anfitrion.lanza(IncidenciasMenu.class);
        m.findViewById(R.id.buttonIncidenciasRecibidas).performClick();
        assertEquals(IncidenciasTipos.class.getName(), Anfitrion.siguiente(1000).getComponent().getClassName());
        m = Anfitrion.lanza(IncidenciasMenu.class);
        m.findViewById(R.id.buttonAnteriorMI).performClick();
        // "Anterior" goes back to Principal.
        assertEquals(Principal.class.getName(), Anfitrion.siguiente(1000).getComponent().getClassName());
    }

    // ---- 2. a new incident -----------------------------------------------------------------

    @Test
    public void unaIncidenciaConFotoDeLaCamaraLlegaALaCentral() throws Exception {
        Activity m = menu();
        m.findViewById(R.id.buttonNIncidencia).performClick();
        NuevaIncidencia n = (NuevaIncidencia) Anfitrion.abre(Anfitrion.siguiente(1000));
        // First start: storage, camera and location are asked for, newest dialog on top.
        assertTrue(mensaje().contains("almacenamiento"));
        pulsa("OK");
        assertTrue(mensaje().contains("Cámara"));
        pulsa("OK");
        assertEquals(app.getString(R.string.texto_info_inicial_permiso), mensaje());
        pulsa("Ok");
        // The system's permission dialogs: the user allows everything.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Stands in for the system's answer to request 112 by granting coarse location, which
        // leads to the GPS prompt.
        n.onRequestPermissionsResult(112, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.texto_gps), mensaje());
        pulsa(app.getString(R.string.b_activar_gps));
        arrancaLocalizacion();
        // The GPS text reads "No hay coordenadas." until a fix arrives; a 12 m fix then shows as
        // "Precisión: 12.0 m.".
        assertEquals("No hay coordenadas.", texto(n.getWindow().getDecorView(), R.id.mensajeGPS));
        fija(12f);
        assertEquals("Precisión: 12.0 m.", texto(n.getWindow().getDecorView(), R.id.mensajeGPS));

        // A phone with a camera app: the picture it takes is written where the app asked.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A camera activity registered for ACTION_IMAGE_CAPTURE, together with the camera feature,
        // lets the app find a camera to call.
        ResolveInfo camara = new ResolveInfo();
        camara.activityInfo = new android.content.pm.ActivityInfo();
        camara.activityInfo.packageName = "com.camara";
        camara.activityInfo.name = "com.camara.Foto";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
        n.findViewById(R.id.btnSelectFoto).performClick();
        // Item 0 of the picture dialog is the camera option, which starts the capture intent.
        shadowOf(arriba()).clickOnItem(0);
        Intent foto = Anfitrion.siguiente(1000);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, foto.getAction());
        // The test writes the photo to PATH_LOCAL/temp.jpg, and the result carries no data; the
        // app must pick the file up from there and keep a copy under Download/SOS/MisIncidencias,
        // where exactly one file is expected.
        jpeg(new File(Valores.PATH_LOCAL, "temp.jpg"), Color.RED);
        shadowOf(n).receiveResult(foto, Activity.RESULT_OK, null);
        Anfitrion.espera(200);
        File[] guardadas = new File(Valores.PATH_LOCAL, "Download/SOS/MisIncidencias").listFiles();
        assertEquals(1, guardadas.length);
        assertNotNull(((ImageView) n.findViewById(R.id.ivImage)).getDrawable());

        ((EditText) n.findViewById(R.id.etNIDescripcion)).setText("Fuga de gas\nen la calle Mayor");
        Anfitrion.espera(1100);
        n.findViewById(R.id.buttonNIEnvio).performClick();
        assertEquals("¿Desea enviar la Nueva Incidencia?", mensaje());
        pulsa("Sí");
        assertEquals(Principal.class.getName(), Anfitrion.siguiente(10000).getComponent().getClassName());
        assertEquals("Incidencia recibida en la Central.", ShadowToast.getTextOfLatestToast());
        synchronized (estado) {
            Estado.Incidencia i = estado.incidencias.get(estado.incidencias.size() - 1);
            assertEquals(99, i.cod);
            // The line break typed in the description reaches the server as "<br />".
            assertEquals("Fuga de gas<br />en la calle Mayor", i.texto);
            // The position entered as 40.4200 and -3.7000 is stored without trailing zeros:
            // "40.42" and "-3.7".
            assertEquals("40.42", i.lat);
            assertEquals("-3.7", i.lng);
            // The uploaded picture is kept under "adj_incidencias/" plus the incident's image
            // name, and its length matches the copy saved on the phone.
            assertEquals(guardadas[0].length(), estado.ficheros.get("adj_incidencias/" + i.imagen).length);
        }
    }
    @Test
    public void sinDescripcionOSinPosicionPreguntaYUnaFotoDeGaleriaSaleConPosicionPobre() throws Exception {
        NuevaIncidencia n = nuevaConGps();
        View v = n.getWindow().getDecorView();
        n.findViewById(R.id.buttonNIEnvio).performClick();
        // An empty description is rejected inline, before any dialog.
        assertEquals("Error: Descripción vacía.", texto(v, R.id.mensajeNI));
        assertEquals(null, arriba());

        ((EditText) n.findViewById(R.id.etNIDescripcion)).setText("Árbol caído");
        Anfitrion.espera(1100);
        n.findViewById(R.id.buttonNIEnvio).performClick();
        // With text but no fix, the user is asked whether to send without coordinates; "Esperar"
        // leaves the send button enabled for a later try.
        assertEquals("No hay coordenadas.\nActive el GPS.\n¿Desea realizar el envío sin coordenadas o esperar?", mensaje());
        pulsa("Esperar");
        assertTrue(n.findViewById(R.id.buttonNIEnvio).isEnabled());

        // The gallery: a picture it keeps on the phone's storage, handed back as a media URI.
        File playa = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/playa.jpg");
        jpeg(playa, Color.BLUE);
        Galeria.ruta = playa.getAbsolutePath();
        Robolectric.setupContentProvider(Galeria.class, "media");
        Anfitrion.espera(1100);
        n.findViewById(R.id.btnSelectFoto).performClick();
        assertEquals("Seleccionar de galería", shadowOf(arriba()).getItems()[0].toString());
        shadowOf(arriba()).clickOnItem(0);
        Intent elige = Anfitrion.siguiente(1000);
        // The gallery option starts a chooser whose EXTRA_INTENT wraps ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, ((Intent) elige.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(n).receiveResult(elige, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Anfitrion.espera(200);
        assertNotNull(((ImageView) n.findViewById(R.id.ivImage)).getDrawable());

        fija(80f);
        assertEquals("Precisión: 80.0 m.", texto(v, R.id.mensajeGPS));
        Anfitrion.espera(1100);
        n.findViewById(R.id.buttonNIEnvio).performClick();
        // A 12 m fix went through without a prompt in the camera test, but 80 m draws the
        // insufficient-precision question, and "Enviar" sends anyway.
        assertTrue(mensaje().startsWith("La precisión es insuficiente.\n¿Desea realizar el envío con la precisión actual de 80.0 m."));
        pulsa("Enviar");
        assertEquals(Principal.class.getName(), Anfitrion.siguiente(10000).getComponent().getClassName());
        assertEquals("Incidencia recibida en la Central.", ShadowToast.getTextOfLatestToast());
        synchronized (estado) {
            Estado.Registro r = estado.incidenciasRecibidas.get(estado.incidenciasRecibidas.size() - 1);
            assertEquals("Árbol caído", r.get("texto"));
            // The server records the picture's file name from the gallery path, the precision as
            // "80.0" and the logged-in vehicle 12.
            assertEquals("playa.jpg", r.get("fichero"));
            assertEquals("80.0", r.get("precision"));
            assertEquals("12", r.get("vehiculo_id"));
        }
    }
    // ---- 3. received incidents --------------------------------------------------------------

    @Test
    public void lasRecibidasMuestranTiposIncidenciasMapaYFoto() throws Exception {
        Activity m = menu();
        m.findViewById(R.id.buttonIncidenciasRecibidas).performClick();
        Activity t = hasta(IncidenciasTipos.class, 1000);
        TableLayout tl = tipos(t);
        // The server's answer yields three type rows; the first is "Incendios" and the third is
        // "Enviadas por unidades".
        assertEquals(3, tl.getChildCount());
        assertEquals("Incendios", texto(tl.getChildAt(0), R.id.txt1));
        assertEquals("Enviadas por unidades", texto(tl.getChildAt(2), R.id.txt1));

        // Tapping a type's title expands its incident rows, which are drawn once the server
        // answers.
        tl.getChildAt(0).findViewById(R.id.txt1).performClick();
        View fila = filas(tl.getChildAt(0)).getChildAt(0);
        assertEquals("Fuego en nave industrial", texto(fila, R.id.txt000));
        assertEquals("Polígono Sur, nave 4.", texto(fila, R.id.txt001));
        assertEquals("40.4168,-3.7038", texto(fila, R.id.txtCoordenadas));
        assertEquals("Central", texto(fila, R.id.txt003));
        fila.findViewById(R.id.buttonVerEnMapa).performClick();
        Intent mapa = Anfitrion.siguiente(1000);
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        // The map button opens a geo: URI that queries the incident's "lat,lng".
        assertEquals("geo:0,0?q=40.4168,-3.7038", mapa.getDataString());

        // The thumbnail: the first tap downloads the picture and opens it, the next one offers Ver / Compartir.
        assertEquals(View.VISIBLE, fila.findViewById(R.id.wm001).getVisibility());
        ImageView miniatura = (ImageView) ((android.view.ViewGroup) fila.findViewById(R.id.imagelayout001)).getChildAt(0);
        miniatura.performClick();
        // The first tap on the thumbnail downloads inc_17.jpg into Download/SOS and opens it as
        // image/jpeg; the byte length is compared with the server's copy.
        Intent ver = Anfitrion.siguiente(10000);
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("image/jpeg", ver.getType());
        File bajada = new File(Valores.PATH_LOCAL, "Download/SOS/inc_17.jpg");
        synchronized (estado) {
            assertEquals(estado.ficheros.get("adj_incidencias/inc_17.jpg").length, bajada.length());
        }
        miniatura.performClick();
        AlertDialog d = arriba();
        assertEquals("¿Qué desea hacer?", shadowOf(d).getTitle().toString());
        // The second tap offers a choice; item 1 is " Compartir " with its surrounding spaces.
        assertEquals(" Compartir ", shadowOf(d).getItems()[1].toString());
        shadowOf(d).clickOnItem(1);
        // The share option starts a chooser whose EXTRA_INTENT is an ACTION_SEND whose stream
        // points at the downloaded file.
        Intent compartir = Anfitrion.siguiente(1000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, compartir.getAction());
        assertTrue(compartir.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("inc_17.jpg"));
    }

    @Test
    public void unAvisoAbreSuTipoYUnVehiculoDadoDeBajaSaleDeLaSesion() throws Exception {
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        // Google's push service hands the message to the app's receiver, which starts its service.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", b64("Retención en la A-2_Incidencia_:_18")).putExtra("tipo", b64("2_INCIDENCIA")));
        Anfitrion.espera(200);
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), servicio.getComponent().getClassName());
        // The service is built and onHandleIntent is called directly on the test thread, so the
        // notification exists once this line returns.
        Robolectric.buildService(GCMIntentService.class, servicio).create().get().onHandleIntent(servicio);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification aviso = shadowOf(nm).getAllNotifications().get(0);
        // The notification text begins with the 18 that ends the pushed message.
        assertTrue(aviso.extras.getString(android.app.Notification.EXTRA_TEXT).startsWith("Nueva Incidencia recibida. 18"));
        aviso.contentIntent.send();
        Anfitrion.espera(200);
        // Tapping the notification may pass through other screens first, so hasta follows them for
        // up to 15 s until IncidenciasTipos opens.
        Activity t = hasta(IncidenciasTipos.class, 15000);
        View trafico = tipos(t).getChildAt(1);
        // The second type row lists the pushed incident first.
        assertEquals("Retención A-2", texto(filas(trafico).getChildAt(0), R.id.txt000));

        synchronized (estado) {
            estado.vehiculos.get("12").activo = false;
        }
        Anfitrion.lanza(IncidenciasTipos.class);
        Anfitrion.esperaDialogo(10000);
        // With vehicle 12 deactivated, reopening the list is refused, Valores.logueado is cleared,
        // and the positive button leads to Presentacion.
        assertEquals("No tiene permiso de acceso", Anfitrion.mensajeAlerta());
        assertFalse(Valores.logueado);
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Presentacion.class.getName(), Anfitrion.siguiente(1000).getComponent().getClassName());
    }
}
