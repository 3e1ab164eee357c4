package torsalin.emergencias.profesionales;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives the push broadcast (com.google.android.c2dm.intent.RECEIVE) and hands it, with its
 * extras, to GCMIntentService, holding a wake lock until the service calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(android.app.Activity.RESULT_OK);
    }
}
