/*
 * Gathers thin static wrappers around framework calls from newer Android levels: building a
 * ShortcutInfo, starting a foreground service, creating a NotificationChannel and registering a
 * broadcast receiver with flags. Each method only forwards its arguments and returns the
 * framework's result unchanged. The startForegroundService and registerReceiver helpers are
 * overloaded once per caller class, so a call compiles only when the argument's static type is one
 * of the listed activities or services. None of the methods checks the running SDK level.
 */
package torsalin.emergencias.profesionales;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;

/**
 * Final, with only static members and no fields, so it holds no state.
 */
public final class ApiCompat {

    /**
     * ShortcutInfo.Builder exists from API 25; the returned builder still needs its labels and
     * intent set before build.
     */
    public static ShortcutInfo.Builder createShortcutBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    /**
     * startForegroundService exists from API 26 and returns the ComponentName of the started
     * service, or null if no such service exists. The started service must then call
     * startForeground within the system's time limit.
     */
    public static ComponentName startForegroundService(Presentacion serviceContext, Intent intent) {
        return serviceContext.startForegroundService(intent);
    }

    public static ComponentName startForegroundService(Principal serviceContext, Intent intent) {
        return serviceContext.startForegroundService(intent);
    }

    public static ComponentName startForegroundService(Tracks serviceContext, Intent intent) {
        return serviceContext.startForegroundService(intent);
    }

    /**
     * The service-typed overloads let a running service start another foreground service; the same
     * rules apply.
     */
    public static ComponentName startForegroundService(LocationTrackingService serviceContext, Intent intent) {
        return serviceContext.startForegroundService(intent);
    }

    public static ComponentName startForegroundService(TrackRecordingService serviceContext, Intent intent) {
        return serviceContext.startForegroundService(intent);
    }

    /**
     * NotificationChannel exists from API 26, and importance takes one of the NotificationManager
     * IMPORTANCE_ constants. The channel has no effect until it is passed to
     * NotificationManager.createNotificationChannel.
     */
    public static NotificationChannel createNotificationChannel(String id,
                                                                CharSequence name,
                                                                int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The three-argument registerReceiver exists from API 26, and flags carries options such as
     * exported or not exported. It returns a sticky broadcast that already matches the filter, or
     * null if there is none.
     */
    public static Intent registerReceiver(ALocalizador activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(ANoticias activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(ANotificaciones activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(AccesosFirma activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(Ajustes activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(AjustesTracks activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(Callejero activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(Historial activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(IncidenciasMenu activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(IncidenciasTipos activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(MisTracks activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(Noticias activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(NuevaIncidencia activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(NuevoPunto activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(Principal activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(RecibidosTracks activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(Sos activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(Tracks activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(TracksMenu activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }


    /**
     * Same forwarding for AcercaDeActivity, SeleccionNavegadorActivity, CondicionesActivity and
     * InfoActivity. The first three of these register through ContextCompat in their own code
     * instead.
     */
    public static Intent registerReceiver(AcercaDeActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(SeleccionNavegadorActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(CondicionesActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
    public static Intent registerReceiver(InfoActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * The only registerReceiver overload whose caller is a service rather than an activity.
     */
    public static Intent registerReceiver(LocationTrackingService service, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return service.registerReceiver(receiver, filter, flags);
    }

    /**
     * The body is empty, so calling it has no effect.
     */
    public static void noOp() {
    }
}
