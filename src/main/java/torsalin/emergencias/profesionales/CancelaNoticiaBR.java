package torsalin.emergencias.profesionales;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delete intent of a news notification: the pending opening of the news section is
 * dropped, as CancelaRutaBR does for routes.
 */
public class CancelaNoticiaBR extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("noticia_cancelada".equals(intent.getAction())) {
            Valores.clickNoticia = false;
        }
    }
}
