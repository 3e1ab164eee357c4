package torsalin.emergencias.profesionales;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delete intent of a new-incident notification: the pending opening of the incident
 * type is dropped, as CancelaRutaBR does for routes.
 */
public class CancelaIncidenciaBR extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("incidencia_cancelada".equals(intent.getAction())) {
            Valores.clickIncidencia = false;
        }
    }
}
