/*
 * Drives push messages end to end against an in-process server. recibe fires the RECEIVE broadcast
 * with base64 extras, runs each GCMIntentService start by hand and returns the posted
 * notification; toca sends its tap and sigue opens every screen that follows. The AVISOS table
 * feeds compruebaAvisos, which checks text, channel, tap target and dismissal with the app closed
 * or open. A lifecycle callback registered in antes records each created screen in creadas, so
 * cierraTerminadas can destroy finished ones between steps. The other tests answer and confirm
 * availability requests and read the server's Estado under its monitor.
 */
package torsalin.emergencias.profesionales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import servidor.Estado;

/** Push messages: their notifications, taps and dismissals, availability answers and confirmations. */
@RunWith(Corredor.class)
public class AvisosPushTest {

    /**
     * A route message with no tipo marker, reused wherever a plain route push is needed.
     */
    private static final String RUTA = "Nueva ruta recibida. Plaza Mayor";
    /**
     * Every kind GCMIntentService handles: message, tipo, text shown with the app closed / open,
     * what a tap opens with the app closed / open ("ToActivity" = the broadcast to the screen in
     * front), the receiver of a dismissal and the channel.
     */
    private static final String[][] AVISOS = {
        {RUTA, " ", RUTA, RUTA, "Presentacion", "ToActivity", "CancelaRutaBR", Valores.NOTIFICATION_CHANNEL_RUTAS_SIRENA},
        {"R12", "Confirma apertura ruta", "Confirma apertura ruta R12", null, "ConfirmationActivity", null, null, Valores.NOTIFICATION_CHANNEL_OTROS},
        {"Confirma apertura SOS enviado", " ", "Confirmación apertura SOS enviado", null, "Confirmacion", null, null, Valores.NOTIFICATION_CHANNEL_OTROS},
        {"Nuevo_Track_:_track_1700000000_90.2", " ", "Nuevo_Track_:_track_1700000000_90.2", "Nuevo Track. Pulse para descargar", "DescargaTrack", null, null, Valores.NOTIFICATION_CHANNEL_OTROS},
        {"Alta_Conf_Incidencia_Ini_:_17", " ", "Confirmación de inicio de gestión de incidencia: 17", null, "Confirmacion", null, null, Valores.NOTIFICATION_CHANNEL_OTROS},
        {"Baja_Conf_Incidencia_Fin_:_17", " ", "Confirmación de finalización de incidencia: 17", null, "Confirmacion", null, null, Valores.NOTIFICATION_CHANNEL_OTROS},
        {"Fuego_Incidencia_:_17", "1_INCIDENCIA", "Nueva Incidencia recibida. 17", "Nueva Incidencia recibida. 17 Pulse para abrir.", "Presentacion", "ToActivity", "CancelaIncidenciaBR", Valores.NOTIFICATION_CHANNEL_INCDENCIAS_SONIDO},
        {"¿Disponible esta noche?", "DISPONIBILIDAD:42", "¿Disponible esta noche?", null, "RespondeDisponibilidad", null, "CancelaDisponibilidadBR", Valores.NOTIFICATION_CHANNEL_ALERTAS_SIRENA},
        {"Revise el material", "CONF_DISPONIBILIDAD:77", "Revise el material", null, "Confirmacion", null, "ConfirmacionBR", Valores.NOTIFICATION_CHANNEL_OTROS},
        {"AB12_:_P7_:_18:00", "FIRMA:1", "Clave de firma: AB12 para parte P7. Validez hasta 18:00", null, "ConfirmationActivity", null, null, Valores.NOTIFICATION_CHANNEL_OTROS},
        {"Simulacro", "3_NOTIFICACION", "Nueva noticia recibida. Simulacro", "Nueva noticia recibida. Simulacro Pulse para abrir.", "Presentacion", "ToActivity", "CancelaNoticiaBR", Valores.NOTIFICATION_CHANNEL_OTROS},
        {"Aviso de la central", " ", "Aviso de la central", null, "ConfirmationActivity", null, null, Valores.NOTIFICATION_CHANNEL_OTROS},
    };

