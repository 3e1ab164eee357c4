/*
 * Exercises the news screens against the server state from Anfitrion.arrancaConServidor: section
 * lists, opening a section, paging back to older items, attachments, push-driven opening and the
 * receive-news option. Helpers chain as a user would. noticias taps the Principal entry and waits
 * for the section rows, abreSeccion taps a row and waits for its items, and the tests then check
 * views and Estado. The waits require both a row count and no showing dialog, so assertions run
 * after the progress dialog closes. Estado is read or changed only while its monitor is held.
 */
package torsalin.emergencias.profesionales;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import servidor.Estado;

/** News jobs against the replacement server: sections, items, older pages, attachments, opt-in. */
@RunWith(Corredor.class)
public class NoticiasTest {

    /**
     * Stored attachment name. The item shows it without "_51_2", and the server keeps its bytes
     * under "adj_notif/" plus this name.
     */
    private static final String PDF = "plan_de_simulacro_51_2.pdf";
    private Estado estado;

    @Before
    public void antes() throws Exception {
        estado = Anfitrion.arrancaConServidor();
    }

    /** Principal → Noticias, as a user taps it; returns once the section rows are drawn. */
    private static Activity noticias(Activity principal, int secciones) throws Exception {
        principal.findViewById(R.id.llNoticias).performClick();
        Activity n = Anfitrion.abre(Anfitrion.siguiente(3000));
        // The progress text must be on screen before the rows arrive.
        assertTrue(Anfitrion.textos(n).contains("Solicitando secciones al servidor..."));
        TableLayout tl = n.findViewById(R.id.tabla_noticias_tipo);
        // A matching row count alone is not enough. The wait also needs the dialog gone, with 8000
        // as its limit.
        assertTrue(hasta(8000, () -> tl.getChildCount() == secciones && Anfitrion.dialogo() == null));
        return n;
    }

    /** Taps a section's name and waits for its items. */
    private static TableLayout abreSeccion(Activity n, int fila, int noticias) {
        View s = ((TableLayout) n.findViewById(R.id.tabla_noticias_tipo)).getChildAt(fila);
        s.findViewById(R.id.txt1).performClick();
        // The pause lets the request start, so its progress text can be checked.
        Anfitrion.espera(1500);
        assertTrue(Anfitrion.textos(n).contains("Solicitando noticias al servidor..."));
        TableLayout tlN = s.findViewById(R.id.tabla_noticias);
        assertTrue(hasta(8000, () -> tlN.getChildCount() == noticias && Anfitrion.dialogo() == null));
        return tlN;
    }

