/*
 * Gathers device positions from the platform LocationManager's GPS and network providers into
 * Valores "B" fields, and picks the best fix to publish. onCreate resets the B, wB and pB fields
 * and the static locations, and starts EmergencyLocationService when
 * Funciones.servicioPGpsFuncionandoB returns false. Only in that same false case does it register
 * the provider listeners. Each GPS or network fix is copied into its own Valores fields and passed
 * to the static guardaMejor. guardaMejor also weighs pGpsLocation and the pB fields, and when a
 * fix qualifies it copies it into the B fields and broadcasts COORDENADAS_B within the app. The
 * static context set in onCreate must exist before guardaMejor or sendBroadcast run.
 */
package torsalin.emergencias.profesionales;

import android.Manifest;
import android.app.ActivityManager;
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

public class LocationService extends Service {

    /**
     * Shared by the static guardaMejor: newlocation is the fix last seeded or chosen, and
     * antlocation is the last published one, used as the distance anchor.
     */
    static Location newlocation=null,antlocation=null;
    static Location gpsLocation=null, networkLocation=null,pGpsLocation=null;
    /**
     * Application context kept statically so the static guardaMejor and sendBroadcast can reach
     * system services and send broadcasts.
     */
    private static Context context;

    boolean funcionandoPGps = false;
    int sdkVersion = Build.VERSION.SDK_INT;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and its resets.
        return START_STICKY;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        context= getApplicationContext();

        Valores.latitudB="";
        Valores.longitudB="";
        // Precision 0 marks "no fix stored": guardaMejor treats precisionfB == 0 as enough to
        // accept a pGps or network fix regardless of distance.
        Valores.precisionB="0";
        Valores.precisionfB=0;
        Valores.altitudB="";
        Valores.fechaB=0;

        Valores.latitudwB="";
        Valores.longitudwB="";
        Valores.altitudwB="";
        Valores.precisionwB="0";
        Valores.precisionwfB=0;
        Valores.fechawB=0;

        Valores.latitudpB="";
        Valores.longitudpB="";
        Valores.precisionpB="0";
        Valores.precisionpfB =0;
        Valores.altitudpB="";
        Valores.fechapB=0;

        Valores.precision_antDB=10000;

        newlocation=null;
        antlocation=null;
        gpsLocation=null;
        networkLocation=null;
        pGpsLocation=null;

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        funcionandoPGps=Funciones.servicioPGpsFuncionandoB(manager);

        if(sdkVersion > 8)
        {
            if(funcionandoPGps==false) {
                Intent mServiceIntent = new Intent(getBaseContext(), EmergencyLocationService.class);
                startService(mServiceIntent);
            }
        }

