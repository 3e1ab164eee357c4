package torsalin.emergencias.profesionales;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: creates the manifest's content providers, launches the
 * app's activities as Android would, lets the main looper and the app's threads run, and reads
 * what the screen shows.
 */
public final class Anfitrion {

    private Anfitrion() {
    }

    /** The app's static fields as they stood before the first test: a new process has them so. */
    private static Map<Field, Object> inicial;

    private static final String APP = "torsalin.emergencias.profesionales.";

    /**
     * Does what Android does before the first activity: a new process (none of the last test's
     * threads, timers and main looper tasks; the app's static fields as a fresh start has them)
     * and the manifest's content providers.
     */
    public static void arranca() throws Exception {
        if (inicial == null) {
            inicial = new HashMap<>();
            File dir = new File("target/classes/torsalin/emergencias/profesionales");
            for (String f : dir.list()) {
                if (!f.endsWith(".class") || f.startsWith("R$") || f.equals("R.class")) continue;
                Class<?> c = Class.forName(APP + f.replace(".class", ""));
                for (Field campo : c.getDeclaredFields()) {
                    int m = campo.getModifiers();
                    if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                    campo.setAccessible(true);
                    inicial.put(campo, copia(campo.get(null)));
                }
            }
        } else {
            terminaHilos();
            for (Map.Entry<Field, Object> e : inicial.entrySet()) e.getKey().set(null, copia(e.getValue()));
        }
        // FileProvider's roots too: each test has its own storage folders.
        ((Map<?, ?>) campo(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
        // A phone has been on for a while: the app's double-tap guards compare with the uptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "torsalin.emergencias.profesionales.firebaseinitprovider");
    }

    /**
     * Ends what the app left running in the test before, as the end of its process would, and
     * waits for each to end: the threads that run its code (Principal's route loop, a request's
     * callback, an AsyncTask), its IntentService workers and its timers. Then drops what they
     * posted to the main looper. Idle threads of the libraries' pools run none of its code.
     */
    private static void terminaHilos() throws Exception {
        Valores.bucle_web = false; // the route loop ends at its next check
        for (long t = 0; ; t += 100) {
            List<Thread> vivos = new ArrayList<>();
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                Thread h = e.getKey();
                if (h == Thread.currentThread()) continue;
                if (h instanceof HandlerThread && h.getName().startsWith("IntentService[")) ((HandlerThread) h).quit();
                else if (h.getClass().getName().equals("java.util.TimerThread")) {
                    if (!cancelaTimer(h)) continue;
                } else if (Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(APP)
                        || f.getClassName().endsWith("RealCall$AsyncCall"))) h.interrupt();
                else continue;
                vivos.add(h);
            }
            if (vivos.isEmpty()) break;
            if (t > 30000) throw new IllegalStateException("El hilo " + vivos.get(0).getName() + " de la prueba anterior no termina");
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper().getQueue()).reset();
    }

    /** Timer.cancel() for a timer thread with tasks of the app, whose Timer is out of reach; false if it has none. */
    private static boolean cancelaTimer(Thread h) throws Exception {
        Object cola = campo(h.getClass(), "queue").get(h);
        synchronized (cola) {
            if (Arrays.stream((Object[]) campo(cola.getClass(), "queue").get(cola)).noneMatch(x -> x != null && x.getClass().getName().startsWith(APP))) return false;
            campo(h.getClass(), "newTasksMayBeScheduled").setBoolean(h, false);
            java.lang.reflect.Method vacia = cola.getClass().getDeclaredMethod("clear");
            vacia.setAccessible(true);
            vacia.invoke(cola);
            cola.notify();
        }
        return true;
    }

    /** A field of the class, private ones too, ready to read and write. */
    private static Field campo(Class<?> c, String nombre) throws NoSuchFieldException {
        Field f = c.getDeclaredField(nombre);
        f.setAccessible(true);
        return f;
    }

