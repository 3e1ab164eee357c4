/*
 * Records a GPS track while the service runs, writing accepted points to a temporary file and to a
 * two-entry list in Valores. onCreate goes to the foreground on Android O and later, recreates
 * MisTracks/tmp_coord.tmp, resets the shared coordinate fields, starts LocationService2 when
 * Funciones reports it is not running, and then registers a GPS listener. Each fix passes an
 * accuracy filter in guardaPosicion and a distance filter in guardaMejor before guardaCoord writes
 * it and a "ToActivity" broadcast is sent. The static fields and context are shared with the
 * static guardaMejor, so onCreate must run before guardaMejor is called.
 */
package torsalin.emergencias.profesionales;

import static torsalin.emergencias.profesionales.Valores.*;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class TrackRecordingService extends Service {
	
	/**
	 * Static so the static sendBroadcast can reach a Context; it is null until onCreate has run.
	 */
	private static Context context;
	static Location pGpsLocation; 
	static Location networkLocation; 
	static Location gpsLocation; 
	static Location newlocation; 
	static Location antlocation;
	int sdkVersion = Build.VERSION.SDK_INT;
	boolean funcionandoPGps = false;
		
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();


		// getTrackNotification builds a NotificationChannel, which exists only from API 26, so it
		// must be called only inside this check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = getTrackNotification();
			startForeground(NOTIF_TRACK_BACKGROUND, notification);
		}

		File direc = new File(PATH_LOCAL + "/Download/SOS/MisTracks");
		direc.mkdirs();

		File file2 = new File(direc, "tmp_coord.tmp");

		if(file2.exists()) {


			// si existe lo borramos
			file2.delete();

		}

		file2 = new File(direc, "tmp_coord.tmp");

		try {

			// When the stream cannot be opened, tmpCreado is set to false and no writer is created
			// in this run.
			Valores.trackFileStream = new FileOutputStream(file2);
			pw = new PrintWriter(Valores.trackFileStream);
			tmpCreado = true;

		}catch(FileNotFoundException e) {

			tmpCreado = false;

		} catch (Exception e) {

			tmpCreado = false;
		}


		latitudC = "";
		longitudC = "";
		precisionC = "0";
		precisionfC = (float) 0;
		altitudC = "";
		fechaC = 0;

		latitudwC = "";
		longitudwC = "";
		altitudwC = "";
		precisionwC = "0";
		precisionwfC = (float) 0;
		fechawC = 0;

		latitudpC = "";
		longitudpC = "";
		precisionpC = "0";
		precisionpfC = (float) 0;
		altitudpC = "";
		fechapC = 0;

		// Resetting antlocation below means the first fix after start always passes guardaMejor's
		// distance test.
		precision_antDC = (float) 10000;

		newlocation = null;
		antlocation = null;

		gpsLocation  = null;
		networkLocation  = null;
		pGpsLocation  = null;
		funcionandoPGps = Funciones.servicioPGpsFuncionandoC((ActivityManager) getSystemService(ACTIVITY_SERVICE));
		// LocationService2 is started as a foreground service from Android O onward, and with
		// plain startService before that.
		if(sdkVersion > 8 && !funcionandoPGps) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				startForegroundService(new Intent(getBaseContext(), LocationService2.class));

			} else {

				startService(new Intent(getBaseContext(), LocationService2.class));
			}
		}
		comienza_acciones();
	}

	private Notification getTrackNotification() {
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_LOC_BACKGROUND, NOTIFICATION_CHANNEL_NAME_LOC_BACKGROUND, NotificationManager.IMPORTANCE_LOW);
		notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESC_TRACKS_BACKGROUND);
		notificationChannel.enableLights(false);
		notificationChannel.enableVibration(false);
		mNotificationManager.createNotificationChannel(notificationChannel);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_LOC_BACKGROUND);

		builder.setAutoCancel(true)
				.setSound(null, 0)
				.setDefaults(Notification.DEFAULT_ALL)
				.setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.notification_icon)
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setContentTitle(NOTIFICATION_TITLE_BACKGROUND)
				.setContentText(NOTIFICATION_CONTENT_BACKGROUND);

		return builder.build();

	}




	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY; // Run until explicitly stopped.
	}
	
	@Override
	public void onDestroy() {
		
		if(locManC != null && locationListener0C != null) {
			locManC.removeUpdates(locationListener0C);
		}
		funcionandoPGps = Funciones.servicioPGpsFuncionandoC((ActivityManager) getSystemService(ACTIVITY_SERVICE));
		if(funcionandoPGps) {
			stopService(new Intent(getBaseContext(), LocationService2.class));
		}
		super.onDestroy();
	}

	private void comienza_acciones() {
		obtienePosicion();
	}
	
	private void obtienePosicion() {
		
		funcionandoPGps = Funciones.servicioPGpsFuncionandoB((ActivityManager) getSystemService(ACTIVITY_SERVICE));
		
		// The LocationManager is fetched once and kept in the shared field. gpsLocation was just
		// cleared in onCreate, so this guardaPosicion call returns without storing anything on
		// that path.
		if(locManC == null) {
			
			locManC = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			guardaPosicion(gpsLocation);
			
		}
		
		try {
			
			locationListener0C = new LocationListener() {
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}
	
				@Override
				public void onProviderEnabled(String provider) {}
				
				@Override
				public void onProviderDisabled(String provider) {}
				
				@Override
				public void onLocationChanged(Location location) {
					
					guardaPosicion(location);
					
				}
			};
			
			// If neither location permission is granted, the listener is created but never
			// registered, so no fixes arrive.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}

			// Minimum time in milliseconds and minimum distance in metres between fixes come from
			// tiempo_gpsC and distancia_gpsC. An IllegalArgumentException here is swallowed,
			// leaving the service running without GPS updates.
			locManC.requestLocationUpdates(LocationManager.GPS_PROVIDER, tiempo_gpsC, distancia_gpsC, locationListener0C);
					
		} catch(IllegalArgumentException e) {}
	}


	private void guardaPosicion (Location newlocation) {
		
		if(newlocation != null) {
			
			// Accuracy is a radius in metres, so lower is better; with min_precisionC at 20, a 15
			// m fix is kept and a 25 m fix is ignored.
			if(Float.compare(newlocation.getAccuracy(), min_precisionC) <= 0  ) {
				
				latitudC = String.valueOf(newlocation.getLatitude());
				longitudC = String.valueOf(newlocation.getLongitude());
				altitudC = String.valueOf(newlocation.getAltitude());
				precisionC = String.valueOf(newlocation.getAccuracy());
				precisionfC = newlocation.getAccuracy();
				fechaC = newlocation.getTime();

				// Qualified with the class name because the parameter hides the static field of
				// the same name.
				TrackRecordingService.newlocation = newlocation;
				gpsLocation = newlocation;
				guardaMejor(1);
			}			
		}		
		
	}

	
	static void guardaMejor (int posicion) {
		
		if(posicion == 1) {
		
			// A point is accepted when it is at least distancia_gpsC from the last accepted one;
			// with a 5 m setting, a move of 4.9 m leaves every field unchanged.
			if(antlocation == null || (antlocation != null && Float.compare(gpsLocation.distanceTo(antlocation), distancia_gpsC) >= 0) ) {
				
				newlocation = gpsLocation;
				antlocation = gpsLocation;
				precision_antDC = precisionfC;
				
				guardaCoord();
				sendBroadcast("msj", "COORDENADAS_C");
			}
		}		
		
		if(posicion == 2) {
			
			if(antlocation == null || (antlocation != null && Float.compare(pGpsLocation.distanceTo(antlocation), distancia_gpsC) >= 0) ) {
				
					// Both latitude and longitude strings must differ from the current ones; if
					// only one changed, the pGps point is skipped.
					if(!latitudC.equals(latitudpC) && !longitudC.equals(longitudpC)) {

						latitudC = latitudpC;
						longitudC = longitudpC;
						altitudC = altitudpC;
						precisionC = precisionpC;

						precisionfC = precisionpfC;
						fechaC = fechapC;
						
						newlocation = pGpsLocation;
						antlocation = pGpsLocation;
						
						precision_antDC = precisionfC;
						
						
						
						guardaCoord();
						sendBroadcast("msj", "COORDENADAS_CGP");					
					}
			}			

		}
		
	}
	
	private static void sendBroadcast(String key, String value) {

		Intent mIntent=new Intent();

		// Both callers pass "msj", so every broadcast carries the "ToActivity" action with the
		// value as an extra.
		if(key.trim().equals("msj")) mIntent.setAction("ToActivity");

		mIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		mIntent.putExtra(key, value);
		context.sendBroadcast(mIntent);

	}

	private static void guardaCoord() {

		if(grabandoTracks && !pauseTracks) {

			// Repeated here because values copied from the pC fields in guardaMejor(2) were never
			// accuracy-checked.
			if(Float.compare(precisionfC, min_precisionC) <= 0) {

				String altitud;

				try {

					// String.format uses the default locale, which may print a comma decimal; the
					// replace turns "612,35" back into "612.35". A non-numeric altitude is written
					// as received.
					altitud = String.format("%.2f", Float.valueOf(altitudC.trim())).replaceAll(",",".");

				}catch (NumberFormatException e){
					// El valor de la altitud que ha venido no es un flotante
					altitud = altitudC;
				}

				long fecha = fechaC;

				// While lat_inicial is blank, the first written point becomes the track's starting
				// latitude, longitude, altitude and time.
				if(lat_inicial.trim().equals("")) {

					lat_inicial = latitudC;
					lng_inicial = longitudC;
					alt_inicial = altitud;
					fec_inicial = fecha;

				}

				// Each line is order_longitude,latitude,altitude_time with CRLF, for example
				// "3_-3.7,40.4,650.00_<millis>". flush pushes it to the file at once.
				pw.write(ordenAnterior + "_" + longitudC + "," + latitudC + "," + altitud + "_" + fecha  + "\r\n");

				pw.flush();

				// The list keeps only the last two points: [A, B] plus a new C becomes [B, C],
				// while an empty or one-element list just grows.
				if(coordenadas.size() > 1) {

					Valores.Coordenadas aux = new Valores.Coordenadas(coordenadas.get(1).getOrden(), coordenadas.get(1).getLongitud(), coordenadas.get(1).getLatitud(), coordenadas.get(1).getAltitud(), coordenadas.get(1).getFecha());
					coordenadas.clear();
					coordenadas.add(aux);
					coordenadas.add(new Valores.Coordenadas(ordenAnterior, longitudC, latitudC, altitud, fecha));

				}else {

					coordenadas.add(new Valores.Coordenadas(ordenAnterior, longitudC, latitudC, altitud, fecha));
				}

				// The order number advances only when a point is actually written, so the file's
				// numbering has no gaps.
				ordenAnterior++;

			}
		}

	}

}
