package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): the replacement server, then the host's part — the manifest's content
 * providers, the MAIN/LAUNCHER activity, and each activity the app starts, back to the one below
 * when a screen closes — while the app runs.
 * It prints the texts on screen and writes target/pantalla.png. Optional steps of a user, in
 * -Dpasos: "escribe:username=ana;pulsa:Siguiente;pulsa:OK" (pulsa taps the visible view or dialog
 * button with that text, escribe fills the EditText with that id, permite answers the system's
 * permission request with Allow, gps:lat,lng,metres gives a GPS and a network fix, elige picks a
 * suggestion of the auto-complete field, push:message|tipo delivers a push message, aviso taps the
 * newest notification and descarta swipes it away).
 */
@RunWith(Corredor.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Lanzamiento {

    private Activity actual;
    private final Map<String, ServiceController<? extends Service>> servicios = new HashMap<>();
    /** The screens behind the one in front, the nearest first. */
    private final Deque<Activity> debajo = new ArrayDeque<>();

    @Test
    public void arranca() throws Exception {
        servidor.Servidor.arranca();
        Anfitrion.arranca();
        // On a phone the app's bundled sounds (res/raw) load and play.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo());
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        actual = Anfitrion.abre(lanzador);
        corre();
        String pasos = System.getProperty("pasos", "");
        for (String paso : pasos.isEmpty() ? new String[0] : pasos.split(";")) {
            System.out.println("> " + paso);
            String[] p = paso.split(":", 2);
            if (p[0].equals("pulsa")) pulsa(p[1]);
            else if (p[0].equals("permite")) permite();
            else if (p[0].equals("gps")) fija(p[1].split(","));
            else if (p[0].equals("elige")) elige(p[1]);
            else if (p[0].equals("push")) push(p[1].split("\\|", 2));
            else if (p[0].equals("aviso")) aviso(true);
            else if (p[0].equals("descarta")) aviso(false);
            else if (p[0].equals("escribe")) {
                String[] kv = p[1].split("=", 2);
                int id = actual.getResources().getIdentifier(kv[0], "id", actual.getPackageName());
                ((EditText) actual.findViewById(id)).setText(kv[1]);
            }
            corre();
        }
        Anfitrion.espera(500);
        muestra();
    }

    /** Lets the app run and follows the activities and services it starts and stops, as Android would. */
    @SuppressWarnings("unchecked")
    private void corre() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                String clase = s.getComponent().getClassName();
                if (!servicios.containsKey(clase)) {
                    System.out.println("-> servicio " + s.getComponent().getShortClassName());
                    servicios.put(clase, Robolectric.buildService((Class<? extends Service>) Class.forName(clase), s).create());
                }
                servicios.get(clase).withIntent(s).startCommand(0, 1);
            }
            for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> sc = servicios.remove(s.getComponent().getClassName());
                if (sc != null) sc.destroy();
            }
            Intent i = Anfitrion.siguiente(3000);
            if (i == null) {
                if (actual.isFinishing() && !actual.isDestroyed()) vuelve();
                else if (shadowOf(app).peekNextStartedService() == null) return;
                continue;
            }
            if (i.getComponent() == null || !i.getComponent().getPackageName().equals(actual.getPackageName())) {
                System.out.println("(otra app) " + i.getAction() + (i.getData() != null ? " " + i.getDataString() : ""));
                continue;
            }
            System.out.println("-> " + i.getComponent().getShortClassName());
            // As Android does: the screen in front pauses, the new one opens, the old one stops
            // and is destroyed when it finished, or waits behind the new one.
            ActivityController<?> anterior = actual.isDestroyed() ? null : Anfitrion.controlador(actual);
            if (anterior != null) anterior.pause();
            Activity nueva = Anfitrion.abre(i);
            if (anterior != null) {
                anterior.stop();
                if (actual.isFinishing()) anterior.destroy(); else debajo.push(actual);
            }
            actual = nueva;
        }
    }

    /**
     * The screen in front finished with no other to open: as on Android it is destroyed and the
     * one below it (the first not finished) comes back to the front.
     */
    private void vuelve() {
        Anfitrion.controlador(actual).pause().stop().destroy();
        for (Activity a; (a = debajo.poll()) != null; ) {
            if (a.isFinishing()) {
                Anfitrion.controlador(a).destroy();
                continue;
            }
            System.out.println("<- " + a.getClass().getSimpleName());
            actual = a;
            Anfitrion.controlador(a).restart().resume();
            return;
        }
    }

    /** The user answers Allow to the permissions the screen asked for (location: fine and coarse). */
    private void permite() {
        ShadowActivity.PermissionsRequest r = shadowOf(actual).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        if (String.join(",", r.requestedPermissions).contains("_LOCATION")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        actual.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
    }

    /** A GPS and a network fix at lat, lng with that precision in metres. */
    private void fija(String[] f) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String proveedor : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(proveedor);
            l.setLatitude(Double.parseDouble(f[0]));
            l.setLongitude(Double.parseDouble(f[1]));
            l.setAccuracy(Float.parseFloat(f[2]));
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
        }
    }

    /**
     * The user taps the suggestion with that text in the drop-down of the screen's auto-complete
     * field. Robolectric leaves the popup closed: the host shows it, selects the row and completes;
     * where the popup does not take it, the row's tap goes to the field (its text, then its
     * OnItemClickListener), as Android's list hands it on.
     */
    private void elige(String texto) {
        AutoCompleteTextView campo = (AutoCompleteTextView) busca(actual.getWindow().getDecorView(), v -> v instanceof AutoCompleteTextView);
        int fila = -1;
        for (int i = 0; i < campo.getAdapter().getCount() && fila < 0; i++)
            if (String.valueOf(campo.getAdapter().getItem(i)).equals(texto)) fila = i;
        if (fila < 0) throw new AssertionError("No se sugiere \"" + texto + "\"");
        campo.showDropDown();
        Anfitrion.espera(300);
        if (campo.isPopupShowing()) {
            campo.setListSelection(fila);
            campo.performCompletion();
        }
        if (campo.isPopupShowing() || !campo.getText().toString().equals(texto)) {
            campo.setText(texto);
            campo.dismissDropDown();
            campo.getOnItemClickListener().onItemClick(null, null, fila, campo.getAdapter().getItemId(fila));
        }
    }

    /**
     * A push message from Google's service: the RECEIVE broadcast with the app's category and the
     * Base64 message and tipo extras; the manifest's receiver hands it to GCMIntentService.
     */
    private void push(String[] m) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", Base64.encodeToString(m[0].getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .putExtra("tipo", Base64.encodeToString((m.length > 1 ? m[1] : " ").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
    }

    /** The user taps (or swipes away) the newest notification of the app; the status bar then drops it. */
    private void aviso(boolean toca) throws Exception {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        StatusBarNotification ultima = null;
        for (StatusBarNotification n : nm.getActiveNotifications())
            if (ultima == null || n.getPostTime() >= ultima.getPostTime()) ultima = n;
        if (ultima == null) throw new AssertionError("No hay avisos");
        Notification n = ultima.getNotification();
        System.out.println("  aviso: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (!toca || (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(ultima.getTag(), ultima.getId());
        if (toca) n.contentIntent.send();
        else if (n.deleteIntent != null) n.deleteIntent.send();
    }

    private void pulsa(String texto) {
        List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        for (int k = dialogos.size() - 1; k >= 0; k--) {
            Dialog d = dialogos.get(k);
            if (!(d instanceof AlertDialog) || !d.isShowing()) continue;
            for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button boton = ((AlertDialog) d).getButton(b);
                if (boton != null && boton.getVisibility() == View.VISIBLE && boton.getText().toString().trim().equalsIgnoreCase(texto)) {
                    boton.performClick();
                    return;
                }
            }
        }
        View v = busca(actual.getWindow().getDecorView(),
                x -> x instanceof TextView && ((TextView) x).getText().toString().trim().equalsIgnoreCase(texto));
        if (v == null) throw new AssertionError("No se ve \"" + texto + "\"");
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** The first visible view of the tree that is what the user looks for. */
    private static View busca(View v, Predicate<View> buscada) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (buscada.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = busca(((ViewGroup) v).getChildAt(i), buscada);
                if (r != null) return r;
            }
        }
        return null;
    }

    private void muestra() throws Exception {
        System.out.println("Pantalla: " + actual.getClass().getSimpleName());
        for (String t : Anfitrion.textos(actual)) System.out.println("  " + t.replace("\n", "\n  "));
        for (StatusBarNotification n : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications())
            System.out.println("Aviso: " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        Dialog d = Anfitrion.dialogo();
        View raiz = d != null ? d.getWindow().getDecorView() : actual.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(raiz.getWidth(), 1), Math.max(raiz.getHeight(), 1), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(bmp));
        try (OutputStream out = new FileOutputStream("target/pantalla.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Captura: target/pantalla.png");
    }
}
