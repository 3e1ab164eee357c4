/*
 * Runs as a background location service that collects high-accuracy fused location fixes and
 * publishes the ones it accepts into static fields of Valores and TrackRecordingService. onCreate
 * builds the request and a GoogleApiClient, but only if a location permission is held and Play
 * services reports success. onStartCommand then connects that client and creates the fused client
 * and callback. onConnected starts updates and also tries the last known location. Every candidate
 * fix must pass accuracy, freshness and distance filters. The first accepted fix re-registers the
 * request with a minimum displacement, so later fixes arrive only after movement.
 */
package torsalin.emergencias.profesionales;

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
import com.google.android.gms.tasks.Task;

public class LocationService2 extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Stays null when no location permission is held or Play services is unavailable, and then
	 * onStartCommand does nothing.
	 */
	private GoogleApiClient mGoogleApiClient;
	
	IBinder mBinder = new LocalBinder();
	
	/**
	 * Set once in onCreate; onDestroy checks it before removing location updates.
	 */
	private Boolean  servicesAvailable = false;
	
	/**
	 * Shared by both filters: a smallest displacement of 0 marks that no fix has been accepted
	 * yet, and the first accepted fix replaces it with Valores.distancia_locC.
	 */
	private LocationRequest mLocationRequest;
	
     private boolean mInProgress;
	
	/**
	 * Created lazily in setUpLocationClientIfNeeded and used by onConnected and onLocationChanged.
	 */
	private FusedLocationProviderClient mLocationClient;
	private LocationCallback             mLocationCallback;


	public LocationService2() {} 
	@Override
	public void onCreate() {
		super.onCreate();

		// Either fine or coarse permission is enough; without both, nothing below runs and every
		// field keeps its default.
		if ((ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		||	   (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{

		    // A foreground notification keeps the service running on Android 8+, and
		    // getLocationNotification uses NotificationChannel, an API 26 class, so it is only
		    // called behind this check.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         	  startForeground(Valores.NOTIF_TRACK_BACKGROUND, this.getLocationNotification());

			mInProgress = false;

			mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Valores.tiempo_gpsC is the normal interval in milliseconds, while the 1000 ms
			// fastest interval lets fixes from other requesters arrive up to once a second.
			mLocationRequest.setInterval(Valores.tiempo_gpsC);
			mLocationRequest.setFastestInterval(1000);
			// Zero displacement delivers every fix until the first one is accepted.
			mLocationRequest.setSmallestDisplacement(0);

			servicesAvailable = checkPlayServices();

			// The client is only built here; connect() is deferred to onStartCommand.
			if (servicesAvailable) mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).
				addOnConnectionFailedListener(this).build();
			else mGoogleApiClient = null;
		}
	}
	
	/**
	 * Creates a low-importance channel without lights or vibration, then builds the ongoing
	 * notification on it; registering the same channel ID again does not add a second channel.
	 */
	private Notification getLocationNotification() {
        
		NotificationManager mNM 	  = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = null;
		 
		NotificationChannel mNotiChannel = new NotificationChannel(Valores.NOTIFICATION_CHANNEL_ID_LOC_BACKGROUND, Valores.NOTIFICATION_CHANNEL_NAME_LOC_BACKGROUND, NotificationManager.IMPORTANCE_LOW);
		mNotiChannel.setDescription(Valores.NOTIFICATION_CHANNEL_DESC_TRACKS_BACKGROUND);
		mNotiChannel.enableLights(false);
		mNotiChannel.enableVibration(false);
		mNM.createNotificationChannel(mNotiChannel);
		mBuilder = new NotificationCompat.Builder(this, Valores.NOTIFICATION_CHANNEL_ID_LOC_BACKGROUND);
		
		
		mBuilder.setAutoCancel(true)
				.setSound(null, 0)
			    .setDefaults(Notification.DEFAULT_ALL)
			    .setWhen(System.currentTimeMillis())
			    .setSmallIcon(R.drawable.notification_icon)
			    .setPriority(Notification.PRIORITY_DEFAULT)
			    .setContentTitle(Valores.NOTIFICATION_TITLE_BACKGROUND)  
			    .setContentText(Valores.NOTIFICATION_CONTENT_BACKGROUND);

        return mBuilder.build();
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS; every other code yields false.
	 */
	private boolean checkPlayServices() {

		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int resultCode = availability.isGooglePlayServicesAvailable(this);

		if (resultCode == ConnectionResult.SUCCESS) return true;
		else
		{
			availability.isUserResolvableError(resultCode);
		}
		return false;
	}
	
	/**
	 * The null guard keeps repeated onStartCommand calls from replacing the client and callback;
	 * removeLocationUpdates only stops updates for the same callback object that was registered.
	 */
	private void setUpLocationClientIfNeeded()
	{
	   if (mLocationClient == null)
	   {
		  mLocationClient =	new FusedLocationProviderClient(this);

		  mLocationCallback = new LocationCallback()
		   {
			   @Override
			   public void onLocationResult(LocationResult locationResult) {

				   if (locationResult == null) {
					   return;
				   }
				   // A batched result may hold several fixes, and each one goes through
				   // onLocationChanged in order.
				   for (android.location.Location location : locationResult.getLocations()) {

					   onLocationChanged(location);

				   }
			   };
		   };
		}
	}
	
	 @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);
		
		// onConnected reads mLocationClient, so the client is created in this same call, right
		// after the connection is requested.
		if (mGoogleApiClient != null)
		{ mGoogleApiClient.connect(); // si no está conectado se conecta.
		  setUpLocationClientIfNeeded();
		}
		
		// START_STICKY makes the system recreate the service after it is killed; the intent is not
		// read, so a null redelivery does no harm.
		return START_STICKY;
	 } 
	 
	/**
	 * A fix is accepted only if it is accurate enough, recent enough, and either the first one or
	 * far enough from LocationService.antlocation.
	 */
	@Override
	public void onLocationChanged(Location newlocation) {

		if (newlocation != null)
		{Long trackingTime   = newlocation.getTime();
		 // Freshness cutoff: with tiempo_gpsC = 10000 and now = T, the fix time must be later than
		 // T - 15000.
		 Long laActual       = System.currentTimeMillis() - (Valores.tiempo_gpsC + 5000L);  
	
		 // Float.compare(...) <= 0 accepts an accuracy exactly equal to Valores.min_precisionC.
		 if (Float.compare(newlocation.getAccuracy(),Valores.min_precisionC) <= 0 && trackingTime.compareTo(laActual) > 0)
		 { if (		(LocationService.antlocation == null) ||
				    (Float.compare(newlocation.distanceTo(LocationService.antlocation),Valores.distancia_gpsC) >= 0) ) 
		   {  // se registra solo si pasó aunque sea un tiempo o si llegó suficiente distancia.
		     // On the first accepted fix the callback is removed, the request gets the
		     // Valores.distancia_locC displacement, and it is registered again, so every fix after
		     // that needs movement; a failed removal is ignored.
		     if (mLocationRequest.getSmallestDisplacement() == 0) 
		       {  try {mLocationClient.removeLocationUpdates(mLocationCallback);} catch(Exception e) {}; // "desentanea".	    	   
		    	  mLocationRequest.setSmallestDisplacement(Valores.distancia_locC);
		    	  if ((ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		    		  || (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		    	  {
		    		  mLocationClient.requestLocationUpdates(mLocationRequest,mLocationCallback,null);
		    	  }
		       } 
			 // Coordinates are published as strings, while the float accuracy and the timestamp
			 // below are kept for numeric use.
			 Valores.latitudpC  = String.valueOf(newlocation.getLatitude());		 // calculo la actual, ahora.		 
			 Valores.longitudpC = String.valueOf(newlocation.getLongitude());
			 Valores.altitudpC  = String.valueOf(newlocation.getAltitude());
			 Valores.precisionpC= String.valueOf(newlocation.getAccuracy());
			 
			 Valores.precisionpfC = newlocation.getAccuracy();
			 Valores.fechapC	  = newlocation.getTime();

			 // Both TrackRecordingService fields receive the same fix before guardaMejor(2) runs,
			 // so that call sees the new location.
			 TrackRecordingService.newlocation	  = newlocation;
			 TrackRecordingService.pGpsLocation	  = newlocation;
		     TrackRecordingService.guardaMejor(2);
		   }
		 }
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Gives binding clients a LocalBinder, from which they can reach this instance directly.
		return mBinder;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		
		mInProgress = false;
				
		// Updates are removed only if a fused client was ever created; its reference is cleared on
		// success, and the GoogleApiClient is disconnected afterwards.
		if (servicesAvailable && mLocationClient != null) 
			 {try {mLocationClient.removeLocationUpdates(mLocationCallback);
			 	   mLocationClient = null;}
			  catch (Exception e) {}; // para la escucha...
			 }
		   if (mGoogleApiClient != null)
			    {try {mGoogleApiClient.disconnect();} catch(Exception e) {};
			    } 	
	}
	

	/*
	 * Called by Location Services when the request to connect the
	 * client finishes successfully. At this point, you can
	 * request the current location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle dataBundle) {

		// The request is registered with its current displacement, which is 0 until a fix has been
		// accepted.
		if ((ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		||	   (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{
			mLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,null);
		}

		 // The task's result is read only if it has already completed successfully; a result still
		 // pending is dropped, not awaited.
		 Task<Location> locationTask = mLocationClient.getLastLocation();
		 Location location = null;
		 if (locationTask.isSuccessful())
			 location = locationTask.getResult();

		 if (location != null)
			{
				Long trackingTime   = location.getTime();
				// The freshness window for the last known location is a fixed 10 seconds, not the
				// tiempo_gpsC-based window used in onLocationChanged.
				Long laActual       = System.currentTimeMillis() - 10000L;  
				
				if (Float.compare(location.getAccuracy(),Valores.min_precisionC) <= 0 && trackingTime.compareTo(laActual) > 0)
				{ 
				  if (      (LocationService.antlocation == null) ||
 					        (Float.compare(location.distanceTo(LocationService.antlocation),Valores.distancia_gpsC) >= 0) ) 
				  { // se registra solo si pasó aunque sea un tiempo o si llegó suficiente distancia.
				    // Same one-time switch to a minimum displacement as in onLocationChanged.
				    if (mLocationRequest.getSmallestDisplacement() == 0) 
				         {  try {mLocationClient.removeLocationUpdates(mLocationCallback);} catch(Exception e) {}; // "desentanea".	    	   
				    	    mLocationRequest.setSmallestDisplacement(Valores.distancia_locC);
				    	    mLocationClient.requestLocationUpdates(mLocationRequest,mLocationCallback,null);
				         } 
					 // Publishes the last known location the same way as a live fix.
					 Valores.latitudpC   = String.valueOf(location.getLatitude());	 // lo propongo...como primer location, por las dudas...	 
					 Valores.longitudpC  = String.valueOf(location.getLongitude());
					 Valores.altitudpC   = String.valueOf(location.getAltitude());
					 Valores.precisionpC = String.valueOf(location.getAccuracy());
					 
					 Valores.precisionpfC = location.getAccuracy();
					 Valores.fechapC	  = location.getTime();
					 
					 TrackRecordingService.newlocation	  = location;
					 TrackRecordingService.pGpsLocation	  = location;
				     TrackRecordingService.guardaMejor(2);
				  }  				  
				}
			}
	}


	@Override
	public void onConnectionFailed(ConnectionResult conectionResult) {
         mInProgress = false;
	}

	@Override
	public void onConnectionSuspended(int arg0) {
         /*
          * Manejo de cortes de conectividad....
          */
		mInProgress = false;
	}

	/**
	 * Lets a client in the same process get the running service object from the binder.
	 */
	public class LocalBinder extends Binder {
		public LocationService2 getServerInstance() {
			return LocationService2.this;
		}
	}
	
}