    /**
     * Server state returned by the host at start; the tests read and change it only inside
     * synchronized (estado).
     */
    private Estado estado;
    private Application app;
    /**
     * Its shadow holds the posted notifications that recibe polls and inspects.
     */
    private NotificationManager nm;
    /**
     * Every screen created since antes, finished ones included, in creation order;
     * cierraTerminadas walks it.
     */
    private final List<Activity> creadas = new ArrayList<>();
    /**
     * Last Intent without an explicit component met by sigue, meaning one aimed at another app,
     * such as a navigation launch; kept so a test can inspect it.
     */
    private Intent otraApp;

    @Before
    public void antes() throws Exception {
        // Each test starts from a fresh host with the server running, and keeps the Estado its
        // requests change.
        estado = Anfitrion.arrancaConServidor();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered before any screen exists, so creadas misses none of the app's screens.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { creadas.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    /** A push reaches the phone: the RECEIVE broadcast, and the service it starts runs. */
    private Notification recibe(String mensaje, String tipo) {
        // Clearing first leaves only this push's notification in the posted list, so get(0) below
        // is it and an empty list means nothing was shown.
        nm.cancelAll();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", b64(mensaje));
        // A null tipo leaves the extra out entirely, which trasElAlta uses for a push with no
        // kind.
        if (tipo != null) push.putExtra("tipo", b64(tipo));
        app.sendBroadcast(push);
        Anfitrion.espera(100);
        // Robolectric only records startService calls, so this loop drains them and runs each
        // GCMIntentService start through create and startCommand; starts of other services are
        // dropped.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
            if (s.getComponent().getClassName().equals(GCMIntentService.class.getName()))
                Robolectric.buildService(GCMIntentService.class, s).create().startCommand(0, 1);
        // Polls up to 20 times at 100 ms, about two seconds, and stops as soon as one notification
        // is posted.
        for (int i = 0; i < 20 && shadowOf(nm).getAllNotifications().isEmpty(); i++) Anfitrion.espera(100);
        // Null after the wait is how tests detect a push the settings suppressed.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    private static String b64(String s) {
        // NO_WRAP keeps the encoded value on one line with no trailing newline.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** As Android does, finished screens are paused and destroyed (their receivers go with them). */
    private void cierraTerminadas() {
        Instrumentation ins = InstrumentationRegistry.getInstrumentation();
        // Iterates a copy, since the lifecycle calls below may create screens that the callback
        // then adds to creadas.
        for (Activity a : new ArrayList<>(creadas))
            if (a.isFinishing() && !a.isDestroyed()) {
                ins.callActivityOnPause(a);
                ins.callActivityOnStop(a);
                ins.callActivityOnDestroy(a);
            }
    }

    /** Opens each screen the app starts, and returns the last one (or null). */
    private Activity sigue() throws Exception {
        Activity a = null;
        // The first wait, 3000 ms, gives the tap time to start something; after each opened screen
        // 1500 ms is allowed for a follow-up start, and the loop ends at the first null.
        for (Intent i; (i = Anfitrion.siguiente(a == null ? 3000 : 1500)) != null; ) {
            // An Intent without a component targets another app, so it is recorded in otraApp
            // instead of opened.
            if (i.getComponent() == null) {
                otraApp = i;
                continue;
            }
            // Finished screens are destroyed before the next opens, so their receivers no longer
            // catch later broadcasts.
            cierraTerminadas();
            a = Anfitrion.abre(i);
        }
        // The last opened screen may itself have finished others while starting up, so one more
        // sweep runs.
        cierraTerminadas();
        return a;
    }

    private Activity toca(Notification n) throws Exception {
        // send fires the PendingIntent as the system does on a tap; the result is the last screen
        // that follows, or null when the tap only broadcasts.
        n.contentIntent.send();
        return sigue();
    }

    private Activity entra() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        // Without this sweep the login's finished screens would still hold receivers for the
        // ToActivity broadcasts.
        cierraTerminadas();
        // The login's screens are gone; Principal comes back to the front (screen off and on).
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(p);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(p);
        return p;
    }

    /** Checks each kind's notification, the target of its tap and what its dismissal does. */
    private void compruebaAvisos(boolean abierta) throws Exception {
        for (String[] k : AVISOS) {
            Notification n = recibe(k[0], k[1]);
            // The open-app text wins only when the row has one: the track row shows its raw
            // message closed and "Nuevo Track. Pulse para descargar" open.
            String texto = abierta && k[3] != null ? k[3] : k[2];
            assertEquals(texto, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(k[7], n.getChannelId());
            assertNotNull(nm.getNotificationChannel(k[7]));
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            // Same choice for the target: with the app open the route, incidence and news rows
            // switch from Presentacion to ToActivity.
            String destino = abierta && k[5] != null ? k[5] : k[4];
            if (destino.equals("ToActivity")) {
                // ToActivity means the tap is a broadcast to the screen in front, carrying the
                // shown text as msj instead of naming a screen.
                assertTrue(k[0], shadowOf(n.contentIntent).isBroadcast());
                assertEquals(texto, tap.getStringExtra("msj"));
            } else assertEquals(destino, tap.getComponent().getShortClassName().substring(1));
            // A row without a dismissal receiver must post no deleteIntent at all.
            if (k[6] == null) {
                assertNull(k[0], n.deleteIntent);
                continue;
            }
            assertEquals(k[6], shadowOf(n.deleteIntent).getSavedIntent().getComponent().getShortClassName().substring(1));
            // Sent as a swipe-away would be, then 100 ms for its receiver to act.
            n.deleteIntent.send();
            Anfitrion.espera(100);
            // Both availability kinds contain DISPONIBILIDAD, and dismissing them starts a screen:
            // Confirmacion for CONF_DISPONIBILIDAD:77, RespondeDisponibilidad for
            // DISPONIBILIDAD:42. Each carries the id after the colon, so splitting
            // DISPONIBILIDAD:42 gives 42, plus the message.
            if (k[1].contains("DISPONIBILIDAD")) {
                Intent otra = Anfitrion.siguiente(500);
                assertEquals(k[1].startsWith("CONF") ? "Confirmacion" : "RespondeDisponibilidad", otra.getComponent().getShortClassName().substring(1));
                assertEquals(k[1].split(":")[1], otra.getStringExtra("disponibilidad_id"));
                assertEquals(k[0], otra.getStringExtra("mensaje"));
            } else assertFalse(Valores.clickRuta || Valores.clickNoticia || Valores.clickIncidencia);
        }
    }

    @Test
    public void conLaAppCerradaCadaAvisoSeMuestraEnSuCanalYAbreSuPantalla() throws Exception {
        Activity p = entra();
        // Salir closes the app, so every kind is then checked in its closed form.
        p.findViewById(R.id.buttonSalir).performClick();
        cierraTerminadas();
        compruebaAvisos(false);

        // The track message with a blank tipo; its tap ends on DescargaTrack, whose download from
        // the server ends in an alert within 10 s.
        Notification n = recibe(AVISOS[3][0], " ");
        Activity d = toca(n);
        assertEquals(DescargaTrack.class, d.getClass());
        Anfitrion.esperaDialogo(10000);
        assertEquals("Descarga finalizada.", Anfitrion.mensajeAlerta());

        n = recibe("Fuego_Incidencia_:_17", "1_INCIDENCIA");
        // The flag is set on receipt, before any tap.
        assertTrue(Valores.clickIncidencia);
        // The tap targets Presentacion; sigue returns the last screen opened, IncidenciasTipos,
        // whose list comes from the server.
        Activity i = toca(n);
        assertEquals(IncidenciasTipos.class, i.getClass());
        Anfitrion.espera(2000);
        assertTrue(Anfitrion.textos(i).toString(), Anfitrion.textos(i).contains("Fuego en nave industrial"));
    }

    @Test
    public void conLaAppDelanteElToqueLlegaALaPantallaAbierta() throws Exception {
        Activity p = entra();
        compruebaAvisos(true);

        synchronized (estado) {
            // Before the tap the server holds one pending route for vehicle 12.
            assertEquals(1, estado.vehiculos.get("12").rutasPendientes.size());
        }
        // With the app in front the route tap only broadcasts, so no screen opens; the navigation
        // launch that follows has no component and lands in otraApp.
        assertNull(toca(recibe(RUTA, " ")));
        Anfitrion.espera(3000);
        // Three seconds let the open screen handle the route, mark it pressed and clear it on the
        // server.
        assertTrue(Valores.pulsadoRuta);
        assertEquals("google.navigation", otraApp.getData().getScheme());
        synchronized (estado) {
            assertTrue(estado.vehiculos.get("12").rutasPendientes.isEmpty());
        }

        // The news tap, with the app in front, still ends on Noticias, which loads the server's
        // news.
        Activity noticias = toca(recibe("Simulacro", "3_NOTIFICACION"));
        assertEquals(Noticias.class, noticias.getClass());
        Anfitrion.espera(2000);
        assertTrue(Anfitrion.textos(noticias).toString(), Anfitrion.textos(noticias).contains("Aviso 42"));

        // The app is running but not in front: the screen open is closed and the tap starts the app.
        ActivityManager.RunningAppProcessInfo fondo = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // A single process entry marked IMPORTANCE_BACKGROUND makes the app look running but not
        // in front through the ActivityManager shadow.
        fondo.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(fondo));
        Notification n = recibe(RUTA, " ");
        // Receiving in this state finishes the open Noticias screen, and the tap now targets
        // Presentacion instead of broadcasting.
        assertTrue(noticias.isFinishing());
        assertEquals(Presentacion.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void trasElAltaLaAppSigueDelanteYUnAvisoSinTipoSeMuestra() throws Exception {
        // Unlike entra, Principal gets no pause and resume here, so the state right after login is
        // what is checked.
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        // As on Android, the login's screens are destroyed after Principal has come to the front.
        cierraTerminadas();
        assertTrue(shadowOf(recibe(RUTA, " ").contentIntent).isBroadcast());
        // Without a tipo extra the notification text is the message itself.
        assertEquals("Aviso de la central", recibe("Aviso de la central", null).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The terms screen in front, with the screen turned off and on: a route's tap still takes it to Principal. */
    @Test
    public void lasCondicionesTrasApagarYEncenderLaPantallaAtiendenUnaRuta() throws Exception {
        entra();
        Valores.de_opciones = true;
        // The terms screen is launched directly over Principal.
        Activity c = Anfitrion.lanza(CondicionesActivity.class);
        // Pause then resume stand for the screen turning off and on.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(c);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(c);
        Activity p = toca(recibe(RUTA, " "));
        // The route tap finishes the terms screen, and sigue ends on Principal.
        assertTrue(c.isFinishing());
        assertEquals(Principal.class, p.getClass());
    }

    private static final String DISPONIBLE = "¿Disponible esta noche?";

    /**
     * Presses a button of the current dialog, waits up to ms for the next one and returns its
     * message; callers pass 8000 ms to cover a round trip to the server.
     */
    private String alertaTras(int boton, long ms) {
        Anfitrion.pulsaDialogo(boton);
        Anfitrion.esperaDialogo(ms);
        return Anfitrion.mensajeAlerta();
    }

    /**
     * Vehicle 12's answer to availability id; a missing id makes get return null and the
     * respuestas read throw NullPointerException.
     */
    private Estado.Disponibilidad.Contestacion contestacion(String id) {
        synchronized (estado) {
            return estado.disponibilidades.get(id).respuestas.get("12");
        }
    }

    @Test
    public void laDisponibilidadSeVeSeContestaYElServidorLaGuarda() throws Exception {
        entra();
        Activity d = toca(recibe(DISPONIBLE, "DISPONIBILIDAD:42"));
        assertEquals(RespondeDisponibilidad.class, d.getClass());
        Anfitrion.espera(1500);
        assertEquals(DISPONIBLE, ((TextView) d.findViewById(R.id.tvDDescripcionTxt)).getText().toString());
        // Opening the screen reports to the server: abierta becomes positive while respondida
        // stays 0.
        assertTrue(contestacion("42").abierta > 0);
        assertEquals(0, contestacion("42").respondida);

        // btnCA selects the level labelled button_Disp_60, shown at once in tvDMensaje; the server
        // stores it as nivel 1.
        d.findViewById(R.id.btnCA).performClick();
        assertEquals(d.getString(R.string.button_Disp_60), ((TextView) d.findViewById(R.id.tvDMensaje)).getText().toString());
        // Taps in these tests are spaced over a second apart.
        Anfitrion.espera(1100);
        d.findViewById(R.id.buttonDispEnviar).performClick();
        // The confirmation dialog opens with the chosen label.
        assertTrue(Anfitrion.mensajeAlerta().startsWith("¿Desea enviar disponibilidad: " + d.getString(R.string.button_Disp_60)));
        assertEquals("Respuesta recibida en servidor.\nGracias.", alertaTras(AlertDialog.BUTTON_POSITIVE, 8000));
        assertEquals("1", contestacion("42").nivel);
        assertTrue(contestacion("42").respondida > 0);
        // Closing the thanks dialog finishes the screen.
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.isFinishing());
    }

    @Test
    public void sinContestarCancelarPreguntaUnFalloDejaReintentarYContestadaNoSeReenvia() throws Exception {
        entra();
        Notification n = recibe(DISPONIBLE, "DISPONIBILIDAD:42");
        Activity d = toca(n);
        Anfitrion.espera(1500);
        d.findViewById(R.id.buttonDispCancelar).performClick();
        // Cancelar before any answer asks first; BUTTON_NEGATIVE keeps the screen open.
        assertEquals(d.getString(R.string.button_Disp_no_recuperar), Anfitrion.mensajeAlerta());
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(d.isFinishing());

        // The server does not answer Recibido (a vehicle it does not know): the screen stays for a retry.
        Estado.Vehiculo v;
        synchronized (estado) {
            // The removed entry is kept in v so the same vehicle, with its answers, goes back
            // afterwards.
            v = estado.vehiculos.remove("12");
        }
        Anfitrion.espera(1100);
        d.findViewById(R.id.btnCR).performClick();
        Anfitrion.espera(1100);
        d.findViewById(R.id.buttonDispEnviar).performClick();
        assertEquals("No ha sido posible el envío.\nVuelva a intentarlo con más cobertura de datos.", alertaTras(AlertDialog.BUTTON_POSITIVE, 8000));
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        // After the failure alert the screen stays, so the same choice can be sent again.
        assertFalse(d.isFinishing());
        synchronized (estado) {
            estado.vehiculos.put("12", v);
        }
        Anfitrion.espera(1100);
        // With vehicle 12 back, the same btnCR choice is sent again and stored as nivel 3.
        d.findViewById(R.id.buttonDispEnviar).performClick();
        assertEquals("Respuesta recibida en servidor.\nGracias.", alertaTras(AlertDialog.BUTTON_POSITIVE, 8000));
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        assertEquals("3", contestacion("42").nivel);
        // Kept to prove that a second opening does not report again.
        long abierta = contestacion("42").abierta;

        // Answered: opening it again reports nothing, Enviar stays off and Cancelar closes at once.
        d = toca(n);
        Anfitrion.espera(1500);
        assertEquals(abierta, contestacion("42").abierta);
        d.findViewById(R.id.btnCV).performClick();
        // Once answered, picking a level leaves Enviar disabled.
        assertFalse(d.findViewById(R.id.buttonDispEnviar).isEnabled());
        Anfitrion.espera(1100);
        d.findViewById(R.id.buttonDispCancelar).performClick();
        assertTrue(d.isFinishing());
    }

    @Test
    public void unMensajeAConfirmarEnviaSuLecturaYSalirCierra() throws Exception {
        entra();
        // Confirmacion shows the message and, without any tap, sends its reading to the server.
        Activity c = toca(recibe("Revise el material", "CONF_DISPONIBILIDAD:77"));
        assertEquals(Confirmacion.class, c.getClass());
        assertTrue(Anfitrion.textos(c).contains("Revise el material"));
        Anfitrion.esperaDialogo(8000);
        assertEquals("Confirmación recibida", Anfitrion.mensajeAlerta());
        // The server marks availability 77 confirmed for vehicle 12.
        assertTrue(contestacion("77").confirmada > 0);
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        c.findViewById(R.id.buttonSalirConfirmacion).performClick();
        assertTrue(c.isFinishing());
    }

    /** Turning the phone while "Enviando datos..." shows: the old screen shows nothing more, the new one confirms. */
    @Test
    public void unMensajeAConfirmarSeConfirmaAunqueLaPantallaGireAntesDeEnviar() throws Exception {
        entra();
        // Sent and opened without sigue, so the screen can be recreated while its send is still
        // under way.
        recibe("Revise el material", "CONF_DISPONIBILIDAD:77").contentIntent.send();
        Activity c = Anfitrion.abre(Anfitrion.siguiente(3000));
        // recreate stands for a rotation: c is destroyed and a new instance takes its place.
        Anfitrion.controlador(c).recreate();
        Anfitrion.esperaDialogo(8000);
        // Two more seconds give any late dialog on the old screen time to appear.
        Anfitrion.espera(2000);
        assertEquals("Confirmación recibida", Anfitrion.mensajeAlerta());
        assertTrue(contestacion("77").confirmada > 0);
        // Each shown dialog's context is unwrapped through ContextWrapper layers until it is c or
        // no wrapper is left; none tied to c may still be showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context k = d.getContext();
            while (k != c && k instanceof ContextWrapper) k = ((ContextWrapper) k).getBaseContext();
            assertFalse(k == c && d.isShowing());
        }
    }

    @Test
    public void sinIdNadaSeConfirmaYSinRecibidoSePideLlamar() throws Exception {
        entra();
        // This message carries no availability id.
        Activity c = toca(recibe("Confirma apertura SOS enviado", " "));
        assertTrue(Anfitrion.textos(c).contains("Confirmación apertura SOS enviado"));
        // No dialog within 2.5 s shows that nothing was sent.
        assertNull(Anfitrion.esperaDialogo(2500));
        synchronized (estado) {
            // Only the seeded availability 42 exists, so the id-less message created no record.
            assertTrue(estado.disponibilidades.keySet().equals(Collections.singleton("42")));
            // Without vehicle 12 the server will not answer the next confirmation.
            estado.vehiculos.remove("12");
        }
        toca(recibe("Revise el material", "CONF_DISPONIBILIDAD:77"));
        Anfitrion.esperaDialogo(8000);
        // When the confirmation is not acknowledged, the screen asks the user to phone the central
        // instead.
        assertEquals("Comunique por teléfono a su central la recepción de este mensaje", Anfitrion.mensajeAlerta());
    }

    /**
     * Ticks each option, then the save button, and allows 3 s for the save to finish.
     */
    private void guarda(Activity a, int boton, int... opciones) {
        for (int o : opciones) a.findViewById(o).performClick();
        a.findViewById(boton).performClick();
        Anfitrion.espera(3000);
    }

    @Test
    public void losAjustesDeAvisosSeCumplen() throws Exception {
        entra();
        // android.resource URI from the package name and the raw resource id, the form both the
        // notification and its channel must carry.
        Uri sirena = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.sirena);
        assertEquals(sirena, recibe(RUTA, " ").sound);
        assertEquals(sirena, nm.getNotificationChannel(Valores.NOTIFICATION_CHANNEL_RUTAS_SIRENA).getSound());
        recibe("Aviso de la central", " ");
        NotificationChannel otros = nm.getNotificationChannel(Valores.NOTIFICATION_CHANNEL_OTROS);
        // The other kinds' channel keeps the system default sound, with vibration and lights.
        assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, otros.getSound());
        assertTrue(otros.shouldVibrate() && otros.shouldShowLights());

        // Turning off sound, siren and availability siren moves each kind to its quiet channel.
        guarda(Anfitrion.lanza(ANotificaciones.class), R.id.buttonANGuardar, R.id.rdbNo_sonido, R.id.rdbNo_sirena, R.id.rdbNo_sirena_disp);
        Notification n = recibe(RUTA, " ");
        assertEquals(Valores.NOTIFICATION_CHANNEL_RUTAS_NO_SIRENA, n.getChannelId());
        // No explicit sound and no DEFAULT_SOUND bit, so no sound plays either way.
        assertTrue(n.sound == null && (n.defaults & Notification.DEFAULT_SOUND) == 0);
        assertNull(nm.getNotificationChannel(n.getChannelId()).getSound());
        assertEquals(Valores.NOTIFICATION_CHANNEL_ALERTAS_NO_SIRENA, recibe(DISPONIBLE, "DISPONIBILIDAD:42").getChannelId());
        assertEquals(Valores.NOTIFICATION_CHANNEL_INCIDENCIAS_NO_SONIDO, recibe("Fuego_Incidencia_:_17", "1_INCIDENCIA").getChannelId());

        // Refusing incidences is saved on the server, and incidence pushes then post nothing.
        guarda(Anfitrion.lanza(ANotificaciones.class), R.id.buttonANGuardar, R.id.rdbNo_incidencias);
        synchronized (estado) {
            assertFalse(estado.vehiculos.get("12").recibirIncidencias);
        }
        assertNull(recibe("Fuego_Incidencia_:_17", "1_INCIDENCIA"));
        guarda(Anfitrion.lanza(ANoticias.class), R.id.buttonGuardarAN, R.id.rdbNo_an);
        assertNull(recibe("Simulacro", "3_NOTIFICACION"));
        // Turning off news suppresses news only; routes still show.
        assertNotNull(recibe(RUTA, " "));
    }
}
