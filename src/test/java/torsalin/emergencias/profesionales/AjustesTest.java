/*
 * Drives the Ajustes menu and the screens it opens under Robolectric against the replacement
 * server, checking which activity each tap starts, what lands in settingsCond.dat and what reaches
 * the server's Estado. Each test starts in antes, which resets the server and the app's static
 * fields, and moves between screens with pulsa, which taps a view and launches the next started
 * intent as Android would. Reads of estado hold its lock.
 */
package torsalin.emergencias.profesionales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import servidor.Estado;

/** Settings: the Ajustes menu and the screens it opens. */
@RunWith(Corredor.class)
public class AjustesTest {

    /**
     * Server state for the current test, taken fresh in antes.
     */
    private Estado estado;

    @Before
    public void antes() throws Exception {
        // Runs before each test, so no test sees static fields or server data another test left.
        estado = Anfitrion.arrancaConServidor();
    }

    /** Taps a view and opens the activity the app starts. */
    private static Activity pulsa(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // Waits up to 10 s; null when the tap starts nothing, so a caller chaining getClass on the
        // result fails there.
        Intent i = Anfitrion.siguiente(10000);
        return i == null ? null : Anfitrion.abre(i);
    }

    private static SharedPreferences prefs() {
        // The same prefs file TracksMenu writes its running flag to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
    }

