/*
 * Drives the app's start-up and account screens under Robolectric against the replacement server,
 * and checks both the screen each step reaches and what the server's Estado then holds. The
 * @Before step starts the app with the server and keeps the returned Estado. Tests read it, and
 * one test changes it, only inside synchronized (estado) blocks. Each step goes through Anfitrion:
 * a launch or a tap, then a wait for the next started activity or for the alert dialog, whose
 * message and target class are asserted. Login state is checked in two places: on the server (the
 * device's usuario) and in the static Valores fields.
 */
package torsalin.emergencias.profesionales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import servidor.Estado;

/** Start-up and account jobs against the replacement server. */
@RunWith(Corredor.class)
public class CuentaTest {

    /**
     * Server state returned by the start-up; every read or change of it below holds its monitor.
     */
    private Estado estado;

    @Before
    public void antes() throws Exception {
        estado = Anfitrion.arrancaConServidor();
    }

    /**
     * Resolves the package's launch intent, as a home-screen tap would, and opens that activity,
     * so each call replays the whole start-up path.
     */
    private Activity lanzador() throws Exception {
        return Anfitrion.abre(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("torsalin.emergencias.profesionales"));
    }

    @Test
    public void unDispositivoNuevoVaALasCondiciones() throws Exception {
        lanzador();
        // Allows up to 10 s for the server round trip; a device the server has no user for gets
        // the "Usuario no logueado" alert.
        AlertDialog d = Anfitrion.esperaDialogo(10000);
        assertTrue(Anfitrion.mensajeAlerta().startsWith("Usuario no logueado"));
        synchronized (estado) {
            // The start-up has registered the device under Valores.imei, but no user is linked to
            // it yet.
            assertTrue(estado.dispositivos.containsKey(Valores.imei));
            assertNull(estado.dispositivos.get(Valores.imei).usuario);
        }
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        // The positive button is expected to open the conditions screen within 3 s.
        assertEquals(CondicionesActivity.class.getName(), Anfitrion.siguiente(3000).getComponent().getClassName());
    }

    @Test
    public void lasCondicionesSeAceptanOSeRechazan() throws Exception {
        Activity c = Anfitrion.lanza(CondicionesActivity.class);
        c.findViewById(R.id.buttonAcepto).performClick();
        // Accepting the conditions opens the registration screen.
        assertEquals(AltaUsuario.class.getName(), Anfitrion.siguiente(1000).getComponent().getClassName());
        c = Anfitrion.lanza(CondicionesActivity.class);
        Anfitrion.espera(1000);
        c.findViewById(R.id.buttonNoAcepto).performClick();
        // Rejecting the conditions only finishes the screen; the null from siguiente shows that no
        // activity was started within 500 ms.
        assertTrue(c.isFinishing());
        assertNull(Anfitrion.siguiente(500));
    }

    @Test
    public void elAltaLigaElDispositivoYAbrePrincipal() throws Exception {
        // iniciaSesion returns the screen reached after login, which must be Principal.
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        assertEquals(Principal.class, p.getClass());
        synchronized (estado) {
            // The server now links the device to the account.
            assertEquals("conductor1", estado.dispositivos.get(Valores.imei).usuario);
        }
        assertTrue(Valores.logueado);
        // The vehicle id is compared trimmed, so padding around "12" does not fail the check.
        assertEquals("12", Valores.vehiculo_id.trim());
        // The receivers, groups and access flag come from the configuration loaded at login.
        assertFalse(Valores.datosreceptores.isEmpty());
        assertFalse(Valores.grupos.isEmpty());
        assertTrue(Valores.permiso_accesos);
    }

