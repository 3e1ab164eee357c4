/*
 * On a "ruta_cancelada" broadcast, clears Valores.clickRuta and tells the user the route can be
 * reopened from Servicios/Ruta.
 */
package torsalin.emergencias.profesionales;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class CancelaRutaBR extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored, leaving clickRuta unchanged.
        if (action.equals("ruta_cancelada")) {
            Valores.clickRuta = false;
            Toast.makeText(context, "Apertura de Ruta cancelada.\nSi desea recuperarla, inicie la aplicación y pulse Servicios/Ruta.", Toast.LENGTH_LONG).show();
        }
    }

}