    private static final Map<Activity, ActivityController<?>> controladores = new java.util.WeakHashMap<>();

    /** The lifecycle controller of an activity launched here (null for others). */
    public static ActivityController<?> controlador(Activity a) {
        return controladores.get(a);
    }

    /** The replacement server with its seed state, then arranca(): each test starts from the same state. */
    public static servidor.Estado arrancaConServidor() throws Exception {
        servidor.Servidor.reinicia();
        arranca();
        return servidor.Servidor.arranca().estado;
    }

    private static Object copia(Object v) {
        return v instanceof ArrayList ? new ArrayList<>((ArrayList<?>) v) : v;
    }

    public static <T extends Activity> T lanza(Class<T> clase) {
        return lanza(clase, new Intent(RuntimeEnvironment.getApplication(), clase));
    }

    public static <T extends Activity> T lanza(Class<T> clase, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(clase, intent).setup();
        controladores.put(c.get(), c);
        espera(200);
        return c.get();
    }

    /** Lets the app run for ms: main looper tasks and timers, and its background threads. */
    public static void espera(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ms until the app starts another activity, and returns its intent (or null). */
    public static Intent siguiente(long ms) {
        Application app = RuntimeEnvironment.getApplication();
        for (long t = 0; t <= ms; t += 100) {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null) return i;
            espera(100);
        }
        return null;
    }

    /** Starts the activity an intent of the app names, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity abre(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return lanza(clase, intent);
    }

    /** Taps the button of the alert dialog on top (AlertDialog.BUTTON_POSITIVE ...). */
    public static void pulsaDialogo(int boton) {
        alerta().getButton(boton).performClick();
        espera(200);
    }

    /**
     * A user's first start up to the main menu: the launcher, OK to "Usuario no logueado", Acepto
     * the terms, the user's name and password, Siguiente, OK to the welcome; then the app starts
     * again and opens Principal.
     */
    public static Activity iniciaSesion(String usuario, String clave) throws Exception {
        Activity a = abre(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("torsalin.emergencias.profesionales"));
        esperaDialogo(10000);
        pulsaDialogo(android.app.AlertDialog.BUTTON_POSITIVE);
        a = abre(siguiente(5000));
        a.findViewById(R.id.buttonAcepto).performClick();
        a = abre(siguiente(5000));
        ((android.widget.EditText) a.findViewById(R.id.username)).setText(usuario);
        ((android.widget.EditText) a.findViewById(R.id.password)).setText(clave);
        a.findViewById(R.id.siguiente).performClick();
        esperaDialogo(10000);
        pulsaDialogo(android.app.AlertDialog.BUTTON_POSITIVE);
        a = abre(siguiente(5000));
        return abre(siguiente(15000));
    }

    /** Waits up to ms for an alert dialog to show, and returns it (or null). */
    public static android.app.AlertDialog esperaDialogo(long ms) {
        for (long t = 0; t <= ms && alerta() == null; t += 100) espera(100);
        return alerta();
    }

    /** The alert dialog with a message showing, if any (not a progress dialog). */
    public static android.app.AlertDialog alerta() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && shadowOf(d).getMessage() != null
                && shadowOf(d).getMessage().length() > 0 ? d : null;
    }

    /** The message of the alert dialog showing ("" when none). */
    public static String mensajeAlerta() {
        android.app.AlertDialog d = alerta();
        return d == null ? "" : shadowOf(d).getMessage().toString();
    }

    /** The dialog on top, if one is showing. */
    public static Dialog dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts a person sees: the activity's visible views and the dialog on top. */
    public static List<String> textos(Activity a) {
        List<String> t = new ArrayList<>();
        recoge(a.getWindow().getDecorView(), t);
        Dialog d = dialogo();
        if (d != null) recoge(d.getWindow().getDecorView(), t);
        return t;
    }

    private static void recoge(View v, List<String> t) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) t.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) recoge(g.getChildAt(i), t);
        }
    }
}