    @Test
    public void unaClaveErroneaORecortadaNoEntra() throws Exception {
        Activity a = Anfitrion.lanza(AltaUsuario.class);
        ((EditText) a.findViewById(R.id.username)).setText("conductor1");
        ((EditText) a.findViewById(R.id.password)).setText("abc");
        // "abc" has 3 characters, under the 10-character minimum, so the screen shows its inline
        // message and no dialog appears within 1 s.
        a.findViewById(R.id.siguiente).performClick();
        assertEquals("Contraseña mínimo 10 caracteres", ((TextView) a.findViewById(R.id.mensaje)).getText().toString());
        assertNull(Anfitrion.esperaDialogo(1000));
        ((EditText) a.findViewById(R.id.password)).setText("claveMala99");
        // "claveMala99" has 11 characters, so it passes the length check and only the server can
        // reject it.
        a.findViewById(R.id.siguiente).performClick();
        Anfitrion.esperaDialogo(10000);
        assertEquals("Datos de acceso incorrectos.", Anfitrion.mensajeAlerta());
        synchronized (estado) {
            Estado.Dispositivo d = estado.dispositivos.get(Valores.imei);
            // After a rejected login the device is either unknown to the server or still has no
            // user.
            assertTrue(d == null || d.usuario == null);
        }
    }

    @Test
    public void unDispositivoRegistradoVaDirectoAPrincipalYSinRedConSuConfiguracion() throws Exception {
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        // Emptying both lists means the relaunch must load them again for a device that is already
        // registered.
        Valores.datosreceptores.clear();
        Valores.grupos.clear();
        lanzador();
        assertEquals(Principal.class.getName(), Anfitrion.siguiente(15000).getComponent().getClassName());
        assertFalse(Valores.datosreceptores.isEmpty());
        assertFalse(Valores.grupos.isEmpty());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and every network cleared, the app is offline; the relaunch must
        // still reach Principal with the stored login.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
        lanzador();
        assertEquals(Principal.class.getName(), Anfitrion.siguiente(15000).getComponent().getClassName());
        assertTrue(Valores.logueado);
    }

    @Test
    public void unVehiculoDadoDeBajaVuelveALasCondiciones() throws Exception {
        Anfitrion.iniciaSesion("conductor1", "clave12345");
        synchronized (estado) {
            // Deactivating vehicle 12 on the server makes the next start-up treat the device as
            // logged out and clear Valores.logueado.
            estado.vehiculos.get("12").activo = false;
        }
        lanzador();
        Anfitrion.esperaDialogo(10000);
        assertTrue(Anfitrion.mensajeAlerta().startsWith("Usuario no logueado"));
        assertFalse(Valores.logueado);
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        assertEquals(CondicionesActivity.class.getName(), Anfitrion.siguiente(3000).getComponent().getClassName());
    }

    @Test
    public void laRecuperacionDeClaveEnviaElCorreoSoloAUnEmailConocido() throws Exception {
        Activity r = Anfitrion.lanza(Recuperar.class);
        EditText email = r.findViewById(R.id.email);
        email.setText("no-es-un-email");
        // "no-es-un-email" fails the local format check, so the screen shows an inline message and
        // no dialog appears within 1 s.
        r.findViewById(R.id.enviar_email).performClick();
        assertEquals("Email no válido", ((TextView) r.findViewById(R.id.mensaje)).getText().toString());
        assertNull(Anfitrion.esperaDialogo(1000));

        email.setText("conductor1@empresa.example");
        r.findViewById(R.id.enviar_email).performClick();
        Anfitrion.esperaDialogo(10000);
        assertTrue(Anfitrion.mensajeAlerta().startsWith("Email enviado."));
        synchronized (estado) {
            // A known address makes the server record exactly one mail.
            assertEquals(1, estado.correos.size());
        }
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        // Accepting the confirmation returns to the login screen.
        assertEquals(AltaUsuario.class.getName(), Anfitrion.siguiente(1000).getComponent().getClassName());

        r = Anfitrion.lanza(Recuperar.class);
        ((EditText) r.findViewById(R.id.email)).setText("nadie@empresa.example");
        r.findViewById(R.id.enviar_email).performClick();
        Anfitrion.esperaDialogo(10000);
        // An unknown address gets the same rejection text as a wrong password, and the mail count
        // stays at 1.
        assertEquals("Datos de acceso incorrectos.", Anfitrion.mensajeAlerta());
        synchronized (estado) {
            assertEquals(1, estado.correos.size());
        }
    }
}