    /**
     * Waits 100 at a time while the condition is false, up to ms in total, then returns the
     * condition checked once more; with 8000 that is at most 80 waits. Unlike LocalizadorTest's
     * helper it takes no lock and leaves the assert to the caller.
     */
    private static boolean hasta(long ms, BooleanSupplier c) {
        for (long t = 0; t < ms && !c.getAsBoolean(); t += 100) Anfitrion.espera(100);
        return c.getAsBoolean();
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Starts Principal again. */
    private static Activity principalOtraVez(Activity a) throws Exception {
        // Opens the next started intent and requires it to be Principal.
        Activity p = Anfitrion.abre(Anfitrion.siguiente(1000));
        assertEquals(Principal.class, p.getClass());
        return p;
    }

    /**
     * An intent with no component is implicit, meaning it is handed to another app such as a
     * viewer or chooser. This asserts that one was started within the given limit.
     */
    private static Intent otraApp(long ms) {
        Intent i = Anfitrion.siguiente(ms);
        assertTrue(i != null && i.getComponent() == null);
        return i;
    }

    @Test
    public void principalMuestraLasSeccionesConSusNovedadesONinguna() throws Exception {
        // conductor1 sees two sections, each with its unread count.
        Activity n = noticias(Anfitrion.iniciaSesion("conductor1", "clave12345"), 2);
        TableLayout tl = n.findViewById(R.id.tabla_noticias_tipo);
        assertEquals("Avisos", texto(tl.getChildAt(0), R.id.txt1));
        assertEquals("12", texto(tl.getChildAt(0), R.id.txtCantidad));
        assertEquals("Formación", texto(tl.getChildAt(1), R.id.txt1));
        assertEquals("1", texto(tl.getChildAt(1), R.id.txtCantidad));

        synchronized (estado) {
            // With the server's sections emptied, going back and returning gives no rows and the
            // "No hay Noticias" toast.
            estado.secciones.clear();
        }
        n.findViewById(R.id.buttonAnteriorN).performClick();
        n = noticias(principalOtraVez(n), 0);
        assertEquals("No hay Noticias", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unaSeccionMuestraSusNoticiasYSeCierraAlPulsarOtraVez() throws Exception {
        Activity n = noticias(Anfitrion.iniciaSesion("conductor1", "clave12345"), 2);
        // Section 0 opens with 10 items: "Aviso 42" in row 0 and the drill notice in row 9, with
        // its text, link label, author, attachment name and image row.
        TableLayout tlN = abreSeccion(n, 0, 10);
        assertEquals("Aviso 42", texto(tlN.getChildAt(0), R.id.txt000));
        View item = tlN.getChildAt(9);
        assertEquals("Simulacro 12/05", texto(item, R.id.txt000));
        assertEquals("Simulacro general\nSábado a las 10:00.", texto(item, R.id.txt001).trim());
        assertEquals("Más información", texto(item, R.id.txt002));
        assertEquals("Jefatura", texto(item, R.id.txt003));
        assertEquals(PDF.replace("_51_2", ""), texto(item, R.id.txt0020));
        assertEquals(View.VISIBLE, item.findViewById(R.id.imagelayout001).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.wm001).getVisibility());
        // Opening the section makes the server record 51 in vehicle 12's noticiasVistas entry 3.
        synchronized (estado) {
            assertEquals(51, (int) estado.vehiculos.get("12").noticiasVistas.get(3));
        }

        // Tapping the same name again closes the section. Its items are removed, the count is
        // blanked and txtPulsado reads "0".
        View fila = ((TableLayout) n.findViewById(R.id.tabla_noticias_tipo)).getChildAt(0);
        fila.findViewById(R.id.txt1).performClick();
        Anfitrion.espera(1500);
        assertEquals(0, tlN.getChildCount());
        assertEquals("", texto(fila, R.id.txtCantidad));
        assertEquals("0", texto(fila, R.id.txtPulsado));
    }

    @Test
    public void unPushDeNoticiaAbreSuSeccion() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        // A push shaped as the receiver expects, with base64 extras. The receiver only asks for
        // GCMIntentService, so the test builds it with the recorded intent.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", b64("Curso nuevo")).putExtra("tipo", b64("5_NOTIFICACION"));
        p.sendBroadcast(push);
        Anfitrion.espera(200);
        Robolectric.buildService(GCMIntentService.class, shadowOf(p.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) p.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(hasta(5000, () -> !shadowOf(nm).getAllNotifications().isEmpty()));
        Notification aviso = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(aviso.extras.getString(Notification.EXTRA_TEXT).startsWith("Nueva noticia recibida. Curso nuevo"));

        // Tapping the notification opens the news screen, and the Formación section (row 1)
        // expands by itself to its single item.
        aviso.contentIntent.send();
        Anfitrion.espera(200);
        Activity n = Anfitrion.abre(Anfitrion.siguiente(3000));
        TableLayout tl = n.findViewById(R.id.tabla_noticias_tipo);
        assertTrue(hasta(8000, () -> tl.getChildCount() == 2));
        View formacion = tl.getChildAt(1);
        TableLayout tlN = formacion.findViewById(R.id.tabla_noticias);
        assertTrue(hasta(10000, () -> tlN.getChildCount() == 1));
        assertEquals("Curso", texto(tlN.getChildAt(0), R.id.txt000));
        assertEquals("programa_del_curso.pdf", texto(tlN.getChildAt(0), R.id.txt0010));
    }

    @Test
    public void leerAnterioresTraeLasAnterioresHastaQueNoQuedan() throws Exception {
        Activity n = noticias(Anfitrion.iniciaSesion("conductor1", "clave12345"), 2);
        TableLayout tlN = abreSeccion(n, 0, 10);
        // The "read older" button sits in the items table's parent, not in a row.
        Button leer = ((View) tlN.getParent()).findViewById(R.id.buttonLeeMenos);
        assertEquals(View.VISIBLE, leer.getVisibility());

        // The first tap adds two older items above the rest, giving 12 rows with Aviso 40, 41 and
        // 42 at the top.
        leer.performClick();
        assertTrue(hasta(8000, () -> tlN.getChildCount() == 12 && Anfitrion.dialogo() == null));
        assertEquals("Aviso 40", texto(tlN.getChildAt(0), R.id.txt000));
        assertEquals("Aviso 41", texto(tlN.getChildAt(1), R.id.txt000));
        assertEquals("Aviso 42", texto(tlN.getChildAt(2), R.id.txt000));

        // The second tap finds nothing older. The toast appears, the rows stay at 12, and the
        // button becomes unclickable and gray.
        leer.performClick();
        assertTrue(hasta(8000, () -> "No hay noticias anteriores".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(12, tlN.getChildCount());
        assertFalse(leer.isClickable());
        assertEquals(n.getResources().getColor(R.color.gris_medio), leer.getCurrentTextColor());
    }

    @Test
    public void unAdjuntoSeDescargaYSeAbreYDespuesSeVeOSeComparte() throws Exception {
        Activity n = noticias(Anfitrion.iniciaSesion("conductor1", "clave12345"), 2);
        View item = abreSeccion(n, 0, 10).getChildAt(9);
        TextView adjunto = item.findViewById(R.id.txt0020);
        // The attachment name is blue before the download and black after it.
        assertEquals(Color.BLUE, adjunto.getCurrentTextColor());
        // The first tap downloads the file and hands it to a viewer through the FileProvider URI,
        // as application/pdf with read permission granted.
        adjunto.performClick();
        Intent ver = otraApp(5000);
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        Uri uri = ver.getData();
        assertEquals("content://torsalin.emergencias.profesionales.fileprovider/app_files/Download/SOS/" + PDF, uri.toString());
        assertEquals("application/pdf", ver.getType());
        assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The saved file must match the server's bytes exactly.
        synchronized (estado) {
            assertArrayEquals(estado.ficheros.get("adj_notif/" + PDF),
                    Files.readAllBytes(new File(Valores.PATH_LOCAL + "/Download/SOS/" + PDF).toPath()));
        }
        assertEquals(Color.BLACK, adjunto.getCurrentTextColor());

        // Later taps ask what to do. Item 0 views the same URI again, and item 1 sends an intent
        // whose EXTRA_INTENT is an ACTION_SEND carrying that URI as EXTRA_STREAM.
        adjunto.performClick();
        AlertDialog que = (AlertDialog) Anfitrion.dialogo();
        assertEquals("¿Qué desea hacer?", shadowOf(que).getTitle().toString());
        shadowOf(que).clickOnItem(0);
        assertEquals(uri, otraApp(1000).getData());
        adjunto.performClick();
        shadowOf((AlertDialog) Anfitrion.dialogo()).clickOnItem(1);
        Intent compartir = otraApp(1000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, compartir.getAction());
        assertEquals(uri, compartir.getParcelableExtra(Intent.EXTRA_STREAM));

        ((ViewGroup) item.findViewById(R.id.imagelayout001)).getChildAt(0).performClick();
        // The image thumbnail opens simulacro_51_1.jpg as image/jpeg, and wm001 is hidden
        // afterward.
        ver = otraApp(5000);
        assertTrue(ver.getData().toString().endsWith("/Download/SOS/simulacro_51_1.jpg"));
        assertEquals("image/jpeg", ver.getType());
        assertEquals(View.GONE, item.findViewById(R.id.wm001).getVisibility());
    }

    @Test
    public void unaDescargaSeCancelaYUnFicheroQueElServidorNoTieneNoSeDescarga() throws Exception {
        Activity n = noticias(Anfitrion.iniciaSesion("conductor1", "clave12345"), 2);
        View item = abreSeccion(n, 0, 10).getChildAt(9);
        Dialog espere;
        synchronized (estado) {                      // the server answers once the user has cancelled
            // The click, the pause and the cancel on tView4 all happen while the monitor is held.
            // Any server work that needs the same monitor waits until the user has cancelled.
            item.findViewById(R.id.txt0020).performClick();
            Anfitrion.espera(200);
            espere = Anfitrion.dialogo();
            assertEquals("Espere", shadowOf((AlertDialog) espere).getTitle().toString());
            assertTrue(shadowOf(espere).isCancelable());
            espere.findViewById(R.id.tView4).performClick();
        }
        // After cancelling, the dialog is closed, no viewer was started and no file is left on
        // disk.
        Anfitrion.espera(1500);
        assertFalse(espere.isShowing());
        assertNull(Anfitrion.siguiente(200));
        assertFalse(new File(Valores.PATH_LOCAL + "/Download/SOS/" + PDF).exists());

        // Clearing every news item's media leaves the server without the image, so that download
        // fails with an alert and starts nothing.
        synchronized (estado) {
            for (Estado.Noticia x : estado.noticias) x.medios.clear();
        }
        ((ViewGroup) item.findViewById(R.id.imagelayout001)).getChildAt(0).performClick();
        Anfitrion.esperaDialogo(5000);
        assertEquals("No ha sido posible descargar.", Anfitrion.mensajeAlerta());
        assertNull(Anfitrion.siguiente(200));
    }

    @Test
    public void unVehiculoQueElServidorYaNoPermiteSaleDeLaSesion() throws Exception {
        Activity n = noticias(Anfitrion.iniciaSesion("conductor1", "clave12345"), 2);
        // Deactivating vehicle 12 makes the next section request come back with a permission
        // refusal. The app signs out in memory and in its prefs, and confirming opens
        // Presentacion.
        synchronized (estado) {
            estado.vehiculos.get("12").activo = false;
        }
        ((TableLayout) n.findViewById(R.id.tabla_noticias_tipo)).getChildAt(0).findViewById(R.id.txt1).performClick();
        Anfitrion.esperaDialogo(8000);
        assertEquals("No tiene permiso de acceso", Anfitrion.mensajeAlerta());
        assertFalse(Valores.logueado);
        assertFalse(n.getSharedPreferences("settingsCond.dat", 0).getBoolean("logueado", true));
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Presentacion.class.getName(), Anfitrion.siguiente(1000).getComponent().getClassName());
    }

    /** Principal → Opciones → Ajustes → Noticias (ANoticias). */
    private static Activity opcionNoticias(Activity principal) throws Exception {
        principal.findViewById(R.id.buttonOpciones).performClick();
        Activity ajustes = Anfitrion.abre(Anfitrion.siguiente(1000));
        ajustes.findViewById(R.id.tvANoticias).performClick();
        return Anfitrion.abre(Anfitrion.siguiente(1000));
    }

    @Test
    public void laOpcionDeNoticiasSeGuardaEnElServidorOSeAvisaSiNoSePuede() throws Exception {
        // Choosing No and saving returns to Ajustes. The server then has vehicle 12 not receiving
        // news and the first option row's valor "0", and the pref is stored as false.
        Activity an = opcionNoticias(Anfitrion.iniciaSesion("conductor1", "clave12345"));
        RadioButton no = an.findViewById(R.id.rdbNo_an);
        assertTrue(((RadioButton) an.findViewById(R.id.rdbSi_an)).isChecked());
        no.performClick();
        an.findViewById(R.id.buttonGuardarAN).performClick();
        Activity ajustes = Anfitrion.abre(Anfitrion.siguiente(5000));
        assertEquals(Ajustes.class, ajustes.getClass());
        synchronized (estado) {
            assertFalse(estado.vehiculos.get("12").recibirNoticias);
            assertEquals("0", estado.opciones.get(0).get("valor"));
            assertEquals("111011111", estado.botones(estado.vehiculos.get("12")));
        }
        assertFalse(an.getSharedPreferences("settingsCond.dat", 0).getBoolean("recibir_noticias", true));
        // Back on Principal, the news entry is hidden.
        ajustes.findViewById(R.id.buttonAnterior).performClick();
        Activity p = principalOtraVez(ajustes);
        assertEquals(View.GONE, p.findViewById(R.id.llNoticias).getVisibility());

        // With the vehicle deactivated, saving Yes fails. The alert shows, the pref stays false,
        // and confirming returns to Ajustes.
        synchronized (estado) {
            estado.vehiculos.get("12").activo = false;
        }
        Anfitrion.espera(1100);
        an = opcionNoticias(p);
        assertTrue(((RadioButton) an.findViewById(R.id.rdbNo_an)).isChecked());
        an.findViewById(R.id.rdbSi_an).performClick();
        an.findViewById(R.id.buttonGuardarAN).performClick();
        Anfitrion.esperaDialogo(5000);
        assertTrue(Anfitrion.mensajeAlerta().startsWith("No ha sido posible modificar esta opción."));
        assertFalse(an.getSharedPreferences("settingsCond.dat", 0).getBoolean("recibir_noticias", true));
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Ajustes.class.getName(), Anfitrion.siguiente(1000).getComponent().getClassName());
    }

    @Test
    public void unDispositivoOficialNoPuedeDejarDeRecibirNoticias() throws Exception {
        // conductor2 is official (vehicle 15). No is disabled, and saving returns to Ajustes
        // without sending any option change to the server.
        Activity an = opcionNoticias(Anfitrion.iniciaSesion("conductor2", "clave67890"));
        assertTrue(((RadioButton) an.findViewById(R.id.rdbSi_an)).isChecked());
        assertFalse(an.findViewById(R.id.rdbNo_an).isEnabled());
        an.findViewById(R.id.buttonGuardarAN).performClick();
        assertEquals(Ajustes.class.getName(), Anfitrion.siguiente(1000).getComponent().getClassName());
        synchronized (estado) {
            assertTrue(estado.vehiculos.get("15").recibirNoticias);
            assertTrue(estado.opciones.isEmpty());
        }
    }

    /**
     * Encodes UTF-8 bytes with Base64.DEFAULT, which adds a trailing newline, for the push extras.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }
}
