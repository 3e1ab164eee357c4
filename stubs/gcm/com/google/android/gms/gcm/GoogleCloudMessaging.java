package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google's GoogleCloudMessaging (play-services-gcm, which no registry serves here),
 * compiled with the app. It holds only what GCMIntentService calls: a push intent is of the type
 * its "message_type" extra names, and one that names none carries a message.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String getMessageType(Intent intent) {
        String tipo = intent.getStringExtra("message_type");
        return tipo != null ? tipo : MESSAGE_TYPE_MESSAGE;
    }
}
