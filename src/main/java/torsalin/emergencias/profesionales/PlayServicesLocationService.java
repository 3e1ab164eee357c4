/*
 * Runs a service that requests high-accuracy fused location updates, using the interval and
 * displacement set in Valores, when location permission is held and Google Play services are
 * available. onCreate builds the request and the GoogleApiClient. onStartCommand connects the
 * client and creates the FusedLocationProviderClient with its callback, and onConnected then
 * starts the updates. Each fix is written to the Valores p fields and handed to
 * LocationTrackingService as its pGpsLocation for its guardaMejor; it may also trigger an in-app
 * LOCALIZADO_pg broadcast. onDestroy removes the updates and disconnects.
 */
package torsalin.emergencias.profesionales;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class PlayServicesLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,LocationListener
{
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * Returns the running service instance to code holding this binder.
     */
    public class LocalBinder extends Binder
    {
        public PlayServicesLocationService getServerInstance()
        {
            return PlayServicesLocationService.this;
        }
    }

    IBinder mBinder = new LocalBinder();
    private boolean mInProgress;
    /**
     * Stays false when permission is missing, because the check that sets it runs only inside the
     * permission branch; onDestroy then skips removing updates.
     */
    private Boolean servicesAvailable = false;

    @Override
    public void onCreate()
    {
        super.onCreate();

        if ((ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // On Android O and later the service becomes foreground with a silent
                // notification. Below O no notification is built, which also keeps the O-only
                // NotificationChannel class from being used.
                startForeground(Valores.NOTIF_LOC_BACKGROUND, getLocationNotification());
            }

            mInProgress = false;
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Interval and fastest interval are both Valores.tiempo_gps milliseconds, so fixes
            // come no faster than that period, and only after moving at least
            // Valores.distancia_gps meters.
            mLocationRequest.setInterval(Valores.tiempo_gps);
            mLocationRequest.setFastestInterval(Valores.tiempo_gps);
            mLocationRequest.setSmallestDisplacement(Valores.distancia_gps);

            servicesAvailable = checkPlayServices();
            if (servicesAvailable)
            {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            else
            {
                // No ha funcionado GoogleApiClient
                mGoogleApiClient=null;
            }
        }
    }

    private Notification getLocationNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel;

        String NOTIFICATION_CHANNEL_ID=Valores.NOTIFICATION_CHANNEL_ID_LOC_P_BACKGROUND;
        CharSequence NOTIFICATION_CHANNEL_NAME=Valores.NOTIFICATION_CHANNEL_NAME_LOC_P_BACKGROUND;

        // The channel is created at low importance with lights, sound and vibration off, each time
        // a notification is built.
        channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(Valores.NOTIFICATION_CHANNEL_DESC_P_BACKGROUND);
        channel.enableLights(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setAutoCancel(true)
                .setDefaults(-1)
                .setWhen( System.currentTimeMillis())
                .setSmallIcon(R.drawable.notification_icon)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle(Valores.NOTIFICATION_TITLE_P_BACKGROUND)
                .setContentText(Valores.NOTIFICATION_CONTENT_P_BACKGROUND);
        return builder.build();
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS) {
            googleAPI.isUserResolvableError(result);
            return false;
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        // Without a client (no permission or no Play services), a start request does nothing but
        // return START_STICKY.
        if(mGoogleApiClient!=null) {
            // connect is asynchronous, and onConnected later uses the client and callback created
            // on the next line. Repeated start requests reuse them through its null check.
            mGoogleApiClient.connect();
            setUpLocationClientIfNeeded();
        }
        return START_STICKY;
    }

    private void setUpLocationClientIfNeeded() {
        if(mLocationClient==null) {
            mLocationClient = new FusedLocationProviderClient(this);
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    // A result may carry several fixes; each is processed in order through
                    // onLocationChanged.
                    for (Location location : locationResult.getLocations()) {
                        onLocationChanged(location);
                    }
                }
            };
        }
    }

    /** Fuente de eventos: */
    public void onLocationChanged(Location pGpsLocation)
    {
        if (pGpsLocation != null)
        {
            // Fills the Valores p fields and LocationTrackingService.pGpsLocation before calling
            // its guardaMejor, so that method sees this fix.
            Valores.latitudp=String.valueOf(pGpsLocation.getLatitude());
            Valores.longitudp=String.valueOf(pGpsLocation.getLongitude());
            Valores.altitudp=String.valueOf(pGpsLocation.getAltitude());
            Valores.precisionp=String.valueOf(pGpsLocation.getAccuracy());
            Valores.precisionpf=pGpsLocation.getAccuracy();
            Valores.fechap= pGpsLocation.getTime();
            LocationTrackingService.pGpsLocation=pGpsLocation;

            LocationTrackingService.guardaMejor();

            // Broadcasts LOCALIZADO_pg when accuracy is under 2000 m and no worse than
            // Valores.precision_antD. With precision_antD at 20, a 15 m fix is announced and a 25
            // m fix is not.
            if (pGpsLocation!= null && Float.compare(pGpsLocation.getAccuracy(),2000.0F)<0 &&
                    Float.compare(pGpsLocation.getAccuracy(),Valores.precision_antD)<=0)
            {
                sendBroadcast("msj","LOCALIZADO_pg");
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mInProgress = false;
        // borrar los listener
        if(servicesAvailable && mLocationClient!=null)
        {
            try
            {
                // Failures while removing updates or disconnecting are swallowed so destruction
                // completes.
                mLocationClient.removeLocationUpdates(mLocationCallback);
                mLocationClient=null;
            }
            catch(Exception e) {}
        }
        if(mGoogleApiClient!=null) {
            try {
                mGoogleApiClient.disconnect();
            }
            catch(Exception e) {}
        }
    }

    public void onConnected(Bundle arg0)
    {
        if ((ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // Updates start only once the client connects, and permission is checked again at that
            // point.
            mLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,null);
        }

    }

    public void onConnectionFailed(ConnectionResult arg0)
    {
        mInProgress = false;
    }

    public void onConnectionSuspended(int arg0)
    {
        mInProgress = false;
    }

    private void sendBroadcast(String key, String value) {
        Intent intent = new Intent();
        if(key.trim().equals("msj"))
            intent.setAction("ToActivity");

        // Unlike LocationService's version, this omits FLAG_INCLUDE_STOPPED_PACKAGES. setPackage
        // still limits delivery to this app, where InfoActivity's receiver ignores LOCALIZADO_pg.
        intent.setPackage(getPackageName());
        intent.putExtra(key, value);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Returns null, so the service cannot be bound and runs only through start requests.
        return null;
    }
}