    /**
     * Registers a package with the shadow PackageManager so the app finds it installed.
     */
    private static void instala(String paquete) {
        PackageInfo p = new PackageInfo();
        p.packageName = paquete;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    @Test
    public void cadaEntradaDeAjustesAbreSuPantalla() throws Exception {
        // Logs in through the full first start, then opens the options from Principal.
        Activity a = pulsa(Anfitrion.iniciaSesion("conductor1", "clave12345"), R.id.buttonOpciones);
        assertEquals(Ajustes.class, a.getClass());
        // With no navigation app installed the navigator entry is hidden; instala makes it show in
        // the relaunches below.
        assertEquals(View.GONE, a.findViewById(R.id.tvNavegador).getVisibility());
        instala("com.sygic.aura");
        // The two arrays pair by index: the i-th entry must open the i-th screen, the last leading
        // back to Principal.
        int[] entradas = {R.id.tvNotificaciones, R.id.tvLocalizador, R.id.tvNavegador, R.id.tvANoticias, R.id.tvNuevoPunto,
                R.id.tvAyuda, R.id.tvAcercaDe, R.id.tvCondiciones, R.id.tvPrivacidad, R.id.tvFileExplorer, R.id.buttonAnterior};
        Class<?>[] pantallas = {ANotificaciones.class, ALocalizador.class, SeleccionNavegadorActivity.class, ANoticias.class,
                NuevoPunto.class, InfoActivity.class, AcercaDeActivity.class, CondicionesActivity.class, Privacidad.class,
                MainActivityFile.class, Principal.class};
        for (int i = 0; i < entradas.length; i++) {
            // A fresh Ajustes each round, since each tap finishes the one before.
            a = Anfitrion.lanza(Ajustes.class);
            assertEquals(View.VISIBLE, a.findViewById(entradas[i]).getVisibility());
            assertEquals(pantallas[i], pulsa(a, entradas[i]).getClass());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void lasNotificacionesSeGuardanYElCambioDeIncidenciasLlegaAlServidor() throws Exception {
        // Principal, then Ajustes, then ANotificaciones.
        Activity a = pulsa(pulsa(Anfitrion.iniciaSesion("conductor1", "clave12345"), R.id.buttonOpciones), R.id.tvNotificaciones);
        assertTrue(((RadioButton) a.findViewById(R.id.rdbSi_incidencias)).isChecked());
        // Turns off incidents, sound and siren; device siren, vibration and light keep their
        // values, checked below.
        for (int id : new int[] {R.id.rdbNo_incidencias, R.id.rdbNo_sonido, R.id.rdbNo_sirena}) a.findViewById(id).performClick();
        assertEquals(Ajustes.class, pulsa(a, R.id.buttonANGuardar).getClass());
        assertTrue(ShadowToast.showedToast("DATOS RECIBIDOS"));
        SharedPreferences p = prefs();
        // Each default passed to getBoolean is the opposite of the expected value, so a missing
        // key fails as well.
        assertFalse(p.getBoolean("recibir_incidencias", true));
        assertFalse(p.getBoolean("n_sonido", true));
        assertFalse(p.getBoolean("usar_sirena", true));
        assertTrue(p.getBoolean("usar_sirena_disp", false));
        assertTrue(p.getBoolean("n_vibracion", false) && p.getBoolean("n_luz", false));
        synchronized (estado) {
            // Vehicle 12 is the one the conductor1 login used; its flag changed and exactly one
            // options request was recorded.
            assertFalse(estado.vehiculos.get("12").recibirIncidencias);
            assertEquals(1, estado.opciones.size());
        }
    }

    @Test
    public void unRechazoDevuelveLaOpcionYSinCambioOEnUsoOficialNoSeEnvia() throws Exception {
        // Stored as if already logged in with incidents off, skipping the login screens.
        prefs().edit().putString("vehiculo_id", "12").putBoolean("recibir_incidencias", false).commit();
        Valores.vehiculo_id = "12";
        synchronized (estado) {
            // The inactive vehicle is what makes the change below come back rejected.
            estado.vehiculos.get("12").activo = false;
        }
        Activity a = Anfitrion.lanza(ANotificaciones.class);
        a.findViewById(R.id.rdbSi_incidencias).performClick();
        a.findViewById(R.id.buttonANGuardar).performClick();
        // The rejection shows as an alert; the stored option stays off and OK leads back to
        // Ajustes.
        Anfitrion.esperaDialogo(10000);
        assertTrue(Anfitrion.mensajeAlerta().startsWith("No ha sido posible modificar Recibir Incidencias."));
        assertFalse(prefs().getBoolean("recibir_incidencias", true));
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Ajustes.class.getName(), Anfitrion.siguiente(1000).getComponent().getClassName());

        // Only sound changes now: it is stored locally and Ajustes opens with no dialog.
        a = Anfitrion.lanza(ANotificaciones.class);
        a.findViewById(R.id.rdbNo_sonido).performClick();
        assertEquals(Ajustes.class, pulsa(a, R.id.buttonANGuardar).getClass());
        assertFalse(prefs().getBoolean("n_sonido", true));

        // With es_oficial at 1 the screen shows every option on and the sound choice locked, and
        // saving leaves n_sonido as it was.
        prefs().edit().putInt("es_oficial", 1).commit();
        a = Anfitrion.lanza(ANotificaciones.class);
        for (int id : new int[] {R.id.rdbSi_incidencias, R.id.rdbSi_sonido, R.id.rdbSi_sirena, R.id.rdbSi_sirena_disp})
            assertTrue(((RadioButton) a.findViewById(id)).isChecked());
        assertFalse(a.findViewById(R.id.rdbNo_sonido).isEnabled());
        assertEquals(Ajustes.class, pulsa(a, R.id.buttonANGuardar).getClass());
        assertFalse(prefs().getBoolean("n_sonido", true));
        // No options request was recorded: neither the rejected one, nor the sound-only save, nor
        // the save in official use.
        synchronized (estado) {
            assertEquals(0, estado.opciones.size());
        }
    }

    @Test
    public void elNavegadorElegidoSeGuardaYLoUsaLaRuta() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        // Installed before Ajustes opens so the navigator entry is offered.
        instala("com.sygic.aura");
        Activity n = pulsa(pulsa(p, R.id.buttonOpciones), R.id.tvNavegador);
        assertEquals(R.id.rdbPreguntar, ((RadioGroup) n.findViewById(R.id.rdgPreguntar)).getCheckedRadioButtonId());
        n.findViewById(R.id.rdbNavigation).performClick();
        Activity a = pulsa(n, R.id.buttonNGuardar);
        assertEquals(Ajustes.class, a.getClass());
        // The chosen navigator is stored as 1 under navegador, and a relaunch shows it selected.
        assertEquals(1, prefs().getInt("navegador", 0));
        assertEquals(R.id.rdbNavigation, ((RadioGroup) Anfitrion.lanza(SeleccionNavegadorActivity.class)
                .findViewById(R.id.rdgPreguntar)).getCheckedRadioButtonId());

        // Back to Principal through Ajustes' own back entry.
        p = pulsa(Anfitrion.lanza(Ajustes.class), R.id.buttonAnterior);
        synchronized (estado) {
            // Queues a route for vehicle 12 whose link carries the loc: coordinates the navigation
            // intent must contain.
            estado.encolaRuta(estado.vehiculos.get("12"), "Destino:Plaza+Mayor http://maps.google.es/maps?q=loc:40.4153,-3.7074&hl=es", "prueba");
        }
        p.findViewById(R.id.llRuta).performClick();
        Intent nav = null;
        // Polls up to 150 times 100 ms, about 15 s, draining every started intent each round and
        // keeping an ACTION_VIEW one.
        for (int t = 0; t < 150 && nav == null; t++) {
            Anfitrion.espera(100);
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (Intent.ACTION_VIEW.equals(i.getAction())) nav = i;
        }
        // With the stored choice, the coordinates 40.4153,-3.7074 from the link end up in the
        // navigation URI.
        assertEquals("google.navigation:ll=40.4153,-3.7074", nav.getDataString());
    }

    @Test
    public void ayudaAcercaDeCondicionesYPrivacidadVuelvenAAjustes() throws Exception {
        // A fixed version so the about screen reads "Versión 1.0".
        Valores.Vers = "1.0";
        Activity a = pulsa(Anfitrion.lanza(Ajustes.class), R.id.tvAyuda);
        assertTrue(Anfitrion.textos(a).size() > 2);
        assertEquals(Ajustes.class, pulsa(a, R.id.aceptar).getClass());

        a = pulsa(Anfitrion.lanza(Ajustes.class), R.id.tvAcercaDe);
        assertEquals("Versión 1.0", ((TextView) a.findViewById(R.id.textView2)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.textView4)).getText().toString().contains("@empresa.example"));
        assertEquals(Ajustes.class, pulsa(a, R.id.siguiente).getClass());

        a = pulsa(Anfitrion.lanza(Ajustes.class), R.id.tvCondiciones);
        assertEquals("https://www.empresa.example/condiciones_politica/condiciones_uso_app_pro.html",
                shadowOf((WebView) a.findViewById(R.id.webaceptacondiciones)).getLastLoadedUrl());
        // Opened from Ajustes, the terms screen hides the accept button and leaves only the back
        // button.
        assertEquals(View.GONE, a.findViewById(R.id.buttonAcepto).getVisibility());
        assertEquals(Ajustes.class, pulsa(a, R.id.buttonVolver).getClass());

        a = pulsa(Anfitrion.lanza(Ajustes.class), R.id.tvPrivacidad);
        assertEquals(Valores.RUTA_POLITICA, shadowOf((WebView) a.findViewById(R.id.webprivacidad)).getLastLoadedUrl());
        assertEquals(Ajustes.class, pulsa(a, R.id.buttonVolverP).getClass());
    }

