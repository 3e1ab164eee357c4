/*
 * Keeps a bound or started service that feeds fused-provider location fixes into shared static
 * state. onCreate builds a high-accuracy LocationRequest and, only when location permission is
 * held and Google Play services reports success, a GoogleApiClient. onStartCommand connects that
 * client and creates the FusedLocationProviderClient and its callback, which onConnected then
 * registers. Each delivered fix goes through onLocationChanged, which copies it into the Valores
 * pB fields and, after a movement check, hands it to LocationService. onDestroy removes the
 * updates and disconnects the client.
 */
package torsalin.emergencias.profesionales;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class EmergencyLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
	
	/**
	 * Returned from onBind so a local caller can cast it and call getServerInstance to reach this
	 * service object directly.
	 */
	IBinder mBinder = new LocalBinder();

	private GoogleApiClient mGoogleApiClient;
	private boolean mInProgress;
	private FusedLocationProviderClient mLocationClient;
	private LocationCallback mLocationCallback;
	private LocationRequest mLocationRequest;
	private Boolean servicesAvailable = false;
	
	public class LocalBinder extends Binder {
		public EmergencyLocationService getServerInstance() {
			return EmergencyLocationService.this;
		}
	}
	  
	@Override
	public void onCreate() {
		super.onCreate();

		// Without either location permission the method returns early, leaving mGoogleApiClient
		// null, so onStartCommand never connects and no updates are ever requested.
		if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		mInProgress = false;
		// Asks for updates about every 2000 ms, accepts them as often as every 1000 ms, and only
		// when the device has moved at least 1 metre.
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(2000L);
		mLocationRequest.setFastestInterval(1000L);
		mLocationRequest.setSmallestDisplacement(1.0F);

		servicesAvailable = servicesConnected();

		if (servicesAvailable) {
			// This instance receives the connect, suspend and failure callbacks; updates are
			// requested only once onConnected runs.
			mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		} else {
			mGoogleApiClient = null;
		}
	}
  
	private boolean servicesConnected() {
		// Check that Google Play services is available
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			return true;
		} else {
			// Returns true only for ConnectionResult.SUCCESS; any other code makes onCreate skip
			// building the API client.
			googleApiAvailability.isUserResolvableError(resultCode);

			return false;
		}
	}
 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (mGoogleApiClient != null) {
			// onConnected dereferences mLocationClient and mLocationCallback, which the next call
			// creates.
			mGoogleApiClient.connect();

			setUpLocationClientIfNeeded();
		}

		return START_STICKY; // Run until explicitly stopped.
	}
	
	private void setUpLocationClientIfNeeded() {
		// The null check makes repeated start commands reuse one client and one callback rather
		// than registering duplicates.
		if (mLocationClient == null) {

			mLocationClient = new FusedLocationProviderClient(this);
			mLocationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					if (locationResult == null) {
						return;
					}
					// A single result can batch several fixes; each one goes through
					// onLocationChanged in delivery order.
					for (Location location : locationResult.getLocations()) {
						onLocationChanged(location);
					}
				}
			};
		}
	}
	
	@Override
	public void onLocationChanged(Location pGpsLocation) {

		if (pGpsLocation != null) {

			Valores.latitudpB = String.valueOf(pGpsLocation.getLatitude());
			Valores.longitudpB = String.valueOf(pGpsLocation.getLongitude());
			Valores.altitudpB = String.valueOf(pGpsLocation.getAltitude());
			Valores.precisionpB = String.valueOf(pGpsLocation.getAccuracy());
			Valores.precisionpfB = pGpsLocation.getAccuracy();
			Valores.fechapB = pGpsLocation.getTime();

			// A fix reaches LocationService only if there is no previous location there or it lies
			// strictly more than 1 metre away; for example 0.8 m is dropped while 1.5 m is stored.
			// The Valores pB fields are updated either way.
			if(LocationService.antlocation == null || (LocationService.antlocation != null && Float.compare(pGpsLocation.distanceTo(LocationService.antlocation), (float) 1) > 0)) {
				LocationService.pGpsLocation = pGpsLocation;
				LocationService.guardaMejor();
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mInProgress = false;
		// Updates are removed only when Play services was available and the client was created;
		// exceptions during teardown are swallowed so destruction always finishes.
		if (servicesAvailable && mLocationClient != null) {
			try {
				mLocationClient.removeLocationUpdates(mLocationCallback);
				mLocationClient = null;
			} catch (Exception e){}
		}

		if (mGoogleApiClient != null) {
			try {
				mGoogleApiClient.disconnect();
			} catch (Exception e){}
		}
	}
  
	@Override
	public void onConnected(Bundle dataBundle) {

		// The same permission test as onCreate, repeated here because requestLocationUpdates needs
		// the permission at call time.
		if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		mLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
	}
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mInProgress = false;
	}
	
	@Override
	public void onConnectionSuspended(int i) {
		mInProgress = false;
	}

}