        comienza_acciones();
    }

    @Override
    public void onDestroy(){
        if (Valores.locManB != null && Valores.locationListener0B != null) {
            Valores.locManB.removeUpdates(Valores.locationListener0B);
        }
        if (Valores.locMan1B != null && Valores.locationListener1B != null) {
            Valores.locMan1B.removeUpdates(Valores.locationListener1B);
        }
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        funcionandoPGps=Funciones.servicioPGpsFuncionandoB(manager);
        if(funcionandoPGps) {
            Intent mServiceIntent = new Intent(getBaseContext(), EmergencyLocationService.class);
            stopService(mServiceIntent);
        }
        super.onDestroy();
    }

    private void comienza_acciones() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        funcionandoPGps=Funciones.servicioPGpsFuncionandoB(manager);

        // Listeners are registered only while the running check is false; otherwise this service
        // registers nothing and its fields keep the values onCreate set.
        if(funcionandoPGps==false) {
            obtienePosicion();
        }
    }

    private void obtienePosicion() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        funcionandoPGps=Funciones.servicioPGpsFuncionandoB(manager);
        // Each LocationManager is fetched once and kept in Valores. The guardaPosicion and
        // guardaPosicionw calls here see the locations onCreate just set to null, so they store
        // nothing.
        if(Valores.locManB==null) {
            Valores.locManB = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            guardaPosicion(gpsLocation);
        }
        if(Valores.locMan1B==null && funcionandoPGps==false) {
            Valores.locMan1B = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            guardaPosicionw(networkLocation);
        }
        try {
            Valores.locationListener0B = new LocationListener() {
                public void onLocationChanged(Location location) {
                    gpsLocation=location;
                    guardaPosicion(location);
                }
                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                     ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                try {
                    // GPS updates arrive every 5000 ms or after 1 m of movement. The inner catch
                    // stops a missing gps provider (IllegalArgumentException) from also skipping
                    // the network listener.
                    Valores.locManB.requestLocationUpdates("gps", 5000, 1, Valores.locationListener0B);
                } catch (IllegalArgumentException ex) {
                }
            }

            if(funcionandoPGps == false) {
                Valores.locationListener1B = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        networkLocation=location;
                        guardaPosicionw(location);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                };
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    // Network updates arrive every 5000 ms or after 10 m; an
                    // IllegalArgumentException here ends in the outer catch and leaves the GPS
                    // listener in place.
                    Valores.locMan1B.requestLocationUpdates("network", 5000, 10, Valores.locationListener1B);
                }
            }
        } catch (IllegalArgumentException ex) {
        }
    }

    private void guardaPosicion(Location location) {
        // GPS fixes go straight into the published B fields before guardaMejor decides, so the GPS
        // branch there only moves the anchor and broadcasts.
        if (location != null) {
            Valores.latitudB = String.valueOf(location.getLatitude());
            Valores.longitudB = String.valueOf(location.getLongitude());
            Valores.altitudB = String.valueOf(location.getAltitude());
            Valores.precisionB = String.valueOf(location.getAccuracy());
            Valores.precisionfB = location.getAccuracy();
            Valores.fechaB = location.getTime();
            guardaMejor();
        }
    }

    private void guardaPosicionw(Location location) {
        // Network fixes go to the separate wB fields and reach the B fields only if guardaMejor's
        // network branch accepts them.
        if (location != null) {
            Valores.latitudwB = String.valueOf(location.getLatitude());
            Valores.longitudwB = String.valueOf(location.getLongitude());
            Valores.altitudwB = String.valueOf(location.getAltitude());
            Valores.precisionwB = String.valueOf(location.getAccuracy());
            Valores.precisionwfB = location.getAccuracy();
            Valores.fechawB = location.getTime();
            guardaMejor();
        }
    }

    static void guardaMejor() {

        // Seeds newlocation once, preferring pGps, then GPS, then network. Later calls keep the
        // existing choice, so the mock check below looks at the last selected fix, not the newest
        // arrival.
        if(pGpsLocation!=null && newlocation==null) {
            newlocation=pGpsLocation;
        }
        else if(gpsLocation!=null && newlocation==null) {
            newlocation=gpsLocation;
        }
        else if(networkLocation!=null && newlocation==null) {
            newlocation=networkLocation;
        }

        // A mock-provider fix wipes the published and pGps coordinates, sets precision to 10000,
        // drops every anchor and still broadcasts COORDENADAS_B. Nulling newlocation lets the next
        // call reseed.
        if(isMockActivo(newlocation))
        {
            Valores.latitudB="";
            Valores.longitudB="";
            Valores.altitudB="";
            Valores.precisionB="10000";

            Valores.latitudpB="";
            Valores.longitudpB="";
            Valores.altitudpB="";
            Valores.precisionpB="";
            Valores.precisionfB=10000;
            antlocation=null;
            pGpsLocation=null;
            newlocation=null;

            Valores.precision_antDB=Valores.precisionfB;
            sendBroadcast("msj", "COORDENADAS_B");
            return;
        }

        // pGps wins first when its precision is positive and its time is not older than the
        // published fechaB. It also needs one of these: nothing stored yet, no anchor, or more
        // than 1 m of movement. Example: a GPS fix at time 1000 has already written fechaB = 1000,
        // so a pGps fix stamped 990 fails here and the network or GPS branch is tried.
        if (pGpsLocation != null && Float.compare(Valores.precisionpfB,0f) > 0 && Long.compare(Valores.fechaB, Valores.fechapB) <= 0 &&
                (Float.compare(Valores.precisionfB,0f) == 0 || antlocation==null ||
                        Float.compare(pGpsLocation.distanceTo(antlocation),1f) > 0)) {
            Valores.latitudB = Valores.latitudpB;
            Valores.longitudB = Valores.longitudpB;
            Valores.altitudB = Valores.altitudpB;
            Valores.precisionB = Valores.precisionpB;
            Valores.precisionfB = Valores.precisionpfB;
            Valores.fechaB = Valores.fechapB;
            antlocation = pGpsLocation;
            newlocation=antlocation;

            // precision_antDB keeps the precision of the last published fix.
            Valores.precision_antDB=Valores.precisionfB;
            sendBroadcast("msj", "COORDENADAS_B");
        } else if (networkLocation != null && Float.compare(Valores.precisionwfB,0f) > 0 && Long.compare(Valores.fechaB, Valores.fechawB) < 0 &&
                (Float.compare(Valores.precisionfB,0f) == 0 || antlocation==null ||
                        Float.compare(networkLocation.distanceTo(antlocation),10f) > 0 ||
                        Funciones.servicioPGpsFuncionandoB((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)))) {
            // Reached when a network fix is strictly newer than fechaB and positive in precision.
            // It also needs one of these: nothing stored, no anchor, more than 10 m from the
            // anchor, or a true running check.
            Valores.latitudB = Valores.latitudwB;
            Valores.longitudB = Valores.longitudwB;
            Valores.altitudB = Valores.altitudwB;
            Valores.precisionB = Valores.precisionwB;
            Valores.precisionfB = Valores.precisionwfB;
            Valores.fechaB = Valores.fechawB;
            antlocation = networkLocation;
            newlocation=antlocation;

            Valores.precision_antDB=Valores.precisionfB;
            sendBroadcast("msj", "COORDENADAS_B");
        } else if (gpsLocation != null && Float.compare(Valores.precisionfB,0f) > 0 ) {

            // For GPS the B fields are already set, so this only republishes when there is no
            // anchor, the fix is more than 5 m from it, or the running check is true. A fix 3 m
            // from the anchor is dropped; one 6 m away is broadcast.
            if (antlocation==null || Float.compare(gpsLocation.distanceTo(antlocation),5f) > 0 ||
                    Funciones.servicioPGpsFuncionandoB((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)))
            {

                antlocation = gpsLocation;
                newlocation=antlocation;

                Valores.precision_antDB=Valores.precisionfB;
                sendBroadcast("msj", "COORDENADAS_B");
            }
        }

    }

    private static void sendBroadcast(String key, String value) {
        Intent broadcastIntent = new Intent();
        // Only the "msj" key gets the ToActivity action, and setPackage keeps delivery inside this
        // app. InfoActivity's receiver matches none of its prefixes against COORDENADAS_B, so it
        // ignores these.
        if(key.trim().equals("msj"))
            broadcastIntent.setAction("ToActivity");

        broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        broadcastIntent.setPackage(context.getPackageName());
        broadcastIntent.putExtra(key, value);
        context.sendBroadcast(broadcastIntent);
    }

    private static boolean isMockActivo(Location pl) {
        // A null location counts as not mocked.
        if (pl!=null && pl.isFromMockProvider()) {
            return true;
        }
        return false;
    }
}
