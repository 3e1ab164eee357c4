/*
 * Exercises the Callejero screen against the in-process server. abreCallejero reaches it from
 * Principal; helpers tick rows in its province and municipality expandable lists, fold it so the
 * choice is saved, type in the address field and pick a suggestion. The server's Estado holds each
 * vehicle's saved province and municipality codes and the log of navigation sends, read and set
 * under its monitor. The principal field keeps one logged-in Principal per test, so later calls
 * reopen the screen from it. Tests cover loading the saved choice, losing the server, search
 * within the choice, the ways to use an address, and leaving.
 */
package torsalin.emergencias.profesionales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import servidor.Estado;
import servidor.Servidor;

/** Street directory jobs (Callejero): filter, search, navigate and report. */
@RunWith(Corredor.class)
public class CallejeroTest {

    private Estado estado;
    /**
     * Null at the start of each test; set by the first abreCallejero.
     */
    private Activity principal;

    @Before
    public void antes() throws Exception {
        estado = Anfitrion.arrancaConServidor();
    }

    /** Principal (after the login the first time) → Callejero, waiting for the lists to load. */
    private Activity abreCallejero() throws Exception {
        // Logs in only on the first call; later calls reuse the same Principal.
        if (principal == null) principal = Anfitrion.iniciaSesion("conductor1", "clave12345");
        Anfitrion.espera(1100);
        principal.findViewById(R.id.llCallejero).performClick();
        Intent i = Anfitrion.siguiente(3000);
        // The tap on llCallejero must start exactly Callejero.
        assertEquals(Callejero.class.getName(), i.getComponent().getClassName());
        Activity c = Anfitrion.abre(i);
        // Two seconds let both lists load from the server.
        Anfitrion.espera(2000);
        return c;
    }

    /** The counter in a list's header ("Todas"/"Todos" or a count). */
    private static String cabecera(Activity c, int lista) {
        // The header's counter view has a fixed id that differs between the province and
        // municipality lists.
        int id = lista == R.id.expandable_list_i ? 291061 : 291062;
        return ((TextView) c.findViewById(lista).findViewById(id)).getText().toString();
    }

    /** Names of the ticked rows of a list. */
    private static List<String> marcados(List<Hijo> hijos) {
        List<String> r = new ArrayList<>();
        for (Hijo h : hijos) if (h.isSelected()) r.add(h.getNombre());
        return r;
    }

    /** Taps the visible row showing that text inside raiz. */
    private static void pulsa(View raiz, String texto) {
        View v = busca(raiz, texto);
        assertNotNull("No se ve " + texto, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Anfitrion.espera(300);
    }

    private static View busca(View v, String texto) {
        // Depth-first in child order: hidden subtrees are skipped whole, so text in a folded or
        // GONE part never matches, and the first visible match wins.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = busca(((ViewGroup) v).getChildAt(i), texto);
                if (r != null) return r;
            }
        return null;
    }

    /** Opens a list by tapping its header row. */
    private static ExpandableListView despliega(Activity c, int lista) {
        ExpandableListView l = c.findViewById(lista);
        // Position 0 is the list's header row; clicking it opens the group.
        l.performItemClick(l.getChildAt(0), 0, l.getItemIdAtPosition(0));
        Anfitrion.espera(300);
        return l;
    }

    /** Plegar, and the delayed fold with what it saves and loads. */
    private static void pliega(Activity c) {
        // A pause before the tap, then 2.5 s for the fold to save and reload.
        Anfitrion.espera(1100);
        c.findViewById(R.id.buttonPlegarC).performClick();
        Anfitrion.espera(2500);
    }

    /** Types text in the address field and waits for the server's suggestions. */
    private static AutoCompleteTextView escribe(Activity c, String texto) {
        AutoCompleteTextView a = c.findViewById(R.id.address);
        a.setText(texto);
        Anfitrion.espera(1500);
        return a;
    }

