/*
 * Starts the host, asks the package manager for the launcher Intent of the app's package and opens
 * it. It then checks that the screen reached is Presentacion, is not finishing and shows its
 * acceder view.
 */
package torsalin.emergencias.profesionales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(Corredor.class)
public class ArranqueTest {

    @Test
    public void elLanzadorAbrePresentacion() throws Exception {
        Anfitrion.arranca();
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("torsalin.emergencias.profesionales");
        Activity a = Anfitrion.abre(lanzador);
        assertEquals(Presentacion.class, a.getClass());
        assertFalse(a.isFinishing());
        assertNotNull(a.findViewById(R.id.acceder));
    }
}
