/*
 * Handles the "disponibilidad_cancelada" broadcast. It tells the user that an availability request
 * cannot be cancelled, then reopens RespondeDisponibilidad with the same message and trimmed id so
 * the request can still be answered.
 */
package torsalin.emergencias.profesionales;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class CancelaDisponibilidadBR extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("disponibilidad_cancelada")) {
                // A missing extras bundle or a missing key gives "", so the activity always
                // receives both extras.
                String mensaje = (intent.getExtras() != null && intent.getExtras().getString("mensaje") != null) ? intent.getExtras().getString("mensaje") : "";
                String disponibilidad_id = (intent.getExtras() != null && intent.getExtras().getString("disponibilidad_id") != null) ? intent.getExtras().getString("disponibilidad_id") : "";

                Toast.makeText(context, "No es posible Cancelar una solicitud de Disponibilidad.", Toast.LENGTH_LONG).show();

                Intent rde = new Intent(context, RespondeDisponibilidad.class);
                rde.putExtra("mensaje", mensaje);
                rde.putExtra("disponibilidad_id", disponibilidad_id.trim());
                // Needed because the activity is started from a receiver's context, not from an
                // activity.
                rde.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(rde);
            }
        }
    }
}
