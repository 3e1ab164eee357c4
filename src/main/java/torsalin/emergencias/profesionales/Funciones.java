/*
 * Static helpers for the rest of the app. They check Google Play services, network data, the GPS
 * provider and installed packages, and report whether location services with given class names are
 * running. They also save the settings held in Valores fields to the Configuracion table and load
 * them back into Valores and SharedPreferences. The rest convert between an int and its digits and
 * build a progress dialog. The three configuration methods share the static db field, and
 * guardaConfiguracion clears the table before inserting, so recuperaConfiguracion finds exactly
 * the row last saved.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

public class Funciones {

	/**
	 * Reassigned by each configuration method to a fresh writable database, which that method
	 * closes at its end.
	 */
	private static SQLiteDatabase db;
	/**
	 * Request code passed to the Play services error dialog, so the activity can tell its result
	 * apart in the result callback.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Valores.playStore is cleared first, so it reads true only after a successful check. When the
	 * user can resolve the error, a dialog is shown over act, but false is still returned at once.
	 */
	public static boolean checkPlayServices(Activity act) {
		Valores.playStore = false;
		Context context = act.getApplicationContext(); 
	    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
	    int result = googleAPI.isGooglePlayServicesAvailable(context);
	    if (result != ConnectionResult.SUCCESS) {
	    	Valores.playStore = false;
			if(googleAPI.isUserResolvableError(result)) {
	            googleAPI.getErrorDialog(act, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        }
	        return false;
	    }
	    Valores.playStore = true;
	    return true;
	}
	
	/**
	 * Walks every running service (Integer.MAX_VALUE sets no cap) and compares exact fully
	 * qualified class names. The five methods below repeat this scan, each with a different class
	 * name.
	 */
	public static boolean servicioGpsFuncionando(ActivityManager manager) {
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if("torsalin.emergencias.profesionales.LocationTrackingService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static boolean servicioPGpsFuncionando(ActivityManager manager) {
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if("torsalin.emergencias.profesionales.PlayServicesLocationService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static boolean servicioGpsFuncionandoB(ActivityManager manager) {
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if("torsalin.emergencias.profesionales.LocationService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static boolean servicioPGpsFuncionandoB(ActivityManager manager) {
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if("torsalin.emergencias.profesionales.EmergencyLocationService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static boolean servicioGpsFuncionandoC(ActivityManager manager) {
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if("torsalin.emergencias.profesionales.TrackRecordingService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static boolean servicioPGpsFuncionandoC(ActivityManager manager) {
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if("torsalin.emergencias.profesionales.LocationService2".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Switches mobile data through hidden platform members reached by reflection. An apiVersion of
	 * 8 uses the telephony stub's enable/disable methods, and any other value uses
	 * ConnectivityManager's mService field and its setMobileDataEnabled(boolean). True means every
	 * reflective step ran; any exception along the way gives false.
	 */
	public static boolean turnOnDataConnection(boolean enabled, Context context, int apiVersion) {
	    try {
	        if (apiVersion == 8) {
	            TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);          
	            Method getITelephonyMethod = Class.forName(telephonyService.getClass().getName()).getDeclaredMethod("getITelephony");
	            getITelephonyMethod.setAccessible(true);
	            Object ITelephonyStub = getITelephonyMethod.invoke(telephonyService);    
	            Class<?> ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());
	            Method dataConnSwitchmethod;                      
	            if (enabled) {
	                dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("enableDataConnectivity");                 
	            } else {
	                dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("disableDataConnectivity");                 
	            }
	            dataConnSwitchmethod.setAccessible(true);
	            dataConnSwitchmethod.invoke(ITelephonyStub);
	        } else {
	            ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);                          
	            Class<?> conmanClass = Class.forName(conman.getClass().getName());           
	            Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
	            iConnectivityManagerField.setAccessible(true);
	            Object iConnectivityManager = iConnectivityManagerField.get(conman);                             
	            Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
	            Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
	            setMobileDataEnabledMethod.setAccessible(true);
	            setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);        
	        }        
	        return true;             
	    } catch (Exception ex) {
	    	return false;
	    }
	}
	
	/**
	 * Valores.hay_datos is set to the same value as each return. On API 23 and later the active
	 * network's capabilities decide. Older releases accept only a connected Wi-Fi or mobile
	 * network.
	 */
	public static boolean hayDatos(Context ctx) {
	    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm != null)
	    {
	    	NetworkCapabilities capabilities = null;
	    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
	    		Network activeNetwork = cm.getActiveNetwork();
	    		if (activeNetwork != null) {
	    			try {
	    				capabilities = cm.getNetworkCapabilities(activeNetwork);
	    				// If internet plus validated fails, any cellular or Wi-Fi transport still
	    				// counts, so a Wi-Fi link without validated internet returns true.
	    				if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
	    					Valores.hay_datos = true;
	    					return true;
	    				}
	    				if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
	    					Valores.hay_datos = true;
	    					return true;
	    				}
	    			} catch(NullPointerException e) {	    				
	    				Valores.hay_datos = false;
    					return false;
    				}
	    		}
	    	}
	    	else
	    	{
	    		NetworkInfo infAM = cm.getActiveNetworkInfo();
	    		if (infAM != null){
	    			if (infAM.isConnected()){
	    				if (infAM.getType() == ConnectivityManager.TYPE_WIFI){
	    					Valores.hay_datos = true;
	    					return true;
	    				}
	    				if (infAM.getType() == ConnectivityManager.TYPE_MOBILE){
	    					Valores.hay_datos = true;
	    					return true;
	    				}
	    			}
	    		}
	    	}
	    }
	    // Reached with no manager, no active network, or no accepted capability or network type.
	    Valores.hay_datos = false;
	    return false;
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
	 * yields false.
	 */
	public static boolean appInstalledOrNot(String uri, Context ctx) {
	    PackageManager pm = ctx.getPackageManager();
	    boolean app_installed = false;
	    try {
	          pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	          app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	          app_installed = false;
	    }
	    return app_installed ;
	}
	
	/**
	 * Booleans are stored as 1 or 0. recuperaConfiguracion maps 0 to false and any other value to
	 * true, so the two stay in step.
	 */
	public static void guardaConfiguracion(Context ctx) {
    	eliminaConfiguracion(ctx);
		
		SLHConfiguracion conec = new SLHConfiguracion(ctx,"Configuracion", null, 2);
        db = conec.getWritableDatabase();
        ContentValues registro = new ContentValues();
        if (Valores.logueado) {
        	registro.put("logueado", 1);
        } else {
        	registro.put("logueado", 0);
        }        
        registro.put("imei", Valores.imei);
        registro.put("botActivados", Valores.botActivados);
        registro.put("localizador", Valores.localizador);
        if (Valores.localizador_ruta) {
        	registro.put("localizador_ruta", 1);
        } else {
        	registro.put("localizador_ruta", 0);
        }
        if (Valores.en_coche) {
        	registro.put("en_coche", 1);
        } else {
        	registro.put("en_coche", 0);
        }     
        registro.put("vehiculo_id", Valores.vehiculo_id);
        registro.put("navegador", Valores.navegador);
        if (Valores.most_err_gm) {
        	registro.put("most_err_gm", 1);
        } else {
        	registro.put("most_err_gm", 0);
        }
        registro.put("paginaSos", Valores.paginaSos);
        registro.put("receptores_seg", Valores.receptores_seg);
        registro.put("es_oficial", Valores.es_oficial);
        // recuperaConfiguracion reads columns by position, so the table must keep them in the
        // order listed there.
        db.insert("Configuracion", null, registro);
        db.close();
    }
	
	/**
	 * "1=1" matches every row. Removing the table's SQLITE_SEQUENCE entry restarts its
	 * autoincrement counter for the next insert.
	 */
	public static void eliminaConfiguracion(Context ctx) {
		SLHConfiguracion conec = new SLHConfiguracion(ctx,"Configuracion", null, 2);
        db = conec.getWritableDatabase();
        db.delete("Configuracion", "1=1", null);
        db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'Configuracion'");
        db.close();
    }
	
	/**
	 * Reads columns by index: 1 logueado, 2 imei, 3 botActivados, 4 localizador, 5
	 * localizador_ruta, 6 en_coche, 7 vehiculo_id, 8 navegador, 9 most_err_gm, 10 paginaSos, 11
	 * receptores_seg, 12 es_oficial. Each row sets Valores and commits the same values to
	 * settingsCond.dat. An empty table leaves both unchanged. Any return gives 1.
	 */
	public static int recuperaConfiguracion(Context ctx) {
		
		SharedPreferences settings = ctx.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		SLHConfiguracion conec = new SLHConfiguracion(ctx,"Configuracion", null, 2);
		db = conec.getWritableDatabase();		
		Cursor cursor = db.rawQuery("SELECT  * FROM Configuracion", null);
		if (cursor.moveToFirst()) {
		    do {	        	
		    	cursor.getInt(0);
		    	if (cursor.getInt(1) == 0) {
		    		Valores.logueado = false;
		    	} else {
		    		Valores.logueado = true;
		    	}		        	
		    	Valores.imei = cursor.getString(2);
		    	Valores.botActivados = cursor.getInt(3);
		    	Valores.localizador = cursor.getInt(4);
		    	if (cursor.getInt(5) == 0) {
		    		Valores.localizador_ruta = false;
		    	} else {
		    		Valores.localizador_ruta = true;
		    	}
		    	if (cursor.getInt(6) == 0) {
		    		Valores.en_coche = false;
		    	} else {
		    		Valores.en_coche = true;
		    	}
		    	Valores.vehiculo_id = cursor.getString(7);
		    	Valores.navegador = cursor.getInt(8);
		    	if (cursor.getInt(9) == 0) {
		    		Valores.most_err_gm = false;
		    	} else {
		    		Valores.most_err_gm = true;
		    	}
		    	Valores.paginaSos = cursor.getString(10);
		    	Valores.receptores_seg = cursor.getString(11);
		    	Valores.es_oficial = cursor.getInt(12);
		    	
		    	editor.putBoolean("logueado", Valores.logueado);
		    	editor.putString("imei", Valores.imei);
		    	editor.putInt("botActivados", Valores.botActivados);
		    	editor.putInt("localizador", Valores.localizador);		        	
		    	editor.putBoolean("localizador_ruta", Valores.localizador_ruta);
		    	editor.putBoolean("en_coche", Valores.en_coche);
		    	editor.putString("vehiculo_id", Valores.vehiculo_id);
		    	editor.putInt("navegador", Valores.navegador);
		    	editor.putBoolean("most_err_gm", Valores.most_err_gm);
		    	editor.putString("paginaSos", Valores.paginaSos);
		    	editor.putString("receptores_seg", Valores.receptores_seg);
		    	// If putInt raises ClassCastException, the key is removed and that removal
		    	// committed before the int is put again.
		    	try {
		    		editor.putInt("es_oficial", Valores.es_oficial);
		    	} catch (ClassCastException e) {
		    		editor.remove("es_oficial").commit();
		    		editor.putInt("es_oficial", Valores.es_oficial);
		    	}
		    	editor.commit();
		    } while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return 1;
	}
		
	/**
	 * Looks only at the GPS provider; network-based location being on does not make this true.
	 */
	public static boolean isGPSOn(Context cntx){
		
		LocationManager locationManager = (LocationManager)cntx.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gps_enabled){
			return false;
		}
		return true;
	}
	
	/**
	 * Puts glueString between elements, e.g. {"1","2","3"} with "-" gives "1-2-3". An empty array
	 * gives an empty string.
	 */
	public static String implodeArray(String[] inputArray, String glueString) {  
		String output = "";
		if (inputArray.length > 0) {
			StringBuilder sb = new StringBuilder();
			
			sb.append(inputArray[0]);
			for (int i=1; i<inputArray.length; i++) {
				if (!glueString.equals("")) {
					sb.append(glueString);
				}
				sb.append(inputArray[i]);
			}
		
			output = sb.toString();
		}
		return output;  
	}

	/**
	 * Concatenates the elements and parses the result, e.g. {"1","2","3","4","5"} gives 12345.
	 * Fewer than five elements, non-digit text or a value beyond int range, such as ten nines, all
	 * give 11000.
	 */
	public static int arrayToInt(String[] array) {
		if (array.length >= 5) {			
			try {
				return Integer.parseInt(Funciones.implodeArray(array, ""));
			} catch (NumberFormatException e) {
			   return 11000;
			}
		} else {
			return 11000;
		}
	}	
	
	/**
	 * Values under 11000 are raised to 11000 first, so 250 gives {"1","1","0","0","0"} and the
	 * result always has at least five digits. 12345 gives {"1","2","3","4","5"}.
	 */
	public static String[] intToArray(int number) {
		if (number < 11000){
			number = 11000;
		}
		try {
			String str = String.valueOf(number);
			// The lookahead (?!^) splits between characters without a leading empty element, so
			// there is one entry per digit.
			String[] newArray = str.split("(?!^)");
			String[] return_array = new String[str.length()];
			for (int i=0; i<str.length(); i++) {
				return_array[i] = newArray[i];
			}
			return return_array;
		} catch (ArrayIndexOutOfBoundsException e) {
			return new String[] {"1","1","0","0","0"};
		}		
	}
	
	/**
	 * Each position takes a character of DATA chosen uniformly by index, so a character that
	 * appears more than once in DATA is picked more often.
	 */
	public static class GenerateRandomString
	{
	    public static final String DATA  = "a1c2b3a4c5f6d7b8e9a";
	    public static final Random RANDOM = new Random();

	    /**
	     * len 0 gives an empty string. A negative len throws from the StringBuilder constructor.
	     */
	    public static String randomString( int len )
	    {
	        StringBuilder sb = new StringBuilder( len );

	        for( int i = 0; i < len; i++ )
	            sb.append( DATA.charAt( RANDOM.nextInt(DATA.length()) ) );

	        return sb.toString();
	    }

	}
	
	/**
	 * Lays out an indeterminate spinner beside the text and shows the dialog before returning it;
	 * closing it is left to the caller. The dialog can be cancelled.
	 */
	public static AlertDialog setProgressDialog(Context context, String text) {
		LinearLayout llPadding = new LinearLayout(context);
		llPadding.setOrientation(LinearLayout.HORIZONTAL);
		llPadding.setPadding(30, 30, 30, 30);
		llPadding.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llParam.gravity = Gravity.CENTER;
		llPadding.setLayoutParams(llParam);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		progressBar.setPadding(0, 0, 30, 0);
		progressBar.setLayoutParams(llParam);
		// Fresh params for the text, since the first object is already shared by the row and the
		// spinner.
		llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llParam.gravity = Gravity.CENTER;
		TextView tvText = new TextView(context);
		tvText.setText(text);
		tvText.setTextColor(Color.parseColor("#000000"));
		tvText.setTextSize(20);
		tvText.setLayoutParams(llParam);
		llPadding.addView(progressBar);
		llPadding.addView(tvText);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setView(llPadding);
		AlertDialog dialog = builder.create();
		dialog.show();
		// After show(), the window's width and height become WRAP_CONTENT, and its other
		// attributes are copied over unchanged.
		Window window = dialog.getWindow();
		if (window != null) {
			LayoutParams layoutParams = new LayoutParams();
			layoutParams.copyFrom(dialog.getWindow().getAttributes());
			layoutParams.width = LayoutParams.WRAP_CONTENT;
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(layoutParams);
		}
		return dialog;
	}
	
}
