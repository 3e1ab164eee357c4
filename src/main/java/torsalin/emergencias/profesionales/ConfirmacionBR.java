/*
 * Forwards a broadcast's mensaje, titulo and disponibilidad_id extras to the Confirmacion screen,
 * turning a missing extra into an empty string and trimming the id.
 */
package torsalin.emergencias.profesionales;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConfirmacionBR extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent callingIntent) {
        if (callingIntent != null) {
            String mensaje = callingIntent.getExtras().getString("mensaje") != null ? callingIntent.getExtras().getString("mensaje") : "";
            String titulo = callingIntent.getExtras().getString("titulo") != null ? callingIntent.getExtras().getString("titulo") : "";
            String disponibilidad_id = callingIntent.getExtras().getString("disponibilidad_id") != null ? callingIntent.getExtras().getString("disponibilidad_id") : "";

            // All three keys are put on the new intent even when empty, so Confirmacion's
            // containsKey checks always pass and titulo gains its leading space.
            Intent confirmacionActivity = new Intent(context, Confirmacion.class);
            confirmacionActivity.putExtra("mensaje", mensaje);
            confirmacionActivity.putExtra("titulo", titulo);
            confirmacionActivity.putExtra("disponibilidad_id", disponibilidad_id.trim());
            // A receiver's Context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            confirmacionActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(confirmacionActivity);
        }
    }
}
