package torsalin.emergencias.profesionales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import servidor.Estado;
import servidor.Servidor;

/** SOS, alerts, new point, clock-in/out and the web portal against the replacement server. */
@RunWith(Corredor.class)
public class SosPortalTest {

    private Estado estado;
    private Application app;
    private double lat = 40.4168;

    @Before
    public void antes() throws Exception {
        Servidor.arranca();
        Servidor.reinicia();
        estado = Servidor.arranca().estado;
        Anfitrion.arranca();
        app = RuntimeEnvironment.getApplication();
    }

    /** The host's part for the services the app started: LocationService and its helper run. */
    private void servicios() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String c = i.getComponent().getClassName();
            if (c.equals(LocationService.class.getName()))
                Robolectric.buildService(LocationService.class, i).create().startCommand(0, 1);
            else if (c.equals(EmergencyLocationService.class.getName()))
                Robolectric.buildService(EmergencyLocationService.class, i).create().startCommand(0, 1);
        }
        Anfitrion.espera(200);
    }

    /** A GPS fix of that precision, 50 m north of the last one. */
    private void fija(float precision) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // the listeners ask for a fix every 5 s
        lat += 0.0005;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-3.7038);
        l.setAccuracy(precision);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        Anfitrion.espera(300);
    }

    /** Taps a section of Principal and opens the screen it starts. */
    private Activity abreDesde(Activity p, int id) throws Exception {
        Anfitrion.espera(1100);
        p.findViewById(id).performClick();
        return Anfitrion.abre(Anfitrion.siguiente(5000));
    }

    /** The location permission dialog (Ok, the user grants it) and then the GPS dialog (Activar GPS). */
    private void permisoYGps(Activity a) {
        Anfitrion.esperaDialogo(3000);
        assertEquals(a.getString(R.string.texto_info_inicial_permiso), Anfitrion.mensajeAlerta());
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        a.onRequestPermissionsResult(112, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
        Anfitrion.esperaDialogo(3000);
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        servicios();
    }

    private String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void elSosLlegaAlServidorConPosicionYTexto() throws Exception {
        Activity p = Anfitrion.iniciaSesion("conductor1", "clave12345");
        Activity s = abreDesde(p, R.id.llSos);
        assertEquals(Sos.class, s.getClass());
        permisoYGps(s);
        assertEquals("No hay coordenadas.", texto(s, R.id.mensaje));
        fija(80);
        assertTrue(texto(s, R.id.mensaje), texto(s, R.id.mensaje).startsWith("Precisión: 80"));
        fija(12);
        assertTrue(texto(s, R.id.mensaje), texto(s, R.id.mensaje).startsWith("Precisión: 12"));
        ((EditText) s.findViewById(R.id.etSDescripcion)).setText("Herido en la calzada");
        s.findViewById(R.id.buttonSEnvio).performClick();
        Anfitrion.esperaDialogo(2000);
        assertTrue(Anfitrion.mensajeAlerta().startsWith("¿Desea enviar su ubicación"));
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        Anfitrion.esperaDialogo(10000);
        assertEquals("DATOS RECIBIDOS", Anfitrion.mensajeAlerta());
        synchronized (estado) {
            assertEquals(1, estado.sos.size());
            Estado.Registro r = estado.sos.get(0);
            assertEquals("Herido en la calzada", r.get("texto"));
            assertEquals("12", r.get("vehiculo_id"));
            assertEquals(String.valueOf(lat), r.get("latitud"));
            assertEquals("12.0", r.get("precision"));
        }
        Anfitrion.pulsaDialogo(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Principal.class.getName(), Anfitrion.siguiente(2000).getComponent().getClassName());
    }
}