    @Test
    public void elExploradorListaCarpetasYFicherosYAbreCadaUno() throws Exception {
        // Sets PATH_LOCAL; the tracks and photos folders made below are the two rows at the
        // explorer's root.
        Valores.obtieneRutaLocal(RuntimeEnvironment.getApplication());
        File tracks = new File(Valores.PATH_LOCAL + Valores.PATH_MIS_TRACKS);
        tracks.mkdirs();
        // 2048 zero bytes, which tamano shows as "2.0 KB".
        Files.write(new File(tracks, "ruta.gpx").toPath(), new byte[2048]);
        new File(Valores.PATH_LOCAL + Valores.PATH_MIS_FOTOS).mkdirs();
        Activity a = pulsa(Anfitrion.lanza(Ajustes.class), R.id.tvFileExplorer);
        RecyclerView lista = a.findViewById(R.id.listaArchivos);
        // Sorted by name: MisIncidencias comes before MisTracks.
        assertEquals(2, lista.getAdapter().getItemCount());
        FileViewHolder fila = (FileViewHolder) lista.findViewHolderForAdapterPosition(0);
        assertEquals("MisIncidencias", fila.tvName.getText().toString());
        // The empty photos folder shows a count of 0.
        assertEquals("0 elementos", fila.tvSize.getText().toString());
        fila = (FileViewHolder) lista.findViewHolderForAdapterPosition(1);
        assertEquals("MisTracks", fila.tvName.getText().toString());
        fila.container.performClick();
        Anfitrion.espera(200);
        // Tapping the folder row replaced the list with the one file inside it.
        assertEquals(1, lista.getAdapter().getItemCount());
        fila = (FileViewHolder) lista.findViewHolderForAdapterPosition(0);
        assertEquals("ruta.gpx", fila.tvName.getText().toString());
        assertEquals("2.0 KB", fila.tvSize.getText().toString());
        fila.container.performClick();
        // A file tap starts a view intent with a content URI from the app's FileProvider and the
        // read grant.
        Intent ver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("content", ver.getData().getScheme());
        assertEquals("torsalin.emergencias.profesionales.fileprovider", ver.getData().getAuthority());
        assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The first back returns from MisTracks to the root's two rows; the second, at the root,
        // opens Ajustes.
        a.onBackPressed();
        assertEquals(2, lista.getAdapter().getItemCount());
        a.onBackPressed();
        assertEquals(Ajustes.class.getName(), Anfitrion.siguiente(1000).getComponent().getClassName());
    }
}