    /**
     * Picks the first suggestion. Robolectric's windows report themselves GONE, so the widget
     * leaves its drop-down closed: the host's part is to show it, as a phone's window would.
     */
    private static void elige(AutoCompleteTextView a) {
        a.showDropDown();
        Anfitrion.espera(300);
        // Row 0 is selected and completed as a tap would, then 1500 ms lets the screen act on the
        // chosen address.
        a.setListSelection(0);
        a.performCompletion();
        Anfitrion.espera(1500);
    }

    private List<String> envios() {
        List<String> r = new ArrayList<>();
        synchronized (estado) {
            // Each send becomes "vehicle destination", so tests compare plain strings.
            for (Estado.Registro e : estado.enviosCallejero) r.add(e.get("vehiculo") + " " + e.get("destino"));
        }
        return r;
    }

    @Test
    public void alAbrirCargaLaSeleccionGuardadaYSinRespuestaSeCierra() throws Exception {
        synchronized (estado) {
            // The saved choice is placed on the server before the screen opens.
            estado.vehiculos.get("12").callejeroProv = "45";
            estado.vehiculos.get("12").callejeroMun = "45165";
        }
        Activity c = abreCallejero();
        assertFalse(c.isFinishing());
        assertEquals("1", cabecera(c, R.id.expandable_list_i));
        assertEquals("1", cabecera(c, R.id.expandable_list_d));
        assertEquals(List.of("Toledo"), marcados(Callejero.arrayChildrenI));
        assertEquals(List.of("Talavera de la Reina"), marcados(Callejero.arrayChildrenD));
        // Only the saved province's municipalities are loaded: two rows.
        assertEquals(2, Callejero.arrayChildrenD.size());
        c.onBackPressed();

        // The server stops answering (its own guard thread stops it): the screen says so and closes.
        String guardia = "servidor-guardia-" + Servidor.arranca().puerto;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals(guardia)) {
                t.interrupt();
                t.join(5000);
            }
        try {
            c = abreCallejero();
            Anfitrion.espera(1000);
            assertEquals("ERROR al recibir datos.\nVuelva a intentarlo con más cobertura de datos",
                    ShadowToast.getTextOfLatestToast());
            assertTrue(c.isFinishing());
        } finally {
            // In finally, so the server runs again even when an assertion fails.
            Servidor.arranca();
        }
    }

    @Test
    public void laSeleccionDeProvinciaYMunicipiosSeGuardaYVuelve() throws Exception {
        Activity c = abreCallejero();
        assertEquals("Todas", cabecera(c, R.id.expandable_list_i));
        assertEquals("Todos", cabecera(c, R.id.expandable_list_d));

        ExpandableListView l = despliega(c, R.id.expandable_list_i);
        l.getChildAt(0).findViewById(R.id.parentImage).performClick();   // none
        Anfitrion.espera(300);
        pulsa(l, "Madrid");
        pliega(c);
        synchronized (estado) {
            assertEquals("28", estado.vehiculos.get("12").callejeroProv);
            assertEquals("0", estado.vehiculos.get("12").callejeroMun);
        }
        assertEquals("1", cabecera(c, R.id.expandable_list_i));
        assertEquals("Todos", cabecera(c, R.id.expandable_list_d));

        l = despliega(c, R.id.expandable_list_d);
        pulsa(l, "Madrid");                                                // untick one of two
        pliega(c);
        synchronized (estado) {
            assertEquals("28", estado.vehiculos.get("12").callejeroProv);
            // 28005 is the only municipality left ticked, Alcalá de Henares, as the reopened lists
            // confirm.
            assertEquals("28005", estado.vehiculos.get("12").callejeroMun);
        }
        assertEquals("1", cabecera(c, R.id.expandable_list_d));

        // Anterior leaves; reopening reads the saved choice back from the server.
        c.findViewById(R.id.buttonAnteriorC).performClick();
        c = abreCallejero();
        assertEquals("1", cabecera(c, R.id.expandable_list_i));
        assertEquals("1", cabecera(c, R.id.expandable_list_d));
        assertEquals(List.of("Madrid"), marcados(Callejero.arrayChildrenI));
        assertEquals(List.of("Alcalá de Henares"), marcados(Callejero.arrayChildrenD));
    }

    @Test
    public void buscaDireccionesDentroDeLaSeleccion() throws Exception {
        synchronized (estado) {
            estado.vehiculos.get("12").callejeroProv = "28";
            estado.vehiculos.get("12").callejeroMun = "28005";
        }
        Activity c = abreCallejero();
        // Three letters bring no suggestions and no toast, whereas the four-letter searches below
        // get answers.
        AutoCompleteTextView a = escribe(c, "May");
        assertEquals(0, a.getAdapter().getCount());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Lower case still matches the capitalised street.
        a = escribe(c, "mayo");
        assertEquals(1, a.getAdapter().getCount());
        assertEquals("Calle Mayor 5, Alcalá de Henares", a.getAdapter().getItem(0));

        // Upper case without the accent matches two addresses.
        a = escribe(c, "ALCALA");
        assertEquals(2, a.getAdapter().getCount());

        // Zocodover lies outside the chosen Madrid municipality: no results, and a toast says so.
        a = escribe(c, "zocodover");
        assertEquals(0, a.getAdapter().getCount());
        assertEquals("No se encontraron resultados", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unaDireccionSeNavegaConGoogleOSygicOSeVeEnElMapa() throws Exception {
        // No choice is preset here, so the search covers everything and finds Zocodover.
        Activity c = abreCallejero();
        elige(escribe(c, "zocodover"));
        assertEquals(View.VISIBLE, c.findViewById(R.id.buttonNavigationC).getVisibility());
        assertEquals(View.VISIBLE, c.findViewById(R.id.buttonVerC).getVisibility());
        // The third navigation button stays hidden while its app is not installed.
        assertEquals(View.GONE, c.findViewById(R.id.buttonSygicC).getVisibility());

        c.findViewById(R.id.buttonVerC).performClick();
        Intent i = Anfitrion.siguiente(1000);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("geo", i.getData().getScheme());
        // geo URI with 0,0 and a query of label@latitude,longitude.
        assertEquals("0,0?q=Plaza de Zocodover 1, Toledo@39.8584,-4.0226", i.getData().getSchemeSpecificPart());
        // Viewing on the map keeps the directory open.
        assertFalse(c.isFinishing());

        Anfitrion.espera(1100);
        c.findViewById(R.id.buttonNavigationC).performClick();
        // Navigation passes ll=latitude,longitude and finishes the screen.
        assertEquals("google.navigation:ll=39.8584,-4.0226", Anfitrion.siguiente(1000).getData().toString());
        assertTrue(c.isFinishing());
        Anfitrion.espera(1000);
        // The server logs vehicle 12 with a maps link for the same point.
        assertEquals(List.of("12 http://maps.google.es/maps?q=loc:39.8584,-4.0226,&hl=es"), envios());

        PackageInfo sygic = new PackageInfo();
        sygic.packageName = "com.sygic.aura";
        // Installing a package under that name in the shadow package manager makes the third
        // button show.
        shadowOf(c.getPackageManager()).installPackage(sygic);
        c = abreCallejero();
        elige(escribe(c, "zocodover"));
        c.findViewById(R.id.buttonSygicC).performClick();
        // This app's URI puts longitude before latitude: -4.0226, then 39.8584.
        assertEquals("com.sygic.aura://coordinate|-4.0226|39.8584|drive", Anfitrion.siguiente(1000).getData().toString());
        assertTrue(c.isFinishing());
        Anfitrion.espera(1000);
        // Its launch is logged as the second send.
        assertEquals("12 com.sygic.aura://coordinate|-4.0226|39.8584|drive", envios().get(1));
    }

    @Test
    public void anteriorYAtrasVuelvenAPrincipal() throws Exception {
        Activity c = abreCallejero();
        c.findViewById(R.id.buttonAnteriorC).performClick();
        assertTrue(c.isFinishing());
        c = abreCallejero();
        c.onBackPressed();
        assertTrue(c.isFinishing());
        // Neither way out starts another screen; Principal stays running.
        assertNull(Anfitrion.siguiente(500));
        assertFalse(principal.isFinishing());
    }
}
