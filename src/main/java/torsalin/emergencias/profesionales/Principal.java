/*
 * Runs the app's main menu screen. onCreate loads the settingsCond.dat preferences into static
 * Valores fields, then shows, enables or greys out each menu row from a flag array, permissions
 * and data availability, and brings the launcher's dynamic shortcuts in line. A tap on the route
 * row starts a worker thread that polls the server for a route. A route reply is decoded, saved in
 * the local Historial table and opened in a navigation app. iniciaLocalizadorRuta and
 * detieneLocalizadorRuta report the route start and stop, start or stop LocationTrackingService,
 * and fall back to delayed resends. Valores is shared with other screens and services, so flags
 * such as bucle_web, navega and pulsadoRuta must be set in the order the methods read them.
 */
package torsalin.emergencias.profesionales;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The menu cannot be left with Back, because onBackPressed does nothing. It closes through
 * buttonSalir or through the rows that start another screen and call finish. Much of its state is
 * static in Valores, so another activity or service can read or change it between calls.
 */
public class Principal extends Activity {
	
	/**
	 * The IntentFilter and every sender must use this action. The receiver is registered as not
	 * exported, so only broadcasts from inside the app reach it.
	 */
	private static final String ACTION_STRING_ACTIVITY = "ToActivity";
	
 	public static final String EXTRA_MESSAGE = "message";
    /**
     * Preference keys in settingsCond.dat that getRegistrationId reads and setRegistrationId
     * writes. Both methods must use the same names, or a stored id looks as if it was saved under
     * another app version.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
 
    // Datos
    LinearLayout llRuta, llRuta1, llSos, llAlertas, llHistorial, llNoticias, llCallejero, llTracks, llRWeb, llAFirmar, llMIncidencias;
    /**
     * Text color doubles as state. gris_oscuro marks an enabled row and gris_claro a disabled one.
     * On buttonRuta, gris_claro together with a gris_oscuro llRuta1 background marks a running
     * route search.
     */
    TextView buttonRuta, buttonSos, buttonAlertas, buttonHistorial, buttonNoticias, buttonCallejero, buttonTracks, buttonRWeb, buttonAFirmar, buttonMIncidencias;
	Button buttonOpciones, buttonSalir;

    /**
     * Application context, set in onCreate before isGPSOn is first called. isGPSOn,
     * backgroundToast and the navigation launches use it, so none of them may run before that
     * assignment. Being static, it outlives this activity instance.
     */
    private static Context context;
	
	// Prefs
	private SQLiteDatabase db;
	
	/**
	 * Shortcut names gathered while onCreate applies the row flags. The finally block hands both
	 * lists to createShortcut, which knows mis_acciones, mi_calendario, accesos and mis_revisiones
	 * and ignores any other name.
	 */
	private List<String> lista_shortcut_enabled = new ArrayList<String>();
	private List<String> lista_shortcut_disabled = new ArrayList<String>();
	
 	/**
 	 * Time of the last accepted tap, from SystemClock.elapsedRealtime. onPulsado uses it to drop
 	 * taps that come within 800 ms of it.
 	 */
 	private long tiempoPulsado = 0;
 	
 	int bv = android.os.Build.VERSION.SDK_INT;
 	
 	/**
 	 * Replaced with a new CustomAlert each time iniciaLocalizadorRuta or a bucle_envia_estado
 	 * attempt sends a request.
 	 */
 	CustomAlert progressDialogGen = null;

 	/**
 	 * Holds the navigation chooser built by inicia_navegador, so onPause can dismiss it.
 	 */
 	private AlertDialog NavegaDialog = null;
 	
    /**
     * Shared client. Every bucle_envia_estado attempt assigns a new instance here and sends
     * through it. Before each poll, bucle_ruta_web cancels this client's running calls tagged
     * AN_solicitar_ruta. The status calls carry that same tag, so a poll can cancel a status
     * report in flight; that report then counts as a failed attempt and is sent again.
     */
    OkHttpClient client;

    /**
     * Increased each time a route polling thread is started; an older thread ends when it sees a
     * newer value.
     */
    private static volatile int generacion_bucle_web = 0;
    
	// Recepción de mensajes dirigidos a la actividad
 	private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
 	    @Override
 	    public void onReceive(Context context, Intent intent) {
 	        String action = intent.getAction();
 	        if (action != null && action.equalsIgnoreCase(ACTION_STRING_ACTIVITY)){
 	        	// traer el mensaje recibido y actuar según su tipo
 	        	String msj = intent.getExtras().getString("msj");
 	        	// The three checks are independent and compare the trimmed text, so a message
 	        	// triggers only the action whose prefix it matches. An unknown message does
 	        	// nothing.
 	        	if (msj != null && msj.trim().startsWith("Nueva ruta recibida.")) {
 					marcaBotRuta();
 	        	}
 	        	if (msj != null && msj.trim().startsWith("Nueva noticia recibida.")) {
 					marcaBotNoticia();
 	        	}
 	        	if (msj != null && msj.trim().startsWith("Nueva Incidencia recibida.")) {
 					marcaBotIncidencias();
 	        	}
 	        }
 	    }
 	};
 	
 	/**
 	 * Number of status resends scheduled by bucle_envia_estado. When it reaches max_cont_envios,
 	 * the next call clears Valores.bucle_estado and resets the count to 0, which ends the chain.
 	 * With 10, that allows ten delayed attempts before the stop. The count is reset only there, so
 	 * it carries over from one chain to the next.
 	 */
 	int cont_envios = 0;
 	int max_cont_envios = 10;
 	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which comes later in this
		// method.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Log.e("PRINCIPAL 94","Principal onCreate()");
		
		// PATH_LOCAL is resolved only while it is blank. creaCarpetas, called below, builds every
		// folder path from it.
		if (Valores.PATH_LOCAL.trim().equals("")) {
			Valores.obtieneRutaLocal(getApplicationContext());
		}
		
		// The token arrives asynchronously, after onCreate has already loaded firebaseToken and
		// firebaseTokenRegistrado itself, so the listener's values replace those. Nothing is
		// written to the preferences here; only the Valores fields change.
		FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed token request leaves the token and the registration flag as
                        // they were loaded.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        Valores.nuevoFirebaseToken = task.getResult();
                        
                        SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
                		Valores.firebaseTokenRegistrado = settings.getBoolean("firebaseTokenRegistrado", false);
                		Valores.firebaseToken = settings.getString("firebaseToken", "");
                		
                		// An empty token is ignored. A token that differs from the stored one
                		// clears firebaseTokenRegistrado, so the new token is treated as not yet
                		// registered.
                		if (!Valores.nuevoFirebaseToken.equals("")) {
	                		if (!Valores.firebaseToken.equals(Valores.nuevoFirebaseToken)) {
	                			Valores.firebaseTokenRegistrado = false;
	                			Valores.firebaseToken = Valores.nuevoFirebaseToken;
	                		}
                		}
                    }
                });
		
		Funciones.hayDatos(getApplicationContext());
		
        if (activityReceiver != null){
			IntentFilter activityIntentFilter = new IntentFilter(ACTION_STRING_ACTIVITY);
			// Registered with RECEIVER_NOT_EXPORTED. onDestroy unregisters it, so every onCreate
			// must be matched by that call.
			ContextCompat.registerReceiver(this, activityReceiver, activityIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
		
		// Must come before every findViewById below, including the logo lookup and the one inside
		// marcaEstado.
		setContentView(R.layout.activity_principal);
		
	    SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		    
	    Valores.paginaSos  = settings.getString("paginaSos", "");
	    
		// Marks the app as running and persists that at once with commit, so code reading
		// app_funcionando sees it. buttonSalir and onDestroy write false.
		Valores.funcionando = true;
		editor.putBoolean("app_funcionando", Valores.funcionando);
		editor.commit();
		    
		Valores.logueado = settings.getBoolean("logueado", false);
		Valores.imei = settings.getString("imei", "");
		// Default used when no flags are stored. Funciones.intToArray turns the stored int into
		// the per-row strings checked further down.
		Valores.botActivados = settings.getInt("botActivados", 110000);
		// -1 means localizador_seg has never been written. The block further down fills it from
		// the key localizador.
		Valores.localizador = settings.getInt("localizador_seg", -1);
		Valores.localizador_ruta = settings.getBoolean("localizador_ruta", false);
		Valores.en_coche = settings.getBoolean("en_coche", true);
		Valores.vehiculo_id = settings.getString("vehiculo_id", "");
		Valores.navegador = settings.getInt("navegador", 0);
		Valores.most_err_gm = settings.getBoolean("most_err_gm", false);
		Valores.paginaSos = settings.getString("paginaSos", "");
		Valores.receptores_seg = settings.getString("receptores_seg", "");
		// Reset before the read below, so a fallback that finds false leaves 0.
		Valores.es_oficial = 0;
		Valores.permiso_accesos = settings.getBoolean("permiso_accesos", false);
		Valores.permiso_rrmm = settings.getBoolean("permiso_rrmm", false);
		Valores.permiso_agenda = settings.getBoolean("permiso_agenda", false);
		Valores.firebaseTokenRegistrado = settings.getBoolean("firebaseTokenRegistrado", false);
		Valores.firebaseToken = settings.getString("firebaseToken", "");
		
		creaCarpetas(getApplicationContext());
		
		// The stored es_oficial may be a boolean rather than an int, and then getInt throws
		// ClassCastException. The boolean is mapped to 1 for true or 0 for false. The key is then
		// removed and rewritten as an int, so the next start reads it directly.
		try {
			Valores.es_oficial = settings.getInt("es_oficial", 0);
		} catch (ClassCastException e) {
			// No es un entero
			if (settings.getBoolean("es_oficial", false)) {
				Valores.es_oficial = 1;
			}
			editor.remove("es_oficial").commit();
			editor.putInt("es_oficial", Valores.es_oficial).commit();
		}
		
		// Actualizar localizador por si hay valores anteriores en localizador
		if (Valores.localizador == -1) {
			// Copies the value under the key localizador into localizador_seg and saves it, so the
			// -1 case is met only once. Example: localizador 1 stored and no localizador_seg gives
			// localizador_seg 1; with neither key stored it becomes 0.
			Valores.localizador = settings.getInt("localizador", 0);
			editor.putInt("localizador_seg", Valores.localizador);
			editor.commit();
		}
		
		if (!Valores.paginaSos.equals("")) {
			// Distribuye los datos en los elementos correspondientes
			String[] ParamSplt = Valores.paginaSos.split("\\|");
			if (ParamSplt.length == 3) {
				String logo = ParamSplt[0];
		        
				ImageView IconImage = findViewById(R.id.logoEmpresa);
	        	
		        UrlImageViewHelper.setUrlDrawable(IconImage, logo);
			}
        }
		
		context = getApplicationContext();
		
	    // Comprobar que el GPS esté activo
	    if (!isGPSOn()) {
	    	turnGPSOn(context);
	    }
	    // Comprobar versión de la aplicación de GoogleMaps
	    int versionMaps = 0;
	    List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
	    for(int i=0;i<packs.size();i++) {
		    PackageInfo p = packs.get(i);
		    if (p.packageName.contains("com.google.android.apps.maps")) {
		    	versionMaps = p.versionCode;
		    }
	    }
	    if (versionMaps > 0) {
		    // Hay mapas
		    if (versionMaps > 704001123 && !Valores.most_err_gm) {
		    	Valores.most_err_gm = true;
		    	editor.putBoolean("most_err_gm", Valores.most_err_gm);
				editor.commit();
		    }
	    }
	    // Ver si hay datos guardados anteriormente para enviar
	    if (Funciones.hayDatos(getApplicationContext())) {
	    	envia_puntos_anteriores();
	    }
	    
	    // Sets the status logo from the stored locator mode, data, GPS and track recording.
	    // onResume and the route start and stop reports call it again.
	    marcaEstado();
	    
        llRuta = findViewById(R.id.llRuta); 
        llRuta1 = findViewById(R.id.llRuta1); 
        buttonRuta = findViewById(R.id.buttonRuta); 
        llSos = findViewById(R.id.llSos); 
        buttonSos = findViewById(R.id.buttonSos); 
		llAlertas = findViewById(R.id.llAlertas);  
        buttonAlertas = findViewById(R.id.buttonAlertas); 
        llHistorial = findViewById(R.id.llHistorial); 
        buttonHistorial = findViewById(R.id.buttonHistorial); 
        llNoticias = findViewById(R.id.llNoticias); 
        buttonNoticias = findViewById(R.id.buttonNoticias); 
        llCallejero = findViewById(R.id.llCallejero); 
        buttonCallejero = findViewById(R.id.buttonCallejero); 
        llTracks = findViewById(R.id.llTracks); 
        buttonTracks = findViewById(R.id.buttonTracks); 
        llRWeb = findViewById(R.id.llRWeb); 
        buttonRWeb = findViewById(R.id.buttonRWeb); 
        llAFirmar = findViewById(R.id.llAFirmar); 
        buttonAFirmar = findViewById(R.id.buttonAFirmar); 
        llMIncidencias = findViewById(R.id.llMIncidencias); 
        buttonMIncidencias = findViewById(R.id.buttonMIncidencias); 
        
        buttonOpciones = findViewById(R.id.buttonOpciones);
        buttonSalir = findViewById(R.id.buttonSalir);
		
		Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
		
		buttonRuta.setTypeface(myTypeface); 
		buttonSos.setTypeface(myTypeface); 
		buttonAlertas.setTypeface(myTypeface); 
		buttonHistorial.setTypeface(myTypeface); 
		buttonNoticias.setTypeface(myTypeface); 
		buttonCallejero.setTypeface(myTypeface); 
		buttonTracks.setTypeface(myTypeface); 
		buttonRWeb.setTypeface(myTypeface); 
		buttonAFirmar.setTypeface(myTypeface); 
		buttonMIncidencias.setTypeface(myTypeface); 
		buttonOpciones.setTypeface(myTypeface);
		buttonSalir.setTypeface(myTypeface);

		// Every row starts hidden. Only the flag checks below make a row visible, so a row whose
		// flag is not "1" stays hidden.
		llRuta.setVisibility(View.GONE); 
		llSos.setVisibility(View.GONE); 
		llAlertas.setVisibility(View.GONE); 
		llHistorial.setVisibility(View.GONE); 
		llNoticias.setVisibility(View.GONE); 
		llNoticias.setVisibility(View.GONE); 
		llCallejero.setVisibility(View.GONE); 
		llTracks.setVisibility(View.GONE); 
		llRWeb.setVisibility(View.GONE); 
		llAFirmar.setVisibility(View.GONE); 
		llMIncidencias.setVisibility(View.GONE); 
		
		try {
			// Each row reads its own index of flags inside its own try, so a short array or a null
			// element affects only that row. The catch blocks pick a fallback per row. Route, SOS
			// and history are shown; news is hidden; street map and tracks stay hidden. Incidents,
			// web resources, access signing and alerts are disabled, and their visibility is left
			// as it was.
			String[] flags = Funciones.intToArray(Valores.botActivados);
			try {
				// Flag index 0 controls the route row. It is visible when the flag is "1" but
				// usable only with Valores.hay_datos, since the route is requested over the
				// network.
				if (flags[0].trim().equals("1")){
					llRuta.setVisibility(View.VISIBLE); 
					if (!Valores.hay_datos) {
						buttonRuta.setTextColor(getResources().getColor(R.color.gris_claro));
						llRuta.setEnabled(false);
						buttonRuta.setEnabled(false);
					} else {
						buttonRuta.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llRuta.setEnabled(true);
						buttonRuta.setEnabled(true);
					}
				}
			} catch (NullPointerException ex) {
					llRuta.setVisibility(View.VISIBLE); 
					if (!Valores.hay_datos) {
						buttonRuta.setTextColor(getResources().getColor(R.color.gris_claro));
						llRuta.setEnabled(false);
						buttonRuta.setEnabled(false);
					} else {
						buttonRuta.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llRuta.setEnabled(true);
						buttonRuta.setEnabled(true);
					}
			} catch (ArrayIndexOutOfBoundsException aioob) {
					llRuta.setVisibility(View.VISIBLE); 
					if (!Valores.hay_datos) {
						buttonRuta.setTextColor(getResources().getColor(R.color.gris_claro));
						llRuta.setEnabled(false);
						buttonRuta.setEnabled(false);
					} else {
						buttonRuta.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llRuta.setEnabled(true);
						buttonRuta.setEnabled(true);
					}
			}
			
			try {
				if (flags[1].trim().equals("1")){
					llSos.setVisibility(View.VISIBLE); 
				}
			} catch (NullPointerException ex) {
					llSos.setVisibility(View.VISIBLE); 
			} catch (ArrayIndexOutOfBoundsException aioob) {
					llSos.setVisibility(View.VISIBLE); 
			}
			
			try {
				if (flags[2].trim().equals("1")){
					llHistorial.setVisibility(View.VISIBLE); 
					// The history row stays usable without data when the third-party navigation
					// package named here is installed. Example: hay_datos false with that package
					// present gives a dark, enabled row; with both missing the row is grey and
					// disabled.
					if (!Valores.hay_datos && !Funciones.appInstalledOrNot("com.sygic.aura", getApplicationContext())) {
						buttonHistorial.setTextColor(getResources().getColor(R.color.gris_claro));
						llHistorial.setEnabled(false);
						buttonHistorial.setEnabled(false);
					} else {
						buttonHistorial.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llHistorial.setEnabled(true);
						buttonHistorial.setEnabled(true);
					}
				}
			} catch (NullPointerException ex) {
					llHistorial.setVisibility(View.VISIBLE); 
					if (!Valores.hay_datos && !Funciones.appInstalledOrNot("com.sygic.aura", getApplicationContext())) {
						buttonHistorial.setTextColor(getResources().getColor(R.color.gris_claro));
						llHistorial.setEnabled(false);
						buttonHistorial.setEnabled(false);
					} else {
						buttonHistorial.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llHistorial.setEnabled(true);
						buttonHistorial.setEnabled(true);
					}
			} catch (ArrayIndexOutOfBoundsException aioob) {
					llHistorial.setVisibility(View.VISIBLE); 
					if (!Valores.hay_datos && !Funciones.appInstalledOrNot("com.sygic.aura", getApplicationContext())) {
						buttonHistorial.setTextColor(getResources().getColor(R.color.gris_claro));
						llHistorial.setEnabled(false);
						buttonHistorial.setEnabled(false);
					} else {
						buttonHistorial.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llHistorial.setEnabled(true);
						buttonHistorial.setEnabled(true);
					}
			}
			
			try {
				if (flags[3].trim().equals("1")){
					llNoticias.setVisibility(View.VISIBLE); 
					buttonNoticias.setVisibility(View.VISIBLE);
					
					if (Valores.hay_datos) {
						// Besides data, the news row needs READ_EXTERNAL_STORAGE below API 33
						// (TIRAMISU). From API 33 on, the permission check is skipped.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(Principal.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							buttonNoticias.setTextColor(getResources().getColor(R.color.gris_oscuro));
							llNoticias.setEnabled(true);
							buttonNoticias.setEnabled(true);
						} else {
							buttonNoticias.setTextColor(getResources().getColor(R.color.gris_claro));
							llNoticias.setEnabled(false);
							buttonNoticias.setEnabled(false);
						}
					} else {
						buttonNoticias.setTextColor(getResources().getColor(R.color.gris_claro));
						llNoticias.setEnabled(false);
						buttonNoticias.setEnabled(false);
					}
				}else {
					// A news flag other than "1", or a missing one, hides the row. Route, SOS and
					// history instead stay shown when their flag is missing.
					llNoticias.setVisibility(View.GONE); 
				}
			} catch (NullPointerException ex) {
					llNoticias.setVisibility(View.GONE); 
			} catch (ArrayIndexOutOfBoundsException aioob) {
					llNoticias.setVisibility(View.GONE); 
			}
			
			try {
				// Flag 4 is the street map row. When the flag is absent, the row stays hidden and
				// nothing is logged.
				if (flags[4].trim().equals("1")){
					llCallejero.setVisibility(View.VISIBLE); 
					if (!Valores.hay_datos) {
						buttonCallejero.setTextColor(getResources().getColor(R.color.gris_claro));
						llCallejero.setEnabled(false);
						buttonCallejero.setEnabled(false);
					} else {
						buttonCallejero.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llCallejero.setEnabled(true);
						buttonCallejero.setEnabled(true);
					}
				}
			} catch (NullPointerException ex) {
			} catch (ArrayIndexOutOfBoundsException aioob) {
			}
				
			try {
				// Flag 5 is the tracks row, which is enabled whether or not there is data.
				if (flags[5].trim().equals("1")){
					llTracks.setVisibility(View.VISIBLE);
					buttonTracks.setTextColor(getResources().getColor(R.color.gris_oscuro));
					llTracks.setEnabled(true);
					buttonTracks.setEnabled(true);
				}
			} catch (NullPointerException ex) {
			} catch (ArrayIndexOutOfBoundsException aioob) {
			}
			
			try {
				// Flag 6 is the incidents row. When the flag is missing, the row is disabled but
				// keeps its hidden state.
				if (flags[6].trim().equals("1")) {
					llMIncidencias.setVisibility(View.VISIBLE); 
					if (!Valores.hay_datos) {
						buttonMIncidencias.setTextColor(getResources().getColor(R.color.gris_claro));
						llMIncidencias.setEnabled(false);
						buttonMIncidencias.setEnabled(false);
					} else {
						buttonMIncidencias.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llMIncidencias.setEnabled(true);
						buttonMIncidencias.setEnabled(true);
					}
					
				}
			} catch (NullPointerException ex) {
				buttonMIncidencias.setTextColor(getResources().getColor(R.color.gris_claro));
				llMIncidencias.setEnabled(false);
				buttonMIncidencias.setEnabled(false);
			} catch (ArrayIndexOutOfBoundsException aioob) {
				buttonMIncidencias.setTextColor(getResources().getColor(R.color.gris_claro));
				llMIncidencias.setEnabled(false);
				buttonMIncidencias.setEnabled(false);
			}
			
			try {
				// Flag 7 shows the web resources row and lists its calendar and actions shortcuts
				// as enabled. Any other value, or a missing flag, lists them as disabled, so
				// createShortcut can disable copies that already exist.
				if (flags[7].trim().equals("1")){
					llRWeb.setVisibility(View.VISIBLE);
					lista_shortcut_enabled.add("mi_calendario");
					lista_shortcut_enabled.add("mis_acciones");
					if (!Valores.hay_datos) {
						buttonRWeb.setTextColor(getResources().getColor(R.color.gris_claro));
						llRWeb.setEnabled(false);
						buttonRWeb.setEnabled(false);
					} else {
						buttonRWeb.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llRWeb.setEnabled(true);
						buttonRWeb.setEnabled(true);
					}
				} else {
					lista_shortcut_disabled.add("mi_calendario");
					lista_shortcut_disabled.add("mis_acciones");
				}
			} catch (NullPointerException ex) {
				Log.e("Principal","Principal shortcut 530 NullPointerException ex:"+ex);
				buttonRWeb.setTextColor(getResources().getColor(R.color.gris_claro));
				llRWeb.setEnabled(false);
				buttonRWeb.setEnabled(false);
				lista_shortcut_disabled.add("mi_calendario");
				lista_shortcut_disabled.add("mis_acciones");
			} catch (ArrayIndexOutOfBoundsException aioob) {
				Log.e("Principal","Principal shortcut 535 ArrayIndexOutOfBoundsException exception:"+aioob);
				buttonRWeb.setTextColor(getResources().getColor(R.color.gris_claro));
				llRWeb.setEnabled(false);
				buttonRWeb.setEnabled(false);
				lista_shortcut_disabled.add("mi_calendario");
				lista_shortcut_disabled.add("mis_acciones");
			}
			
			try {
				// Access signing has no flag index. It depends only on permiso_accesos, which also
				// decides whether the accesos shortcut is enabled or disabled.
				if (Valores.permiso_accesos) {
					llAFirmar.setVisibility(View.VISIBLE);
					lista_shortcut_enabled.add("accesos");
					if (!Valores.hay_datos) {
						buttonAFirmar.setTextColor(getResources().getColor(R.color.gris_claro));
						llAFirmar.setEnabled(false);
						buttonAFirmar.setEnabled(false);
					} else {
						buttonAFirmar.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llAFirmar.setEnabled(true);
						buttonAFirmar.setEnabled(true);
					}
				}else {
					lista_shortcut_disabled.add("accesos");
				}
			} catch (NullPointerException ex) {
				Log.e("Principal","Principal shortcut 563 NullPointerException ex:"+ex);
				buttonAFirmar.setTextColor(getResources().getColor(R.color.gris_claro));
				llAFirmar.setEnabled(false);
				buttonAFirmar.setEnabled(false);
				lista_shortcut_disabled.add("accesos");
			} catch (ArrayIndexOutOfBoundsException aioob) {
				Log.e("Principal","Principal shortcut 568 ArrayIndexOutOfBoundsException exception:"+aioob);
				buttonAFirmar.setTextColor(getResources().getColor(R.color.gris_claro));
				llAFirmar.setEnabled(false);
				buttonAFirmar.setEnabled(false);
				lista_shortcut_disabled.add("accesos");
			}
			
			Log.e("Principal","Principal Valores.permiso_rrmm:"+Valores.permiso_rrmm);
			try {
				// The reviews permission reuses the web resources row. llRWeb becomes visible if
				// flag 7, permiso_rrmm or permiso_agenda allows it. Its enabled state comes from
				// the last of these blocks that ran, and each of them sets it from hay_datos.
				if (Valores.permiso_rrmm) {
					lista_shortcut_enabled.add("mis_revisiones");
					llRWeb.setVisibility(View.VISIBLE);
					if (!Valores.hay_datos) {
						buttonRWeb.setTextColor(getResources().getColor(R.color.gris_claro));
						llRWeb.setEnabled(false);
						buttonRWeb.setEnabled(false);
					} else {
						buttonRWeb.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llRWeb.setEnabled(true);
						buttonRWeb.setEnabled(true);
					}
				} else {
					lista_shortcut_disabled.add("mis_revisiones");
				}
			} catch (NullPointerException ex) {
				Log.e("Principal","Principal shortcut 600 NullPointerException ex:"+ex);
				buttonRWeb.setTextColor(getResources().getColor(R.color.gris_claro));
				llRWeb.setEnabled(false);
				buttonRWeb.setEnabled(false);
				lista_shortcut_disabled.add("mis_revisiones");
			} catch (ArrayIndexOutOfBoundsException aioob) {
				Log.e("Principal","Principal shortcut 603 ArrayIndexOutOfBoundsException exception:"+aioob);
				buttonRWeb.setTextColor(getResources().getColor(R.color.gris_claro));
				llRWeb.setEnabled(false);
				buttonRWeb.setEnabled(false);
				lista_shortcut_disabled.add("mis_revisiones");
			}
			Log.e("Principal","Principal Agenda:"+Valores.permiso_agenda);
			// The agenda permission only affects the row and adds no shortcut.
			if (Valores.permiso_agenda) {
				llRWeb.setVisibility(View.VISIBLE);
				if (!Valores.hay_datos) {
					buttonRWeb.setTextColor(getResources().getColor(R.color.gris_claro));
					llRWeb.setEnabled(false);
					buttonRWeb.setEnabled(false);
				} else {
					buttonRWeb.setTextColor(getResources().getColor(R.color.gris_oscuro));
					llRWeb.setEnabled(true);
					buttonRWeb.setEnabled(true);
				}
			}
			
			try {
				// Flag 8 is the alerts row. When the flag is missing, the row is disabled and
				// keeps its hidden state.
				if (flags[8].trim().equals("1")){
					llAlertas.setVisibility(View.VISIBLE);
					if (!Valores.hay_datos) {
						buttonAlertas.setTextColor(getResources().getColor(R.color.gris_claro));
						llAlertas.setEnabled(false);
						buttonAlertas.setEnabled(false);
					} else {
						buttonAlertas.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llAlertas.setEnabled(true);
						buttonAlertas.setEnabled(true);
					}
				}
			} catch (NullPointerException ex) {
				buttonAlertas.setTextColor(getResources().getColor(R.color.gris_claro));
				llAlertas.setEnabled(false);
				buttonAlertas.setEnabled(false);
			} catch (ArrayIndexOutOfBoundsException aioob) {
				buttonAlertas.setTextColor(getResources().getColor(R.color.gris_claro));
				llAlertas.setEnabled(false);
				buttonAlertas.setEnabled(false);
			}
			
		} catch(NullPointerException ex) {
				// Handles a NullPointerException that the per-row handlers did not catch, for
				// example one from intToArray or from the agenda block. It falls back to showing
				// the route and SOS rows.
				llRuta.setVisibility(View.VISIBLE); 
				if (!Valores.hay_datos) {
					buttonRuta.setTextColor(getResources().getColor(R.color.gris_claro));
					llRuta.setEnabled(false);
					buttonRuta.setEnabled(false);
				} else {
					buttonRuta.setTextColor(getResources().getColor(R.color.gris_oscuro));
					llRuta.setEnabled(true);
					buttonRuta.setEnabled(true);
				}
				llSos.setVisibility(View.VISIBLE); 
		} finally {
			// Runs even after an exception, so the shortcuts follow whatever names were gathered
			// up to that point. Dynamic shortcuts need API 25 (N_MR1).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
				createShortcut(lista_shortcut_enabled,lista_shortcut_disabled);
			}
		}
			
		
		// Replays a pending action, so the menu opens straight into it: the route search, the news
		// screen or the incidents screen. The news and incidents paths finish this activity.
		if (Valores.clickRuta){
			// Realizar la acción equivalente a pulsar el botón Ruta
			marcaBotRuta();
		} else if (Valores.clickNoticia) { 
			marcaBotNoticia();
		} else if (Valores.clickIncidencia) {
			marcaBotIncidencias();
		} else if (Valores.de_opciones) {
			// Volver a la configuración anterior sin retardo
			if (Valores.pulsadoRuta) {
				// Coming back from the settings with a route search marked active restores its
				// look and flags, using the initial delay. bucle_web is set, but no polling thread
				// is started here.
				Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
				Valores.navega = true;
				Valores.pulsadoRuta = true;
				buttonRuta.setTextColor(getResources().getColor(R.color.gris_claro));
				llRuta1.setBackgroundResource(R.color.gris_oscuro);
				Valores.bucle_web = true;
			}
		}
		
	
	}
	
	/**
	 * Brings the launcher's dynamic shortcuts in line with the two name lists. An enabled name
	 * whose id already exists is rebuilt and queued for updateShortcuts; a new one is queued for
	 * addDynamicShortcuts. A disabled name whose id exists is queued for disableShortcuts.
	 */
	private	void createShortcut(List<String> enabled,List<String> disabled) {
		// ShortcutManager exists only from API 25; onCreate checks the same level before calling.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}

		ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
		// Mutable copy of the current shortcuts. Rebuilt shortcuts whose id is already present are
		// appended to it, and the whole list is then passed to updateShortcuts.
		final List<ShortcutInfo> lista_existentes = new ArrayList<ShortcutInfo>(shortcutManager.getDynamicShortcuts());
		final List<ShortcutInfo> lista_nuevos = new ArrayList<ShortcutInfo>();
		List<String> lista_ya_existentes = new ArrayList<String>();
		List<String> lista_nuevos_add = new ArrayList<String>();
		List<String> lista_disabled = new ArrayList<String>();
		
		// Lista de los shortcuts ya existentes
		List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
		if (shortcuts.size() > 0) {
			for (int i=0;i<shortcuts.size();i++) {
				lista_ya_existentes.add(shortcuts.get(i).getId());
				Log.e("Principal","Principal shortcut existentes ANTES id:"+shortcuts.get(i).getId());
			}
		} else {
			Log.e("Principal","Principal shortcut existentes NO hay ninguno");
		}
		
		if (enabled != null && enabled.size() > 0 && enabled != null) {
			for (int i=0;i<enabled.size();i++) {
					switch (enabled.get(i)) {
						case "mis_acciones":
							Log.e("Principal","Principal shortcut Mis Acciones");
							Intent shortcut_acciones = new Intent(Principal.this, RecursosWeb.class);
							Bundle bundle_acciones = new Bundle();
					    	bundle_acciones.putString("destino", "mis_acciones");
					    	shortcut_acciones.putExtras(bundle_acciones);
					    	shortcut_acciones.setAction(Intent.ACTION_VIEW);
					    	// Each of these shortcuts opens RecursosWeb with the extra destino
					    	// naming the page, and its intent carries ACTION_VIEW. The id given
					    	// here is the one the existence and disable tests look for.
					    	ShortcutInfo shortcut_acciones_new = new ShortcutInfo.Builder(Principal.this, "shortcut_mis_acciones")
					        .setShortLabel(getString(R.string.recursos_mis_acciones_short))
					        .setLongLabel(getString(R.string.recursos_mis_acciones_long))
					        .setDisabledMessage(getString(R.string.recursos_mis_acciones_disabled))
					        .setIcon(Icon.createWithResource(Principal.this, R.drawable.mis_acciones))
					        .setIntent(shortcut_acciones)
					        .build();
					    	if (!lista_ya_existentes.isEmpty()) {
					    		boolean existeYa = false;
						    	for (String pos:lista_ya_existentes) {
									// Existence is a substring test, so any existing id that
									// contains the text counts. Example: with existing ids
									// ["shortcut_mis_acciones"], mis_acciones goes to the update
									// list and nothing is added.
									if (pos.contains("shortcut_mis_acciones")) {
										lista_existentes.add(shortcut_acciones_new);
										existeYa = true;
									}
								}
						    	if (!existeYa) {
						    		lista_nuevos_add.add("shortcut_mis_acciones");
									lista_nuevos.add(shortcut_acciones_new);
						    	}
					    	} else {
								// Ninguno ya existente
					    		lista_nuevos_add.add("shortcut_mis_acciones");
								lista_nuevos.add(shortcut_acciones_new);
							}
					    	break;
						case "mi_calendario":
							Log.e("Principal","Principal shortcut Mi Calendario");
							Intent shortcut_mi_calendario = new Intent(Principal.this, RecursosWeb.class);
							Bundle bundle_calendario = new Bundle();
					    	bundle_calendario.putString("destino", "mi_calendario");
					    	shortcut_mi_calendario.putExtras(bundle_calendario);
					    	shortcut_mi_calendario.setAction(Intent.ACTION_VIEW);
					    	ShortcutInfo shortcut_calendario = new ShortcutInfo.Builder(Principal.this, "shortcut_mi_calendario")
					        .setShortLabel(getString(R.string.recursos_mi_calendario_short))
					        .setLongLabel(getString(R.string.recursos_mi_calendario_long))
					        .setDisabledMessage(getString(R.string.recursos_mi_calendario_disabled))
					        .setIcon(Icon.createWithResource(Principal.this, R.drawable.mi_calendario))
					        .setIntent(shortcut_mi_calendario)
					        .build();
					    	if (!lista_ya_existentes.isEmpty()) {
					    		boolean existeYa = false;
						    	for (String pos:lista_ya_existentes) {
									if (pos.contains("shortcut_mi_calendario")) {
										lista_existentes.add(shortcut_calendario);
										existeYa = true;
									}
								}
						    	if (!existeYa) {
						    		lista_nuevos_add.add("shortcut_mi_calendario");
									lista_nuevos.add(shortcut_calendario);
						    	}
					    	} else {
								// Ninguno ya existente
					    		lista_nuevos_add.add("shortcut_mi_calendario");
								lista_nuevos.add(shortcut_calendario);
							}
					    	break;
						case "accesos":
							Log.e("Principal","Principal shortcut AcceSOS");
							Intent shortcut_accesos = new Intent(Principal.this, AccesosFirma.class);
					    	shortcut_accesos.setAction(Intent.ACTION_VIEW);
					    	// This shortcut opens AccesosFirma and uses the bare id accesos, so
					    	// the substring tests for it match any id containing accesos.
					    	ShortcutInfo shortcut_firmar = new ShortcutInfo.Builder(Principal.this, "accesos")
					        .setShortLabel(getString(R.string.acceso_firmar_short))
					        .setLongLabel(getString(R.string.acceso_firmar_long))
					        .setDisabledMessage(getString(R.string.acceso_firmar_disabled))
					        .setIcon(Icon.createWithResource(Principal.this, R.drawable.acc_firmar_p))
					        .setIntent(shortcut_accesos)
					        .build();
					    	if (!lista_ya_existentes.isEmpty()) {
					    		boolean existeYa = false;
						    	for (String pos:lista_ya_existentes) {
									if (pos.contains("accesos")) {
										lista_existentes.add(shortcut_firmar);
										existeYa = true;
									}
								}
						    	if (!existeYa) {
						    		lista_nuevos_add.add("accesos");
									lista_nuevos.add(shortcut_firmar);
						    	}
					    	} else {
								// Ninguno ya existente
					    		lista_nuevos_add.add("accesos");
								lista_nuevos.add(shortcut_firmar);
							}
					    	break;
						case "mis_revisiones":
							Log.e("Principal","Principal shortcut Mis Revisiones");
							Intent shortcut_revisiones = new Intent(Principal.this, RecursosWeb.class);
							Bundle bundle_revisiones = new Bundle();
					    	bundle_revisiones.putString("destino", "mis_revisiones");
					    	shortcut_revisiones.putExtras(bundle_revisiones);
					    	shortcut_revisiones.setAction(Intent.ACTION_VIEW);
					    	ShortcutInfo shortcut_revisiones_new = new ShortcutInfo.Builder(Principal.this, "shortcut_mis_revisiones")
					        .setShortLabel(getString(R.string.recursos_mis_revisiones_short))
					        .setLongLabel(getString(R.string.recursos_mis_revisiones_long))
					        .setDisabledMessage(getString(R.string.recursos_mis_revisiones_disabled))
					        .setIcon(Icon.createWithResource(Principal.this, R.drawable.mis_revisiones))
					        .setIntent(shortcut_revisiones)
					        .build();
					    	if (!lista_ya_existentes.isEmpty()) {
					    		boolean existeYa = false;
						    	for (String pos:lista_ya_existentes) {
									if (pos.contains("shortcut_mis_revisiones")) {
										lista_existentes.add(shortcut_revisiones_new);
										existeYa = true;
									}
								}
						    	if (!existeYa) {
						    		lista_nuevos_add.add("shortcut_mis_revisiones");
									lista_nuevos.add(shortcut_revisiones_new);
						    	}
					    	} else {
								// Ninguno ya existente
					    		lista_nuevos_add.add("shortcut_mis_revisiones");
								lista_nuevos.add(shortcut_revisiones_new);
							}
					    	break;
					}
				}
		}
		
		// A disabled name matters only when a shortcut with that id already exists; otherwise
		// there is nothing to disable.
		if (disabled != null && disabled.size() > 0 && disabled != null) {
			for (int i=0;i<disabled.size();i++) {
					switch (disabled.get(i)) {
						case "mis_acciones":
							Log.e("Principal","Principal Mis Acciones shortcut disabled");
							if (!lista_ya_existentes.isEmpty()) {
						    	for (String pos:lista_ya_existentes) {
									if (pos.contains("shortcut_mis_acciones")) {
										lista_disabled.add("shortcut_mis_acciones");
									}
								}
							}
							break;
						case "accesos":
							Log.e("Principal","Principal shortcut AcceSOS disabled");
							if (!lista_ya_existentes.isEmpty()) {
						    	for (String pos:lista_ya_existentes) {
									if (pos.contains("accesos")) {
										lista_disabled.add("accesos");
									}
								}
							}
							break;
						case "mis_revisiones":
							Log.e("Principal","Principal shortcut Mis Revisiones disabled");
							if (!lista_ya_existentes.isEmpty()) {
						    	for (String pos:lista_ya_existentes) {
									if (pos.contains("shortcut_mis_revisiones")) {
										lista_disabled.add("shortcut_mis_revisiones");
									}
								}
							}
					    	break;
						case "mi_calendario":
							Log.e("Principal","Principal Mi Calendario shortcut disabled");
							if (!lista_ya_existentes.isEmpty()) {
						    	for (String pos:lista_ya_existentes) {
									if (pos.contains("shortcut_mi_calendario")) {
										lista_disabled.add("shortcut_mi_calendario");
									}
								}
							}
							break;
					}
				}
				
		}
		
		if (!lista_ya_existentes.isEmpty()) {
			for (String pos:lista_ya_existentes) {
				Log.e("Principal","Principal lista_existentes:"+pos);
			}
		}
		if (!lista_nuevos_add.isEmpty()) {
			for (String pos:lista_nuevos_add) {
				Log.e("Principal","Principal lista_nuevos:"+pos);
			}
		}
		if (!lista_disabled.isEmpty()) {
			for (String pos:lista_disabled) {
				Log.e("Principal","Principal lista_disabled:"+pos);
			}
		}
		
		// Each manager call runs only when its list has entries. New shortcuts are added, the
		// existing list is updated, and then the listed ids are disabled with the text shown when
		// a disabled shortcut is tapped.
		if (shortcutManager != null && !lista_nuevos_add.isEmpty()) {
	    	Log.e("Principal","Principal shortcut Creando NUEVOS");
			shortcutManager.addDynamicShortcuts(lista_nuevos);
        } else {
        	Log.e("Principal","Principal shortcutManager ES NULL o NO HAY NUEVOS");
        }
		if (shortcutManager != null && !lista_ya_existentes.isEmpty()) {
        	Log.e("Principal","Principal shortcut Actualizando EXISTENTES");
			shortcutManager.updateShortcuts(lista_existentes);
        } else {
        	Log.e("Principal","Principal shortcutManager ES NULL o NO HAY ANTERIORES");
        }
		
        if (shortcutManager != null && !lista_disabled.isEmpty()) {
        	Log.e("Principal","Principal shortcut Deshabilitando");
			shortcutManager.disableShortcuts(lista_disabled,"No tiene permiso");
        } else {
        	Log.e("Principal","Principal shortcutManager ES NULL o NO HAY DESHABILITADOS");
        }
     }
	
	/**
	 * Click handler shared by the menu rows and buttons, dispatching on the view id. A tap within
	 * 800 ms of the last accepted one is dropped, and tiempoPulsado is not updated for it.
	 * Example: taps at 0, 500 and 900 ms accept only the first and the third.
	 */
	public void onPulsado(View v){
		// Mirar cuánto tiempo hace que se pulsó por última vez
		if ((SystemClock.elapsedRealtime() - tiempoPulsado) > 800) {
			// permitir pulsar
			tiempoPulsado = SystemClock.elapsedRealtime();
			Intent myIntent = null;
			switch (v.getId()){
				case R.id.llRWeb:
					// Each branch first cancels the shared toast, so a waiting-for-route message
					// does not stay on top of the next screen.
					if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
					myIntent = new Intent(Principal.this, RecursosWeb.class);
					Principal.this.startActivity(myIntent);
					this.finish();
		 			break;
				case R.id.llAFirmar:
					if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
					myIntent = new Intent(Principal.this, AccesosFirma.class);
					Principal.this.startActivity(myIntent);
					this.finish();
					break;
				case R.id.llSos:
					if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
					// Opening SOS ends any route search. desMarcaBotRuta sends the stop report and
					// clears the polling flags before the new screen opens.
					desMarcaBotRuta();
					Valores.navega = false;
					Valores.bucle_web = false;
					Valores.pulsadoRuta = false;
					myIntent = new Intent(Principal.this, Sos.class);
					Principal.this.startActivity(myIntent);
		 			this.finish();
		 			break;

				case R.id.buttonSalir:
					// While a track is being recorded, leaving asks for confirmation, because
					// stopping TrackRecordingService drops the recording. No closes the dialog and
					// leaves everything running.
					if (Valores.grabandoTracks) {
						runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(Principal.this);
							      builder.setTitle("ATENCIÓN");
							      builder.setMessage("Grabando Track.\nSe eliminaran los datos guardados.\n¿Desea salir?")
							      .setCancelable(false)
							      .setPositiveButton("Sí",
							    		  new DialogInterface.OnClickListener() {
							    	 @Override
									public void onClick(DialogInterface dialog, int id) {
							    		 // Yes stops the track service, ends every loop flag,
							    		 // resets the current track coordinates and state, and
							    		 // persists app_funcionando false before finishing.
							    		 Principal.this.stopService(new Intent(Principal.this.getBaseContext(), TrackRecordingService.class));
							    		 if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
										Valores.navega = false;
										Valores.bucle_web = false;
										Valores.bucle_estado = false;
										Valores.pulsadoRuta = false;
										desMarcaBotRuta();
										Valores.precision_antDC = 10000;
										Valores.fechapC = 0;
										Valores.grabandoTracks = false;
										Valores.pauseTracks = false;
										Valores.enNuevoPunto = false;
										Valores.enNuevoTrack = false;
										Valores.latitudC = "";
										Valores.longitudC = "";
										Valores.precisionC = "0";
										Valores.precisionfC = 0;
										Valores.altitudC = "";
										Valores.fechaC = 0;
										Valores.funcionando = false;
										Valores.activity_funcionando = null;
										Valores.activity_nombre = "";
										SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = settings.edit();
										editor.putBoolean("app_funcionando", Valores.funcionando);
										editor.commit();
							    		 Principal.this.finish();
							         }
							      })
							      .setNegativeButton("No", new DialogInterface.OnClickListener() {
							         @Override
									public void onClick(DialogInterface dialog, int id) {
							         }
							      });
							      AlertDialog alert = builder.create();
							      alert.show();
							}
						});
					} else {
						// Without a recording, the same exit runs at once and the track fields are
						// left untouched.
						if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
						Valores.navega = false;
						Valores.bucle_web = false;
						Valores.bucle_estado = false;
						Valores.pulsadoRuta = false;
						desMarcaBotRuta();
						Valores.funcionando = false;
						Valores.activity_funcionando = null;
						Valores.activity_nombre = "";
						SharedPreferences settings2 = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor2 = settings2.edit();
						editor2.putBoolean("app_funcionando", Valores.funcionando);
						editor2.commit();
						this.finish();
					}
					break;
				case R.id.llCallejero:
					if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
					// The street map opens over this menu without finishing it, after the route
					// search is stopped.
					myIntent = new Intent(Principal.this, Callejero.class);
					desMarcaBotRuta();
					Valores.navega = false;
					Valores.bucle_web = false;
					Valores.pulsadoRuta = false;
					Principal.this.startActivity(myIntent);
					break;
				case R.id.llMIncidencias:
					if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
					myIntent = new Intent(Principal.this, IncidenciasMenu.class);
					Principal.this.startActivity(myIntent);
		 			this.finish();
					break;
				case R.id.llAlertas:
					if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
					myIntent = new Intent(Principal.this, Alertas.class);
					Principal.this.startActivity(myIntent);
		 			this.finish();
		 			break;
				case R.id.llHistorial:
					if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
					// History stops the polling flags without calling desMarcaBotRuta, so no stop
					// report is sent. With data, the route row goes back to its idle colors.
					Valores.navega = false;
					Valores.pulsadoRuta = false;
					if (Valores.hay_datos) {
						buttonRuta.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llRuta1.setBackgroundResource(R.color.blanco);
					}
					Valores.bucle_web = false;
					myIntent = new Intent(Principal.this, Historial.class);
					Principal.this.startActivity(myIntent);
					break;
				case R.id.llTracks:
					if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
					myIntent = new Intent(Principal.this, TracksMenu.class);
					Principal.this.startActivity(myIntent);
		 			this.finish();
					break;
				case R.id.llNoticias:
					if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
					Valores.navega = false;
					Valores.pulsadoRuta = false;
					if (Valores.hay_datos) {
						buttonRuta.setTextColor(getResources().getColor(R.color.gris_oscuro));
						llRuta1.setBackgroundResource(R.color.blanco);
					}
					// The news button is made unclickable so it cannot start a second screen while
					// this one finishes. overridePendingTransition(0, 0) removes the transition
					// animation.
					buttonNoticias.setClickable(false);
					Valores.bucle_web = false;
					myIntent = new Intent(Principal.this, Noticias.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myIntent);
					overridePendingTransition(0, 0);
		 			this.finish();
					break;
				case R.id.buttonOpciones:
					if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
					myIntent = new Intent(Principal.this, Ajustes.class);
					Principal.this.startActivity(myIntent);
					this.finish();
					break;
				case R.id.llRuta:
					// The route row toggles. While a search is active, a tap stops it and sends
					// the stop report; otherwise marcaBotRuta starts a search.
					if (Valores.pulsadoRuta) {
						// Detener la búsqueda
						if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
		     			desMarcaBotRuta();
		     			Valores.bucle_web = false;
					} else {
						// Iniciar la búsqueda
						marcaBotRuta();
					}
					break;
					
			}
			
		}
	}
	
	/**
	 * Opens the web resources screen. Users with permiso_accesos go through location first. With
	 * neither fine nor coarse permission, an explanation dialog requests both with code 112 and
	 * onRequestPermissionsResult carries on. With either one already granted, decide_gps runs
	 * directly.
	 */
	public void iniciaRecursosWeb() {
		if (Valores.permiso_accesos) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	    		
	    		new AlertDialog.Builder(this)
			    .setMessage(getResources().getString(R.string.texto_info_inicial_permiso))
			    .setCancelable(false)
			    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			         @Override
					public void onClick(DialogInterface dialog,int id) {
			        	 // Both are requested together with code 112, and decide_gps follows whatever
			        	 // the user chose.
			        	 ActivityCompat.requestPermissions(Principal.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 112);

			         }
			    })
			    .create()
			    .show();
			    
	    		
	    	} else {
				decide_gps("");
	    	}
		}else {
			// Without the access permission, no location step is needed.
			Intent myIntent = new Intent(Principal.this, RecursosWeb.class);
			Principal.this.startActivity(myIntent);
			this.finish();
		}
	}
	

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // Only request code 112 is handled. decide_gps checks the permissions itself, so
	    // grantResults is not read.
	    if (requestCode == 112) {
			decide_gps("");
	    }
	}
	
	/**
	 * Offers to start location before the web resources open. A blank mensaje uses the
	 * texto_gps_firmar string. The activate button starts LocationService only when both fine and
	 * coarse permissions are granted, then opens RecursosWeb either way. Cancel stays on this menu
	 * with location marked off.
	 */
	private void decide_gps(String mensaje) {
		String text = "";
		if (mensaje.trim().equals("")) {
			text = getString(R.string.texto_gps_firmar);
		} else {
			text = mensaje;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text)
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.b_activar_gps), new DialogInterface.OnClickListener() {
		           @Override
				public void onClick(DialogInterface dialog, int id) {
						if (ContextCompat.checkSelfPermission(Principal.this,
								Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
								&& ContextCompat.checkSelfPermission(Principal.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							Valores.permisoLocalizacion = true;
		   					Valores.precision_antDB = 10000;
		   					Valores.componentName = startService(new Intent(getBaseContext(), LocationService.class));
						}else {
							Valores.permisoLocalizacion = false;
							Valores.componentName = null;
						}
						dialog.cancel();
						Intent myIntent = new Intent(Principal.this, RecursosWeb.class);
						Principal.this.startActivity(myIntent);
						Principal.this.finish();
		           }
		       });
		builder.setNegativeButton(getString(R.string.b_cancelar_gps), new DialogInterface.OnClickListener() {
		           @Override
				public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
						Valores.permisoLocalizacion = false;
						Valores.componentName = null;
		           }
		       });
		builder.create().show();

	}
	
	/**
	 * Shows a short toast from any thread by posting to the main looper. It replaces the previous
	 * toast kept in Valores.mToast, so messages do not queue up. A null context or message shows
	 * nothing.
	 */
	private static void backgroundToast(final Context context, final String msg) {

        if (context != null && msg != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
					if (Valores.mToast != null) {
						Valores.mToast.cancel();
						Valores.mToast = null;
					}
                	Valores.mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                	Valores.mToast.show();
                }
            });
        }
    }
	
	// Funciones para la solicitud de rutas a la web
	public void bucle_ruta_web() {
		Log.e("==Principal==","Principal 832 Función bucle_ruta_web Inicio");
		if (Valores.bucle_web && Valores.ruta_web.equals("")) {
			if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
			Log.e("Principal","Principal Funciones.hayDatos(Principal.this):"+Funciones.hayDatos(Principal.this));
			Log.e("Principal","Principal NUEVA FORMA antes del Thread bucle_ruta_web");
			// Taking a new generation tells any older polling thread to stop at its next check.
			final int generacion = ++generacion_bucle_web;
			new Thread(new Runnable () {
				public void run() {
					// The loop calls muestra_resultado, which creates a Toast on this thread.
					// Toast.makeText needs a Looper on the calling thread, and prepare provides
					// one.
					Looper.prepare();
					while (true){
						if (Funciones.hayDatos(Principal.this)){
							if (Principal.this.client != null) {
								// Before each poll, calls on the shared client tagged
								// AN_solicitar_ruta are cancelled. The poll itself goes through
								// its own client1.
								for (Call call : Principal.this.client.dispatcher().runningCalls()) {
									if (call.request().tag().equals("AN_solicitar_ruta")) {
										call.cancel();
									}
								}
							}
				     		// Comunicar con Web
				     		backgroundToast(context, "Esperando ruta");
				     		// Example: imei 123 and vehiculo_id V7 give the field
				     		// conductores=Ruta:123:V7. The ident field comes from
				     		// Valores.generaIdent.
				     		String ruta = "Ruta:" + Valores.imei + ":" + Valores.vehiculo_id;
				     		
							// A fresh client on each pass, with 40-second connect and write
							// timeouts and a 20-second read timeout.
							OkHttpClient client1 = new OkHttpClient.Builder()
									.connectTimeout(40, TimeUnit.SECONDS)
									.readTimeout(20, TimeUnit.SECONDS)
									.writeTimeout(40, TimeUnit.SECONDS)
									.build();
							FormBody body1 = new FormBody.Builder()
									.add("conductores", ruta)
									.add("ident", Valores.generaIdent())
									.build();
							Request request1 = new Request.Builder()
									.url("https://servidor.example/admin/getAndRutaCond.php")
									.post(body1)
									.header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
									.tag("AN_solicitar_ruta")
									.build();
							Response response = null;
							try {
								// Synchronous call on this worker thread. An IOException leaves
								// response null, and that case falls to the normal delay below.
								response = client1.newCall(request1).execute();
							} catch (IOException e) {
								Log.e("Principal","Principal 1064 IOException: " + e.getMessage());
							}
							if (response != null && response.isSuccessful()) {
								int app = 0;
								// Inside this worker thread the check always finds a non-main
								// thread, so app is 0 and the route reply is handled through
								// runOnUiThread.
								if (android.os.Looper.getMainLooper().getThread() == Thread.currentThread()) {
									Log.d("Principal", "Principal 1067 Main Thread en onResponse");
									app = 1;
								} else {
									Log.d("Principal", "Principal 1071 Not Main Thread en onResponse");
									app = 0;
								}
								if (client1 != null) {
									for (Call call : client1.dispatcher().runningCalls()) {
										if (call.request().tag().equals("AN_solicitar_ruta")) {
											call.cancel();
										}
									}
								}
								if (response.code() == 200 && !response.isRedirect()) {
									String resp;
									if (response.body() != null) {
										try {
											resp = response.body().string();
										} catch (IOException e) {
											Log.e("Principal", "Principal 1086 IOException: " + e.getMessage());
											resp = "ERROR e:" + e.getMessage();
										}
									} else {
										resp = "ERROR null";
									}
									final String respuesta = resp.trim();
									Log.e("Principal", "Principal 1093 respuesta: " + respuesta);
									// An ERROR reply keeps polling at the normal delay. This
									// includes the ERROR text built above when the body is missing
									// or cannot be read.
									if (respuesta.startsWith("ERROR")) {
										Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
									} else if (respuesta.contains("TorsaLinCond:RUTA: ")) {
										if (app == 0) {
											runOnUiThread(new Runnable() {
												public void run() {
													// The text after "RUTA: " selects the outcome. NADA
													// keeps polling, BAJA signs the user out, and
													// anything else is taken as Base64 of the route
													// text. Blank text changes nothing, so the delay
													// stays as it was.
													String[] ParamSplt = respuesta.split("RUTA: ");
													if (!ParamSplt[1].trim().equals("")) {
														if (ParamSplt[1].trim().equals("NADA")) {
															Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
														} else if (ParamSplt[1].trim().equals("BAJA")) {
															// BAJA stops polling, persists logueado false,
															// deletes the stored configuration and shows an
															// alert. Its OK button opens Presentacion and
															// finishes this menu.
															SharedPreferences settings1 = context.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
															SharedPreferences.Editor editor1 = settings1.edit();
															Valores.bucle_web = false;
															Valores.logueado = false;
															editor1.putBoolean("logueado", Valores.logueado);
															editor1.commit();
															Funciones.eliminaConfiguracion(context);
															showAlert("No tiene permiso de acceso", Presentacion.class, null, false);
														} else {
															// The decoded bytes are read as UTF-8 and prefixed
															// again with "RUTA: ", so the check in procesa_ruta
															// passes. bucle_web is cleared first, so the loop
															// leaves after this pass.
															byte[] data = Base64.decode(ParamSplt[1].trim(), Base64.DEFAULT);
															try {
																Valores.bucle_web = false;
																Valores.ruta_web = "RUTA: "+new String(data, "UTF-8");
																procesa_ruta();
															} catch (UnsupportedEncodingException e1) {
															}
														}
													}
												}
											});
										} else {
											// Same handling for a reply read on the main thread.
											String[] ParamSplt = respuesta.split("RUTA: ");
											if (!ParamSplt[1].trim().equals("")) {
												if (ParamSplt[1].trim().equals("NADA")) {
													Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
												} else if (ParamSplt[1].trim().equals("BAJA")) {
													SharedPreferences settings1 = context.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
													SharedPreferences.Editor editor1 = settings1.edit();
													Valores.bucle_web = false;
													Valores.logueado = false;
													editor1.putBoolean("logueado", Valores.logueado);
													editor1.commit();
													Funciones.eliminaConfiguracion(context);
													showAlert("No tiene permiso de acceso", Presentacion.class, null, false);
												} else {
													byte[] data = Base64.decode(ParamSplt[1].trim(), Base64.DEFAULT);
													try {
														Valores.bucle_web = false;
														Valores.ruta_web = "RUTA: "+new String(data, "UTF-8");
														procesa_ruta();
													} catch (UnsupportedEncodingException e1) {
													}
												}
											}
										}
									}else {
										Log.e("Principal","Principal 1134 respuesta.contains('TorsaLinCond:RUTA: ': es falso ");
											Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
									}
								}else {
									Log.e("Principal", "Principal 1130 NO cumple (response.code() == 200 && !response.isRedirect()) ");
										Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
								}
							} else {
								Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
								Log.e("Principal", "Principal 1136 NO es response.isSuccessful() resp:ERROR null");

							}
							// Closing releases the connection; by this point the body has been
							// read or was not needed.
							if (response != null) {
								response.close();
							}
							try {
								// Waits before the next pass. The reply handling above may have
								// set the normal delay, while marcaBotRuta sets the initial one
								// when the search starts.
								Thread.sleep(Valores.retraso_act_b_web);
							} catch (InterruptedException ie) {
								Log.e("Principal", "Principal 1143 InterruptedException e:" + ie);
							}

					    } else {
							// Without data, no request is sent. Running tagged calls are
							// cancelled, the thread waits the normal delay, and a toast warns that
							// routes cannot arrive.
							if (Principal.this.client != null) {
								for (Call call : Principal.this.client.dispatcher().runningCalls()) {
									if (call.request().tag().equals("AN_solicitar_ruta")) {
										call.cancel();
									}
								}
							}
	     		    		try {
	     		    			Thread.sleep(Valores.retraso_nor_b_web);
	     		    			
								Log.e("Principal","Principal 1155 No hay datos");
								Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
	     		    		}
	     		    		catch (InterruptedException ie){
								Log.e("Principal","Principal 1159 InterruptedException e:"+ie);
	     		    		}
	     		    		
						 	// No hay datos
							Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
						 	muestra_resultado("ATENCIÓN: No hay conexión de datos. No es posible recibir rutas vía WEB. Volverá a intentarlo en 10 segundos.");
						}
						// Checked once per pass, after the sleep, so a search switched off during
						// the wait ends without sending again.
						if (!Valores.bucle_web || generacion != generacion_bucle_web) {
	     		    		break;
	     		    	}
					}
				}
			}).start();
		}
	}
	
	// Función que pinta la ruta en nuestro navegador por defecto
	public void procesa_ruta() {
		String ruta = Valores.ruta_web;
		Valores.ruta_web = "";
		if (ruta.contains("RUTA: ")) {
			if (Valores.navega){
				// Guardar en la base de datos Historial los datos
				String param1 = "";
				Valores.navegando_a_ruta = true;
					// First guess at the destination: the text between ":Destino:" and "http:".
					// The branches below overwrite it when their own pattern matches.
					if (ruta.contains("Destino:")) {
						String[] ParamSplt = ruta.trim().split(":Destino:");
						if (ParamSplt != null && ParamSplt.length == 2){
							String[] ParamSplt2 = ParamSplt[1].trim().split("http:");
							if (ParamSplt2 != null && ParamSplt2.length == 2){
								param1 = ParamSplt2[0];
							}
						}
					}
					// Local time of reception for the history row, as two-digit day, month and
					// year followed by 24-hour time.
					String fecha_ahora = new SimpleDateFormat("dd-MM-yy HH:mm:ss").format(new Date());
					if (ruta.contains("http://com.sygic.aura/type=drive?lon=")){
						// In this form the destination sits between "Destino:" and the first "
						// http", with '+' turned into spaces. Example: "Destino:Calle+Mayor+5
						// http..." gives "Calle Mayor 5".
						if (ruta.contains("Destino")){
							String[] dato = ruta.split(" http");
							if (dato != null && dato.length >= 2){
								String dato2 = dato[0];
								if (dato2 != null){
									String[] dato3 = dato2.split("Destino:");
									if (dato3 != null && dato3.length == 2){
										String dato4 = dato3[1];
										if (dato4 != null){
											param1 = dato4.replace('+',' ').trim();
										}
									}
								}
							}
						}
						String contenido = "";
						// The coordinates come after "?lon=" and "?lat=". Example:
						// "...?lon=-3.70?lat=40.41" gives lon -3.70 and lat 40.41, which are
						// stored and passed to inicia_navegador as latitude, then longitude.
						String[] param2 = ruta.trim().split("\\?lon=");
						if (param2 != null && param2.length == 2){
							contenido = param2[1];
							String[] param3 = contenido.split("\\?lat=");
							String param4 = "";
							String param5 = "";
							String lon = "";
							String lat = "";
							if (param3 != null && param3.length == 2){
								param4 = param3[0].trim();
								param5 = param3[1].trim();
								lon = param4;
								lat = param5;
								inserta(param1,fecha_ahora,lat,lon);
								Valores.intentos_activa_web_realizados = 6;
								// Sends the route start report and starts the locator before
								// navigation opens.
								iniciaLocalizadorRuta();
								inicia_navegador(lat, lon);
							}
						}
					} else if (ruta.contains("http://maps.google.es/maps?q=loc:") || ruta.contains("google.navigation:q=")) {
						if (ruta.contains("http://maps.google.es/maps?q=loc:")){
							if (ruta.contains("Destino")){
								String[] dato = ruta.split(" http");
								if (dato != null && dato.length >= 2){
									String dato2 = dato[0];
									if (dato2 != null){
										String[] dato3 = dato2.split("Destino:");
										if (dato3 != null && dato3.length == 2){
											String dato4 = dato3[1];
											if (dato4 != null){
												param1 = dato4.replace('+',' ').trim();
											}
										}
									}
								}
							}
							String contenido = "";
							String[] param2 = ruta.trim().split("q=loc:");
							if (param2 != null && param2.length == 2){
								contenido = param2[1];
								// The text after "q=loc:" is cut at "&hl=es" and split at the
								// comma. Example: "q=loc:40.41,-3.70&hl=es" puts 40.41 in lon and
								// -3.70 in lat, and lon is passed in the latitude position, so the
								// first number is used as latitude. Both parts must be non-empty.
								String[] param5 = contenido.split("\\&hl=es")[0].split(",");
								String param6 = "";
								String param7 = "";
								String lon = "";
								String lat = "";
								if (param5 != null && param5.length == 2){
									param6 = param5[0].trim();
									param7 = param5[1].trim();
									lon = param6;
									lat = param7;
									if (!param6.equals("") && !param7.equals("")) {
										inserta(param1,fecha_ahora,lon,lat);
										Valores.intentos_activa_web_realizados = 6;
										iniciaLocalizadorRuta();
										inicia_navegador(lon, lat);
									}
								}
							}
						} else {
							if (ruta.contains("Destino")){
								// In the google.navigation form, the destination ends at " google"
								// instead of " http".
								String[] dato = ruta.split(" google");
								if (dato != null && dato.length >= 2){
									String dato2 = dato[0];
									if (dato2 != null){
										String[] dato3 = dato2.split("Destino:");
										if (dato3 != null && dato3.length == 2){
											String dato4 = dato3[1];
											if (dato4 != null){
												param1 = dato4.replace('+',' ').trim();
											}
										}
									}
								}
							}
							String contenido = "";
							// Example: "google.navigation:q=40.41,-3.70" splits at "q=" into two
							// parts, and the comma then gives 40.41 and -3.70, the first used as
							// latitude. A link containing "q=" twice gives more than two parts and
							// is skipped.
							String[] param2 = ruta.trim().split("q=");
							if (param2 != null && param2.length == 2){
								contenido = param2[1];
								String[] param3 = contenido.split(",");
								String param4 = "";
								String param5 = "";
								String lon = "";
								String lat = "";
								if (param3 != null && param3.length == 2){
									param4 = param3[0].trim();
									param5 = param3[1].trim();
	
									lon = param4;
									lat = param5;
									if (!param4.equals("") && !param5.equals("")) {
										inserta(param1,fecha_ahora,lon,lat);
										Valores.intentos_activa_web_realizados = 6;
										iniciaLocalizadorRuta();
										inicia_navegador(lon, lat);
									}
								}
							}
						}
					}
			}
		}
	}
	
	/**
	 * Launches a navigation app on the coordinates. The navegador preference is read again, so a
	 * change made in the settings takes effect. With 0 and the second navigation package
	 * installed, the user is asked each time; 2 uses that package; any other value opens the
	 * google.navigation URI.
	 */
	private void inicia_navegador(final String lat, final String lon) {
	    SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		Valores.navegador = settings.getInt("navegador", 0);
		// Navegador por defecto
		if (Valores.navegador == 0 && appInstalledOrNot("com.mapswithme.maps.pro")) {
			// Pregunta
			final CharSequence[] items = {" Google Navigation "," Maps.me "};
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Navegar con ...");
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int item) {
					// item empieza en cero y luego crece
					switch(item)
			        {
			            case 0:
				        	// Google MAps Navigation
				        	Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("google.navigation:ll=%s,%s", lat, lon)));
						    // Intentar abrir la ruta en Google Maps
						    mapsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    		    try {
								// Launched through the static application context, which requires
								// the FLAG_ACTIVITY_NEW_TASK set above. A failure shows a toast
								// instead of ending the activity.
								context.startActivity(mapsIntent);
						    } catch(Exception e)
						    {
						    	Toast.makeText(Principal.this,  "Error al abrir aplicación de mapas", Toast.LENGTH_SHORT).show();
						    }
						        
			        		break;
			            case 1:
							Valores.limpiaNavegadores();
							// Mapsme
							Intent intent = new Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE");
							intent.setPackage("com.mapswithme.maps.pro");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							// If no activity handles the route action, the choice does nothing and
							// no message is shown.
							final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
							if (activities == null || activities.size() == 0)
								return;
							try
							{
								// Text that is not a number makes this parse throw. The catch
								// below handles it and shows the error toast.
								final Double latitud1 = new Double(lat);
								final Double longitud1 = new Double(lon);
								intent.putExtra("lat_to", latitud1);
								intent.putExtra("lon_to", longitud1);
								intent.putExtra("router", "vehicle");
								Context context = Principal.this.context;
								context.startActivity(intent);
							}
							catch (final Exception e){
								Toast.makeText(Principal.this,  "Error al abrir aplicación de mapas", Toast.LENGTH_SHORT).show();
							}
							
			        		break;
			        }
			    }
			});
			
			// The dialog is shown on the UI thread and kept in NavegaDialog so onPause can dismiss
			// it.
			runOnUiThread(new Runnable(){
				   public void run(){
					   NavegaDialog = builder.create();
					   NavegaDialog.show();
				   }
				});
		} else if (Valores.navegador == 2) {
			Valores.limpiaNavegadores();
			// Mapsme
			Intent intent = new Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE");
			intent.setPackage("com.mapswithme.maps.pro");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
			if (activities == null || activities.size() == 0)
				return;
			try
			{
				final Double latitud1 = new Double(lat);
				final Double longitud1 = new Double(lon);
				intent.putExtra("lat_to", latitud1);
				intent.putExtra("lon_to", longitud1);
				intent.putExtra("router", "vehicle");
				Context context = Principal.this.context;
				context.startActivity(intent);
			}
			catch (final Exception e){
				Toast.makeText(Principal.this,  "Error al abrir aplicación de mapas", Toast.LENGTH_SHORT).show();
			}
		} else {
			// Google Maps Navigation
			Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("google.navigation:ll=%s,%s", lat, lon)));
			// Intentar abrir la ruta en Google Maps
			mapsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
		        context.startActivity(mapsIntent);
			} catch(Exception e)
			{
				Toast.makeText(Principal.this,  "Error al abrir aplicación de mapas", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * True when PackageManager knows the package; NameNotFoundException means it is not installed.
	 */
	private boolean appInstalledOrNot(String uri) {
	    PackageManager pm = getPackageManager();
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
	 * Shows a non-cancelable alert on the UI thread, so worker threads may call it. With salir, OK
	 * stops whichever of the two location services is running and finishes. Otherwise OK opens
	 * donde_ir and finishes, or only closes the alert when donde_ir is null.
	 */
	public void showAlert(final String retorno, final Class donde_ir, final String extra, final boolean salir) {
		runOnUiThread(new Runnable() {
			public void run() {
			      AlertDialog.Builder builder = new AlertDialog.Builder(Principal.this);
			      builder.setTitle("ATENCIÓN");
			      builder.setMessage(retorno)
			      .setCancelable(false)
			      .setPositiveButton("OK",
			    		  new DialogInterface.OnClickListener() {
			    	 @Override
					public void onClick(DialogInterface dialog, int id) {
							if (salir) {
								boolean servicioFuncionando = Funciones.servicioGpsFuncionando((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
								boolean servicioFuncionando_P = Funciones.servicioPGpsFuncionando((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
								if (servicioFuncionando) {
									Principal.this.stopService(new Intent(Principal.this.getBaseContext(), LocationTrackingService.class));
								}
								if (servicioFuncionando_P) {
									Principal.this.stopService(new Intent(Principal.this.getBaseContext(), PlayServicesLocationService.class));
								}
								Principal.this.finish();
							} else {
								if (donde_ir != null) {
									Intent myIntent = new Intent(Principal.this, donde_ir);
									Principal.this.startActivity(myIntent);
									Principal.this.finish();
								}
							}
				         }
			      });
			      final AlertDialog alert = builder.create();
			      alert.show();
			}
		});
	}
	
	/*
	 * Registration token is stored with the app's version in the application's
	 * shared preferences.
	 */
	private String getRegistrationId(Context context) {
	    if (!Valores.playStore) return "";
	    final SharedPreferences prefs = getSharedPreferences(
            "settingsCond.dat", 0);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.length() == 0) {
	        return "";
	    }
	    // The id is copied to Valores even when the version check below rejects it.
	    Valores.app_id_pn = registrationId;
	    // check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	    	return "-1";
	    }
	    return registrationId;
	}

	/*
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
	    try {
		    PackageInfo packageInfo = context.getPackageManager()
		            .getPackageInfo(context.getPackageName(), 0);
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
		        return (int)packageInfo.getLongVersionCode();
		    } else{
		        return packageInfo.versionCode;
		    }
		} catch (Exception e) {
	    	 return -1;
		}
	}

	/*
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void setRegistrationId(Context context, String regId) {
	    // Saves the token under both the registration_id key and the firebaseToken key, together
	    // with the current version code and the registered flag, in one commit.
	    Valores.firebaseToken = regId;
	    
	    SharedPreferences prefs = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
	    int appVersion = getAppVersion(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, Valores.firebaseToken);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.putBoolean("firebaseTokenRegistrado", true);
	    editor.putString("firebaseToken", Valores.firebaseToken);
	    editor.commit();
	}
	
	private class TareaRegistroFCM extends AsyncTask<String,Integer,String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			return "";
		}
		
	}
	
	/**
	 * Before a route search starts, re-enables the route, history and news buttons that are
	 * visible but greyed out now that there is data. The else belongs to the news check only, so
	 * the search starts when that check does not fire. Example: with data and a visible, disabled
	 * news button, this call only enables it and no search starts; the next call starts the
	 * search.
	 */
	private void marcaBotRuta() {
		if (!buttonRuta.isEnabled() && buttonRuta.getVisibility() == View.VISIBLE && Valores.hay_datos) {
			buttonRuta.setTextColor(getResources().getColor(R.color.gris_oscuro));
			buttonRuta.setEnabled(true);
		}
		if (!buttonHistorial.isEnabled() && buttonHistorial.getVisibility() == View.VISIBLE && Valores.hay_datos) {
			buttonHistorial.setTextColor(getResources().getColor(R.color.gris_oscuro));
			buttonHistorial.setEnabled(true);
		}
		if (!buttonNoticias.isEnabled() && buttonNoticias.getVisibility() == View.VISIBLE && Valores.hay_datos) {
			buttonNoticias.setTextColor(getResources().getColor(R.color.gris_oscuro));
			buttonNoticias.setEnabled(true);
		} else {
			// Starting a search sets the initial delay and sets navega so procesa_ruta acts on the
			// reply. It shows the active look and sets bucle_web before calling bucle_ruta_web,
			// which does not start without it.
			Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
			Valores.navega = true;
			Valores.pulsadoRuta = true;
			buttonRuta.setTextColor(getResources().getColor(R.color.gris_claro));
			llRuta1.setBackgroundResource(R.color.gris_oscuro);
			Valores.bucle_web = true;
			bucle_ruta_web();
		}
	}
	
	/**
	 * Ends a route search. It clears the flags that drive polling and navigation, restores the
	 * idle look, gives the stop report a budget of 6 resends and sends it through
	 * detieneLocalizadorRuta. A polling thread notices bucle_web false after its current sleep.
	 */
	private void desMarcaBotRuta() {
		Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
		Valores.navega = false;
		Valores.pulsadoRuta = false;
		Valores.navegando_a_ruta = false;
		Valores.clickRuta = false;
		buttonRuta.setTextColor(getResources().getColor(R.color.gris_oscuro));
		llRuta1.setBackgroundResource(R.color.blanco);
		Valores.bucle_web = false;
		Valores.retraso_ini_b_estado = Valores.retraso_act_b_estado;
		Valores.intentos_desactiva_web_realizados = 6;
		detieneLocalizadorRuta();
	}
	
	/**
	 * Runs the same re-enabling pass as marcaBotRuta. When the news check does not fire, it opens
	 * Noticias, clears clickNoticia so the action does not replay on the next onCreate, and
	 * finishes this menu.
	 */
	private void marcaBotNoticia() {
		if (!buttonRuta.isEnabled() && buttonRuta.getVisibility() == View.VISIBLE && Valores.hay_datos) {
			buttonRuta.setTextColor(getResources().getColor(R.color.gris_oscuro));
			buttonRuta.setEnabled(true);
		}
		if (!buttonHistorial.isEnabled() && buttonHistorial.getVisibility() == View.VISIBLE && Valores.hay_datos) {
			buttonHistorial.setTextColor(getResources().getColor(R.color.gris_oscuro));
			buttonHistorial.setEnabled(true);
		}
		if (!buttonNoticias.isEnabled() && buttonNoticias.getVisibility() == View.VISIBLE && Valores.hay_datos) {
			buttonNoticias.setTextColor(getResources().getColor(R.color.gris_oscuro));
			buttonNoticias.setEnabled(true);
		} else {
			if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
			Intent myIntent = null;
			Valores.clickNoticia = false;				
			myIntent = new Intent(Principal.this, Noticias.class);
			Principal.this.startActivity(myIntent);
			this.finish();
		}
	}
	
	/**
	 * Same as marcaBotNoticia, but opens IncidenciasTipos and clears clickIncidencia.
	 */
	private void marcaBotIncidencias() {
		if (!buttonRuta.isEnabled() && buttonRuta.getVisibility() == View.VISIBLE && Valores.hay_datos) {
			buttonRuta.setTextColor(getResources().getColor(R.color.gris_oscuro));
			buttonRuta.setEnabled(true);
		}
		if (!buttonHistorial.isEnabled() && buttonHistorial.getVisibility() == View.VISIBLE && Valores.hay_datos) {
			buttonHistorial.setTextColor(getResources().getColor(R.color.gris_oscuro));
			buttonHistorial.setEnabled(true);
		}
		if (!buttonNoticias.isEnabled() && buttonNoticias.getVisibility() == View.VISIBLE && Valores.hay_datos) {
			buttonNoticias.setTextColor(getResources().getColor(R.color.gris_oscuro));
			buttonNoticias.setEnabled(true);
		} else {
			if (Valores.mToast != null) { Valores.mToast.cancel(); Valores.mToast = null; }
			Intent myIntent = null;
			Valores.clickIncidencia = false;				
			myIntent = new Intent(Principal.this, IncidenciasTipos.class);
			Principal.this.startActivity(myIntent);
			this.finish();
		}
	}
	
	// Función que utiliza una base de datos local como histórico de rutas recibidas
	private void inserta(String param1, String param2, String param3, String param4) {
		// Adds one row to the Historial table through DatabaseHelper (database Historial, version
		// 2), then closes the database. param3 goes into lat and param4 into lng.
		DatabaseHelper usdbh = new DatabaseHelper(Principal.this, "Historial", null, 2);
    	db = usdbh.getWritableDatabase();
		ContentValues cv = new ContentValues();
	    cv.put("destino",param1);
	    cv.put("fecha",param2);
	    cv.put("lat",param3);
	    cv.put("lng",param4);
	    db.insert("Historial", null, cv);
	    if (db != null) { db.close(); }
	}
	
	/**
	 * Picks the status logo. The locator counts as active when localizador is 1, or 2 with
	 * localizador_ruta, or for an official user. The active logos depend on en_coche, on data plus
	 * GPS, and on track recording; otherwise the plain logo is used, with or without the recording
	 * mark. Example: localizador 2, localizador_ruta true, en_coche true, data and GPS on and no
	 * recording give logo_normal_cv.
	 */
	private void marcaEstado() {
		SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		ImageView logo = findViewById(R.id.imageView1);
		// Defaults to 2 here, while onCreate and onResume default this same key to 0.
		int localizador = settings.getInt("localizador", 2);
		boolean localizador_ruta = settings.getBoolean("localizador_ruta", false);
		if (localizador == 1 || (localizador == 2 && localizador_ruta) || Valores.es_oficial == 1) {
			if (settings.getBoolean("en_coche", true)) {
				if (Funciones.hayDatos(Principal.this) && isGPSOn()) {
					if (!Valores.grabandoTracks) {
						logo.setImageResource(R.drawable.logo_normal_cv);
					}else {
						logo.setImageResource(R.drawable.logo_normal_cv_gt);
					}
				} else {
					if (!Valores.grabandoTracks) {
						logo.setImageResource(R.drawable.logo_normal_cr);
					}else {
						logo.setImageResource(R.drawable.logo_normal_cr_gt);
					}
				}
			} else {
				if (Funciones.hayDatos(Principal.this) && isGPSOn()) {
						// On foot with data and GPS, the same logo is used whether or not a track
						// is recording.
						logo.setImageResource(R.drawable.logo_normal_pv);
				} else {
					if (!Valores.grabandoTracks) {
						logo.setImageResource(R.drawable.logo_normal_pr);
					}else {
						logo.setImageResource(R.drawable.logo_normal_pr_gt);
					}
				}
			}
		} else {
			if (!Valores.grabandoTracks) {
				logo.setImageResource(R.drawable.logo_normal);
			}else {
				logo.setImageResource(R.drawable.logo_normal_gt);
			}
			
		}
	}
	
 	/**
 	 * Starts locating for a received route and reports that the route was received. With a
 	 * non-zero locator mode, it persists localizador_ruta true and starts LocationTrackingService
 	 * if it is not running, as a foreground service from API 26. The report is sent
 	 * asynchronously. A failure, a non-OK reply or having no data hands the report to
 	 * bucle_envia_estado for delayed resends.
 	 */
 	private void iniciaLocalizadorRuta() {
		SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		
		if (Valores.localizador != 0) {
			// Hay que iniciar el localizador si no está activo
			Valores.localizador_ruta = true;
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("localizador_ruta", Valores.localizador_ruta);
			editor.commit();
    		if (!Funciones.servicioGpsFuncionando((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE))) {
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    				startForegroundService(new Intent(getBaseContext(), LocationTrackingService.class));
    			} else {
    				startService(new Intent(getBaseContext(), LocationTrackingService.class));
    			}
    		}
		}
		
		if (Valores.vehiculo_id.trim().equals("")) {
			Valores.vehiculo_id = settings.getString("vehiculo_id", "");
		}
		
		// Coordinates are sent only when all three values are present, joined by #%#. Example:
		// latitud 40.41, longitud -3.70 and precision 12 give "40.41#%#-3.70#%#12".
		if (!Valores.latitud.trim().equals("") && !Valores.longitud.trim().equals("") && !Valores.precision.trim().equals("")) {
			Valores.coordenadasPosRec = Valores.latitud.trim()+"#%#"+Valores.longitud.trim()+"#%#"+Valores.precision.trim(); 
		} else {
			Valores.coordenadasPosRec = "";
		}
		
		if (Funciones.hayDatos(Principal.this)){
	 		// Comunicar con Web
	 		progressDialogGen = new CustomAlert(Principal.this, "Procesandos...", Boolean.TRUE);
			// Reports "Recibida:" plus vehiculo_id to the server, with coordinates when they are
			// available. A reply other than exactly "TorsaLinCond:OK", or any failure, hands the
			// report to bucle_envia_estado for resending.
			String rec = "Recibida:" + Valores.vehiculo_id;
			if (Valores.coordenadasPosRec.trim().equals("") && !Valores.latitud.trim().equals("") && !Valores.longitud.trim().equals("") && !Valores.precision.trim().equals("")) {
				Valores.coordenadasPosRec = Valores.latitud.trim()+"#%#"+Valores.longitud.trim()+"#%#"+Valores.precision.trim(); 
			}
			// A separate client for this single report. The callbacks below run after this method
			// has returned and marcaEstado has already run.
			OkHttpClient client = new OkHttpClient().newBuilder()
			    .connectTimeout(40, TimeUnit.SECONDS)
			    .readTimeout(20, TimeUnit.SECONDS)
			    .writeTimeout(40,TimeUnit.SECONDS)
			    .build();
			
			// With coordinates, the form also carries the coordenadas field; the two sets of
			// callbacks are otherwise the same.
			if (!Valores.coordenadasPosRec.trim().equals("")) {
				Log.e("Principal","Principal NUEVA FORMA iniciaLocalizadorRuta hay coordenadas");
				FormBody body = new FormBody.Builder()
				    .add("conductores", rec)
				    .add("coordenadas", Valores.coordenadasPosRec)
				    .add("ident", Valores.generaIdent())
				    .build();
				Request request = new Request.Builder()
				    .url("https://servidor.example/admin/getAndRutaCond.php")
				    .post(body)
				    .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
				    .build();
				client.newCall(request).enqueue(new Callback() {
				    @Override public void onFailure(Call call, IOException e) {
						Log.e("Principal","Principal 597 onFailure: " + e.getMessage());
						// OkHttp delivers callbacks on its own threads. The work is moved to the
						// UI thread, where the rest of the status handling runs.
						if (android.os.Looper.getMainLooper().getThread() == Thread.currentThread()) {
						    Log.d("Principal", "Principal Main Thread en onFailure");
    						Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
    						Valores.bucle_estado = true;
    						bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
						} else {
						    Log.d("Principal", "Principal Not Main Thread en onFailure");
						    // O si no está en el hilo del UI
							runOnUiThread(new Runnable() {
								public void run(){
									Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
									Valores.bucle_estado = true;
									bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
								}
							});
						}
				    }

				    @Override public void onResponse(Call call, final Response response) {
						// With enqueue this callback normally runs on an OkHttp worker thread, so
						// app is 0 and the resend is started from the UI thread. With app 1 it
						// runs in place.
						int app = 0;
						if (android.os.Looper.getMainLooper().getThread() == Thread.currentThread()) {
						    Log.d("Principal", "Principal Main Thread en onResponse");
						    app = 1;
						} else {
						    Log.d("Principal", "Principal Not Main Thread en onResponse");
						    app = 0;
						}
				    	try {
							if (response.isSuccessful() && response.code() == 200 && !response.isRedirect()) {
								String resp;
								if (response.body() != null) {
									// Reading the body can throw IOException, which the catch
									// below handles like any other failure.
									resp = response.body().string();
								} else {
									resp = "ERROR null";
								}
								final String respuesta = resp.trim();
								Log.e("Principal","Principal 646 response:"+resp);
								
								// Detectar si está el código de desconectado o redirigido
								if (respuesta.startsWith("ERROR")) {
									if (app == 0) {
										runOnUiThread(new Runnable() {
											public void run(){
					    						Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
					    						Valores.bucle_estado = true;
					    						bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
											}
										});
									} else {
			    						Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
			    						Valores.bucle_estado = true;
			    						bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
									}
								} else if (app == 0) {
									runOnUiThread(new Runnable() {
										public void run(){
											// Only the exact OK reply ends the report. Any other
											// text starts the resends with the normal delay.
											if (!respuesta.equals("TorsaLinCond:OK")) {
			    								Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
			    								Valores.bucle_estado = true;
			    								bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
											}
										}
									});
								} else if (!respuesta.equals("TorsaLinCond:OK")) {
									Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
									Valores.bucle_estado = true;
									bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
								}
							} else if (app == 0) {
								runOnUiThread(new Runnable() {
									public void run(){
							    		Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
							    		Valores.bucle_estado = true;
							    		bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
									}
								});
							} else {
	    						Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
	    						Valores.bucle_estado = true;
	    						bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
							}
						} catch (IOException ioexception) {
								Log.e("Principal","Principal 697 IOException e:"+ioexception);
								if (app == 0) {
									runOnUiThread(new Runnable() {
										public void run(){
								    		Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
								    		Valores.bucle_estado = true;
								    		bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
										}
									});
								} else {
		    						Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
		    						Valores.bucle_estado = true;
		    						bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
								}
						}
				    }
				});
				
			} else {
				Log.e("Principal","Principal  NUEVA FORMA iniciaLocalizadorRuta NO hay coordenadas");
				FormBody body = new FormBody.Builder()
						    .add("conductores", rec)
						    .add("ident", Valores.generaIdent())
						    .build();
				Request request = new Request.Builder()
				    .url("https://servidor.example/admin/getAndRutaCond.php")
				    .post(body)
				    .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
				    .build();
				client.newCall(request).enqueue(new Callback() {
					    @Override public void onFailure(Call call, IOException e) {
							Log.e("Principal","Principal 2310 onFailure: " + e.getMessage());
							if (android.os.Looper.getMainLooper().getThread() == Thread.currentThread()) {
							    Log.d("Principal", "Principal Main Thread en onFailure");
	    						Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
	    						Valores.bucle_estado = true;
	    						bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
							} else {
							    Log.d("Principal", "Principal Not Main Thread en onFailure");
							    // O si no está en el hilo del UI
								runOnUiThread(new Runnable() {
									public void run(){
										Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
										Valores.bucle_estado = true;
										bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
									}
								});
							}
					    }

					    @Override public void onResponse(Call call, final Response response) {
							int app = 0;
							if (android.os.Looper.getMainLooper().getThread() == Thread.currentThread()) {
							    Log.d("Principal", "Principal Main Thread en onResponse");
							    app = 1;
							} else {
							    Log.d("Principal", "Principal Not Main Thread en onResponse");
							    app = 0;
							}
					    	try {
								if (response.isSuccessful() && response.code() == 200 && !response.isRedirect()) {
									String resp;
									if (response.body() != null) {
										resp = response.body().string();
									} else {
										resp = "ERROR null";
									}
									final String respuesta = resp.trim();
									Log.e("Principal","Principal 2352 response:"+resp);
									
									// Detectar si está el código de desconectado o redirigido
									if (respuesta.startsWith("ERROR")) {
										if (app == 0) {
											runOnUiThread(new Runnable() {
												public void run(){
						    						Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
						    						Valores.bucle_estado = true;
						    						bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
												}
											});
										} else {
				    						Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
				    						Valores.bucle_estado = true;
				    						bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
										}
									} else if (app == 0) {
										runOnUiThread(new Runnable() {
											public void run(){
												if (!respuesta.equals("TorsaLinCond:OK")) {
				    								Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
				    								Valores.bucle_estado = true;
				    								bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
												}
											}
										});
									} else if (!respuesta.equals("TorsaLinCond:OK")) {
										Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
										Valores.bucle_estado = true;
										bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
									}
								} else if (app == 0) {
									runOnUiThread(new Runnable() {
										public void run(){
								    		Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
								    		Valores.bucle_estado = true;
								    		bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
										}
									});
								} else {
		    						Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
		    						Valores.bucle_estado = true;
		    						bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
								}
							} catch (IOException ioexception) {
									Log.e("Principal","Principal 697 IOException e:"+ioexception);
									if (app == 0) {
										runOnUiThread(new Runnable() {
											public void run(){
									    		Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
									    		Valores.bucle_estado = true;
									    		bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
											}
										});
									} else {
			    						Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
			    						Valores.bucle_estado = true;
			    						bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
									}
							}
					    }
					});
			}
	 	} else {
    		// Without data, the report goes straight to the delayed resends. Each resend checks
    		// for data again before it sends.
    		Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
    		Valores.bucle_estado = true;
    		bucle_envia_estado("Recibida:" + Valores.vehiculo_id,Valores.coordenadasPosRec);
    		muestra_resultado("ATENCIÓN: No hay conexión de datos.");
		 }
		// Refreshes the logo now that the locator may have started; the server reply is not
		// awaited.
		marcaEstado();		
	}

 	
	/**
	 * Stops locating after a route and reports the stop. With locator mode 1 the service is left
	 * running. In any other non-zero mode, the two location listeners are removed and
	 * LocationTrackingService is stopped when it is running. The stop report is resent by calling
	 * this whole method again.
	 */
	private void detieneLocalizadorRuta() {
		SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		
		if (Valores.localizador != 0) {
			// Hay que detener el localizador
			Valores.localizador_ruta = false;
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("localizador_ruta", Valores.localizador_ruta);
			editor.commit();
			if (Valores.localizador != 1) {
	    		if (Funciones.servicioGpsFuncionando((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE))) {
	    			if (Valores.locMan != null && Valores.locationListener0 != null) {
	    				Valores.locMan.removeUpdates(Valores.locationListener0);
	    			}
	    			if (Valores.locMan1 != null && Valores.locationListener1 != null) {
	    				Valores.locMan1.removeUpdates(Valores.locationListener1);
	    			}
		    		stopService(new Intent(getBaseContext(), LocationTrackingService.class));
	    		}
			}
		}
		
		if (Valores.vehiculo_id.trim().equals("")) {
			Valores.vehiculo_id = settings.getString("vehiculo_id", "");
		}
		
		// Same #%# coordinate string as in the start report, kept in coordenadasPosDet.
		if (!Valores.latitud.trim().equals("") && !Valores.longitud.trim().equals("") && !Valores.precision.trim().equals("")) {
			Valores.coordenadasPosDet = Valores.latitud.trim()+"#%#"+Valores.longitud.trim()+"#%#"+Valores.precision.trim(); 
		} else {
			Valores.coordenadasPosDet = "";
		}
		
		// Stays true until an OK reply to the stop report clears it.
		Valores.bucle_desactiva_web = true;
		if (Funciones.servicioGpsFuncionando((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)) && Valores.localizador != 1) {
			backgroundToast(context, "Deteniendo localizador");
		}
		
		// Reports "Detenida:" plus vehiculo_id. Only a reply of exactly "TorsaLinCond:OK" ends
		// the process, clearing bucle_desactiva_web and bucle_estado. Any other outcome calls this
		// whole method again while intentos_desactiva_web_realizados is above 0, decreasing it
		// each time: with the 6 set by desMarcaBotRuta that makes at most 7 requests.
		if (Funciones.hayDatos(Principal.this)){
	 		// Comunicar con Web
			String det = "Detenida:" + Valores.vehiculo_id;
			if (Valores.coordenadasPosDet.trim().equals("") && !Valores.latitud.trim().equals("") && !Valores.longitud.trim().equals("") && !Valores.precision.trim().equals("")) {
				Valores.coordenadasPosDet = Valores.latitud.trim()+"#%#"+Valores.longitud.trim()+"#%#"+Valores.precision.trim(); 
			}
			OkHttpClient client = new OkHttpClient().newBuilder()
			    .connectTimeout(40, TimeUnit.SECONDS)
			    .readTimeout(20, TimeUnit.SECONDS)
			    .writeTimeout(40,TimeUnit.SECONDS)
			    .build();	
			
			if (!Valores.coordenadasPosDet.trim().equals("")) {
				Log.e("Principal","Principal NUEVA FORMA detieneLocalizadorRuta hay coordenadas");
				FormBody body = new FormBody.Builder()
						    .add("conductores", det)
						    .add("coordenadas", Valores.coordenadasPosDet)
						    .add("ident", Valores.generaIdent())
						    .build();
				Request request = new Request.Builder()
						    .url("https://servidor.example/admin/getAndRutaCond.php")
						    .post(body)
						    .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
						    .build();
				client.newCall(request).enqueue(new Callback() {
				    @Override public void onFailure(Call call, IOException e) {
						Log.e("Principal","Principal 2679 onFailure: " + e.getMessage());
						if (android.os.Looper.getMainLooper().getThread() == Thread.currentThread()) {
						    Log.d("Principal", "Principal Main Thread en onFailure");
							Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
							// Each failed stop report uses one unit of the budget set by
							// desMarcaBotRuta and calls this method again at once, with no delay.
							// At 0 the retries stop and bucle_desactiva_web stays true.
							if (Valores.intentos_desactiva_web_realizados > 0) {
								Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
								detieneLocalizadorRuta();
							}
						} else {
						    Log.d("Principal", "Principal Not Main Thread en onFailure");
						    // O si no está en el hilo del UI
							runOnUiThread(new Runnable() {
								public void run(){
									Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
									if (Valores.intentos_desactiva_web_realizados > 0) {
										Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
										detieneLocalizadorRuta();
									}
								}
							});
						}
				    }

				    @Override public void onResponse(Call call, Response response) {
						int app = 0;
						if (android.os.Looper.getMainLooper().getThread() == Thread.currentThread()) {
						    Log.d("Principal", "Principal Main Thread en onResponse");
						    app = 1;
						} else {
						    Log.d("Principal", "Principal Not Main Thread en onResponse");
						    app = 0;
						}
						try {
							if (response.isSuccessful() && response.code() == 200 && !response.isRedirect()) {
								String resp;
								if (response.body() != null) {
									resp = response.body().string();
								} else {
									resp = "ERROR null";
								}
								final String respuesta = resp.trim();
								Log.e("Principal","Principal 2725 response:"+resp);
								// Detectar si está el código de desconectado o redirigido
								if (respuesta.startsWith("ERROR")) {
									if (app == 0) {
										runOnUiThread(new Runnable() {
											public void run(){
												Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
												if (Valores.intentos_desactiva_web_realizados > 0) {
													Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
													detieneLocalizadorRuta();
												}
											}
										});
									} else {
										Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
										if (Valores.intentos_desactiva_web_realizados > 0) {
											Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
											detieneLocalizadorRuta();
										}
									}
								} else if (app == 0) {
									runOnUiThread(new Runnable() {
										public void run(){
											if (!respuesta.equals("TorsaLinCond:OK")) {
												Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
												if (Valores.intentos_desactiva_web_realizados > 0) {
													Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
													detieneLocalizadorRuta();
												}
											} else {
												// An OK reply ends the stop process and clears both
												// flags.
												Valores.bucle_desactiva_web = false;
												Valores.bucle_estado = false;
											}
										}
									});
								} else if (!respuesta.equals("TorsaLinCond:OK")) {
									Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
									if (Valores.intentos_desactiva_web_realizados > 0) {
										Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
										detieneLocalizadorRuta();
									}
								} else {
									Valores.bucle_desactiva_web = false;
									Valores.bucle_estado = false;
								}
							} else if (app == 0) {
								runOnUiThread(new Runnable() {
									public void run(){
										Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
										if (Valores.intentos_desactiva_web_realizados > 0) {
											Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
											detieneLocalizadorRuta();
										}
									}
								});
							} else {
								Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
								if (Valores.intentos_desactiva_web_realizados > 0) {
									Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
									detieneLocalizadorRuta();
								}
							}
						} catch (IOException ioexception) {
								Log.e("Principal","Principal 2811 IOException e:"+ioexception);
								if (app == 0) {
									runOnUiThread(new Runnable() {
										public void run(){
											Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
											if (Valores.intentos_desactiva_web_realizados > 0) {
												Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
												detieneLocalizadorRuta();
											}
										}
									});
								} else {
									Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
									if (Valores.intentos_desactiva_web_realizados > 0) {
										Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
										detieneLocalizadorRuta();
									}
								}
						}						
				    }
				});
				
			} else {
				Log.e("Principal","Principal  NUEVA FORMA iniciaLocalizadorRuta NO hay coordenadas");
				FormBody body = new FormBody.Builder()
				    .add("conductores", det)
				    .add("ident", Valores.generaIdent())
				    .build();
				Request request = new Request.Builder()
				    .url("https://servidor.example/admin/getAndRutaCond.php")
				    .post(body)
				    .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
				    .build();
				client.newCall(request).enqueue(new Callback() {
						    @Override public void onFailure(Call call, IOException e) {
								Log.e("Principal","Principal 2928 onFailure: " + e.getMessage());
								if (android.os.Looper.getMainLooper().getThread() == Thread.currentThread()) {
								    Log.d("Principal", "Principal Main Thread en onFailure");
									Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
									if (Valores.intentos_desactiva_web_realizados > 0) {
										Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
										detieneLocalizadorRuta();
									}
								} else {
								    Log.d("Principal", "Principal Not Main Thread en onFailure");
								    // O si no está en el hilo del UI
									runOnUiThread(new Runnable() {
										public void run(){
											Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
											if (Valores.intentos_desactiva_web_realizados > 0) {
												Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
												detieneLocalizadorRuta();
											}
										}
									});
								}
						    }

						    @Override public void onResponse(Call call, Response response) {
								int app = 0;
								if (android.os.Looper.getMainLooper().getThread() == Thread.currentThread()) {
								    Log.d("Principal", "Principal Main Thread en onResponse");
								    app = 1;
								} else {
								    Log.d("Principal", "Principal Not Main Thread en onResponse");
								    app = 0;
								}
								try {
									if (response.isSuccessful() && response.code() == 200 && !response.isRedirect()) {
										String resp;
										if (response.body() != null) {
											resp = response.body().string();
										} else {
											resp = "ERROR null";
										}
										final String respuesta = resp.trim();
										Log.e("Principal","Principal 2974 response:"+resp);
										// Detectar si está el código de desconectado o redirigido
										if (respuesta.startsWith("ERROR")) {
											if (app == 0) {
												runOnUiThread(new Runnable() {
													public void run(){
														Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
														if (Valores.intentos_desactiva_web_realizados > 0) {
															Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
															detieneLocalizadorRuta();
														}
													}
												});
											} else {
												Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
												if (Valores.intentos_desactiva_web_realizados > 0) {
													Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
													detieneLocalizadorRuta();
												}
											}
										} else if (app == 0) {
											runOnUiThread(new Runnable() {
												public void run(){
													if (!respuesta.equals("TorsaLinCond:OK")) {
														Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
														if (Valores.intentos_desactiva_web_realizados > 0) {
															Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
															detieneLocalizadorRuta();
														}
													} else {
														Valores.bucle_desactiva_web = false;
														Valores.bucle_estado = false;
													}
												}
											});
										} else if (!respuesta.equals("TorsaLinCond:OK")) {
											Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
											if (Valores.intentos_desactiva_web_realizados > 0) {
												Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
												detieneLocalizadorRuta();
											}
										} else {
											Valores.bucle_desactiva_web = false;
											Valores.bucle_estado = false;
										}
									} else if (app == 0) {
										runOnUiThread(new Runnable() {
											public void run(){
												Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
												if (Valores.intentos_desactiva_web_realizados > 0) {
													Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
													detieneLocalizadorRuta();
												}
											}
										});
									} else {
										Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
										if (Valores.intentos_desactiva_web_realizados > 0) {
											Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
											detieneLocalizadorRuta();
										}
									}
								} catch (IOException ioexception) {
										Log.e("Principal","Principal 3057 IOException e:"+ioexception);
										if (app == 0) {
											runOnUiThread(new Runnable() {
												public void run(){
													Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
													if (Valores.intentos_desactiva_web_realizados > 0) {
														Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
														detieneLocalizadorRuta();
													}
												}
											});
										} else {
											Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
											if (Valores.intentos_desactiva_web_realizados > 0) {
												Valores.intentos_desactiva_web_realizados = Valores.intentos_desactiva_web_realizados-1;
												detieneLocalizadorRuta();
											}
										}
								}
							}
						});
				
			}
	 	} else {
    		// Without data, the stop report is not sent and no retry is scheduled here.
    		// bucle_estado is set true and the delay is set to the initial value.
    		Valores.retraso_act_b_estado = Valores.retraso_ini_b_estado;
    		Valores.bucle_estado = true;
    		muestra_resultado("ATENCIÓN: No hay conexión de datos.");
		 }
		// Refreshes the logo after the locator may have stopped.
		marcaEstado();
	}
	
	/**
	 * Resends a status report (datos, with coordenadas when non-blank) after
	 * Valores.retraso_act_b_estado milliseconds while bucle_estado is true. Each attempt runs on a
	 * new thread. Any outcome other than the exact OK reply calls this method again, so attempts
	 * chain until OK, until bucle_estado is false, or until cont_envios reaches max_cont_envios.
	 * Example: a server that keeps failing gets ten attempts, and the eleventh call stops the
	 * chain.
	 */
	public void bucle_envia_estado(String datos, String coordenadas) {
		
		if (cont_envios >= max_cont_envios) {
			Valores.bucle_estado = false;
			cont_envios = 0;
		}
		if (Valores.bucle_estado) {
	    	// An empty datos schedules nothing and leaves bucle_estado as it was.
	    	if (!datos.equals("")) {
				cont_envios = cont_envios+1;
				final String datos2 = datos;
				final String coordenadas2 = coordenadas;
				// The Handler is bound to the main Looper, so the delayed task starts on the UI
				// thread whichever thread calls this method; the request runs on a worker thread.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			     		   public void run() {
			     		    		// Without data when the attempt fires, nothing is sent and the
			     		    		// next attempt is scheduled. That attempt counts against the
			     		    		// limit like a failure.
			     		    		if (Funciones.hayDatos(Principal.this)){
			     		    			progressDialogGen = new CustomAlert(Principal.this, "Procesando", Boolean.TRUE);
			     		    			new Thread(new Runnable() {
			     		    			public void run() {
			     		    			// Stays ERROR null when the body is missing, so that case
			     		    			// is resent.
			     		    			String respuesta = "ERROR null";
			     		    			// Comunicar con Web
										client = new OkHttpClient().newBuilder()
										    .connectTimeout(40, TimeUnit.SECONDS)
										    .readTimeout(20, TimeUnit.SECONDS)
										    .writeTimeout(40,TimeUnit.SECONDS)
										    .build();
										// The coordenadas field is sent only when non-blank.
										// Inside the task, every outcome but TorsaLinCond:OK calls
										// this method again with the same datos and coordenadas.
										if (coordenadas2 != null && !coordenadas2.trim().equals("")) {
											Log.e("Principal","Principal NUEVA FORMA bucle_envia_estado hay coordenadas");
											FormBody body = new FormBody.Builder()
												    .add("conductores", datos2)
												    .add("coordenadas", coordenadas2.trim())
												    .add("ident", Valores.generaIdent())
												    .build();
											// The tag lets bucle_ruta_web cancel this call. A
											// cancelled call throws IOException, which leaves
											// response null, and it is resent like any other
											// failure.
											Request request = new Request.Builder()
												    .url("https://servidor.example/admin/getAndRutaCond.php")
												    .post(body)
												    .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
													.tag("AN_solicitar_ruta")
												    .build();
											Response response = null;
											try {
												// Synchronous call on this worker thread; an
												// IOException leaves response null.
												response = Principal.this.client.newCall(request).execute();
											} catch (IOException e) {
												Log.e("Principal","Principal 3238 IOException: " + e.getMessage());
											}
											if (response != null && response.isSuccessful()) {
												if (response.code() == 200 && !response.isRedirect()) {
													if (response.body() != null) {
														try {
															respuesta = response.body().string();
														} catch (IOException e) {
															Log.e("Principal","Principal 3253 IOException: " + e.getMessage());
															respuesta = "ERROR e:" + e.getMessage();
														}
													}
													respuesta = respuesta.trim();
													Log.e("Principal","Principal 3260 respuesta: " + respuesta);
													if (respuesta.startsWith("ERROR")) {
														Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
														Valores.bucle_estado = true;
														bucle_envia_estado(datos2,coordenadas2);
													} else if (!respuesta.equals("TorsaLinCond:OK")) {
														Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
														Valores.bucle_estado = true;
														bucle_envia_estado(datos2,coordenadas2);
													}
												} else {
													Log.e("Principal","Principal 3280 NO cumple (response.code() == 200 && !response.isRedirect()) ");
													Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
													Valores.bucle_estado = true;
													bucle_envia_estado(datos2,coordenadas2);
												}
											} else {
												Log.e("Principal","Principal 3287 NO es response.isSuccessful() resp:ERROR null");
												Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
												Valores.bucle_estado = true;
												bucle_envia_estado(datos2,coordenadas2);
											}
										} else {																						   
											Log.e("Principal","Principal NUEVA FORMA bucle_envia_estado NO hay coordenadas");
											FormBody body = new FormBody.Builder()
												    .add("conductores", datos2)
												    .add("ident", Valores.generaIdent())
												    .build();
											Request request = new Request.Builder()
												    .url("https://servidor.example/admin/getAndRutaCond.php")
												    .post(body)
												    .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
													.tag("AN_solicitar_ruta")
												    .build();
											Response response = null;
											try {
												response = Principal.this.client.newCall(request).execute();
											} catch (IOException e) {
												Log.e("Principal","Principal 3384 IOException: " + e.getMessage());
											}
											if (response != null && response.isSuccessful()) {
												if (response.code() == 200 && !response.isRedirect()) {
													if (response.body() != null) {
														try {
															respuesta = response.body().string();
														} catch (IOException e) {
															Log.e("Principal","Principal 3399 IOException: " + e.getMessage());
															respuesta = "ERROR e:" + e.getMessage();
														}
													}
													respuesta = respuesta.trim();
													Log.e("Principal","Principal 3407 respuesta: " + respuesta);
													if (respuesta.startsWith("ERROR")) {
														Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
														Valores.bucle_estado = true;
														bucle_envia_estado(datos2,coordenadas2);
													} else if (!respuesta.equals("TorsaLinCond:OK")) {
														Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
														Valores.bucle_estado = true;
														bucle_envia_estado(datos2,coordenadas2);
													}
												} else {
													Log.e("Principal","Principal 3427 NO cumple (response.code() == 200 && !response.isRedirect()) ");
													Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
													Valores.bucle_estado = true;
													bucle_envia_estado(datos2,coordenadas2);
												}
											} else {
												Log.e("Principal","Principal 3434 NO es response.isSuccessful() resp:ERROR null");
												Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
												Valores.bucle_estado = true;
												bucle_envia_estado(datos2,coordenadas2);
											}
										}										
			     		    			}
			     		    			}).start();
			     		    		} else {
			     		    			Valores.retraso_act_b_estado = Valores.retraso_nor_b_estado;
			     		    			Valores.bucle_estado = true;
			     		    			bucle_envia_estado(datos2,coordenadas2);
			     		    		}
			     		    	}

			     		}, Valores.retraso_act_b_estado);
	    	}
		}
		
	}
		
	/**
	 * Creates the toast on the calling thread, which needs a Looper; the polling thread in
	 * bucle_ruta_web prepares one.
	 */
	public void muestra_resultado(String param1) {
	    Toast.makeText(this, param1, Toast.LENGTH_SHORT).show();
	}
	
    /**
     * Reads the GPS provider through the static context, so it works only after onCreate has set
     * that context.
     */
    private boolean isGPSOn ()
    {

        LocationManager lc = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lc.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            return true;
        }
        else
        {
            return false;
        }

    }
    
    /**
     * Asks on the UI thread whether to enable GPS. Yes checks the provider again and opens the
     * system location settings only if GPS is still off. No just closes the dialog.
     */
    public void turnGPSOn(Context context){
    	runOnUiThread(new Runnable(){
		   public void run(){
			      AlertDialog.Builder builder = new AlertDialog.Builder(Principal.this);
			      builder.setTitle("ATENCIÓN");
			      builder.setMessage("GPS desactivado. Es imprescindible activarlo para el funcionamiento.\n¿Desea activarlo?")
			      .setCancelable(false)
			      .setPositiveButton("Si", new DialogInterface.OnClickListener() {
			         @Override
					public void onClick(DialogInterface dialog, int id) {
			        	 LocationManager lc = (LocationManager) Principal.this.getSystemService(Context.LOCATION_SERVICE);
			        	 if(!lc.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				            startActivity(intent);
			        	}
			         }
			      })
			      .setNegativeButton("No", new DialogInterface.OnClickListener() {
			         @Override
					public void onClick(DialogInterface dialog, int id) {
			         }
			      });
			      AlertDialog alert = builder.create();
			      alert.show();
		   }
		});
    	
    }
	
	/**
	 * Sends the points saved under datos_puntos to the points endpoint in one request, once, when
	 * there is data. Failures are only logged, so the points stay saved for the next start. A
	 * reply that does not start with ERROR goes to muestra_resultado_datos on the UI thread.
	 */
	private void envia_puntos_anteriores() {
	    SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
	    String datos_puntos = settings.getString("datos_puntos", "");
	    
		if (Funciones.hayDatos(Principal.this) && datos_puntos != null && !datos_puntos.trim().equals("")){
    		datos_puntos = datos_puntos.trim();
			Log.e("Principal","Principal NUEVA FORMA envia_puntos_anteriores");
			// Comunicar con Web
			OkHttpClient client = new OkHttpClient.Builder()
				    .connectTimeout(40, TimeUnit.SECONDS)
				    .readTimeout(20, TimeUnit.SECONDS)
				    .writeTimeout(40,TimeUnit.SECONDS)
				    .build();
			FormBody body = new FormBody.Builder()
					    .add("datos_puntos", datos_puntos)
					    .add("ident", Valores.generaIdent())
					    .build();
			Request request = new Request.Builder()
					    .url("https://servidor.example/admin/getNPuntoAndroid.php")
					    .post(body)
					    .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
					    .build();
			client.newCall(request).enqueue(new Callback() {
			    @Override public void onFailure(Call call, IOException e) {
					Log.e("Principal","Principal 3728 onFailure: " + e.getMessage());
			    }

			    @Override public void onResponse(Call call, Response response) {
			    	try {
						if (response.isSuccessful() && response.code() == 200 && !response.isRedirect()) {
							String resp = "";
							if (response.body() != null) {
								resp = response.body().string();
							} else {
								resp = "ERROR null";
							}
							final String respuesta = resp.trim();
							Log.e("Principal","Principal 3744 response:"+resp);
							if (!respuesta.startsWith("ERROR")) {
								if (android.os.Looper.getMainLooper().getThread() == Thread.currentThread()) {
								    // El thread que se está ejecutando es el Thread Principal o Thread de la interfaz de usuario
									Log.d("Principal", "Principal Main Thread");
									muestra_resultado_datos(respuesta);
								} else {
								    Log.d("Principal", "Principal Not Main Thread");
								    // O si no está en el hilo del UI
									runOnUiThread(new Runnable() {
										public void run(){
											muestra_resultado_datos(respuesta);
										}
									});
								}
							}
						}
					} catch (IOException ioexception) {
							Log.e("Principal","Principal 3762 IOException e:"+ioexception);
					}
						
			    }
			});
		}
	}
	
	/**
	 * Clears the saved points only when the trimmed reply is exactly Recibido; any other reply
	 * keeps them.
	 */
	private void muestra_resultado_datos(String respuesta) {
	    SharedPreferences settings1 = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor1 = settings1.edit();
	    
	    if (respuesta.trim().equals("Recibido")) {
	    	editor1.putString("datos_puntos", "");
			editor1.commit();
	    }

	}
	
	/**
	 * Dismisses the navigation chooser whenever the activity pauses, including when the chosen app
	 * opens over it. A single-choice list does not close itself when an item is tapped.
	 */
	@Override
	protected void onPause (){
		if (NavegaDialog != null)
			NavegaDialog.dismiss();
		super.onPause();
	}

	/**
	 * Registers this instance as the running activity and persists app_funcionando. It then brings
	 * LocationTrackingService in line with the locator: the service is started when localizador is
	 * 1 or a route locator is on, and stopped otherwise. Valores.localizador is reloaded here from
	 * the key localizador, replacing the value read from localizador_seg in onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			Valores.Vers =  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Valores.Vers = "2.5.0";
		}
		Valores.activity_funcionando = Principal.this;
		Valores.Principal = Principal.this;
		Valores.activity_nombre = "Principal";	    	
		Valores.funcionando = true;
		SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("app_funcionando", Valores.funcionando);
		editor.commit();
		
		SharedPreferences settings1 = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		Valores.localizador = settings1.getInt("localizador", 0);
		Valores.localizador_ruta = settings1.getBoolean("localizador_ruta", false);
		boolean servicioFuncionando = Funciones.servicioGpsFuncionando((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
		// Non-official users get a reminder toast. With a route locator, the route button also
		// shows the active look and pulsadoRuta is set, so the next tap on the route row stops the
		// search.
		if (Valores.localizador == 1 || Valores.localizador_ruta) {
			// Hay que iniciar el localizador si no está activo
			if (Valores.es_oficial == 0) {
				if (Valores.localizador == 1) {
					Toast.makeText(Principal.this, "RECUERDE: El localizador está activado.", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Principal.this, "RECUERDE: El localizador está activado. Pulse Ruta para detener.", Toast.LENGTH_SHORT).show();
					Valores.pulsadoRuta = true;
					buttonRuta.setTextColor(getResources().getColor(R.color.gris_claro));
					llRuta1.setBackgroundResource(R.color.gris_oscuro);
				}
			}
    		if (!servicioFuncionando) {
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    				startForegroundService(new Intent(getBaseContext(), LocationTrackingService.class));
    			}else {
    				startService(new Intent(getBaseContext(), LocationTrackingService.class));
    			}
    		}
    	} else {
    		if (servicioFuncionando) {
	    		stopService(new Intent(getBaseContext(), LocationTrackingService.class));
    		}
    	}
    	marcaEstado();
	}

	
	/**
	 * Clears app_funcionando only when this instance is still the registered activity, so a newer
	 * screen that already registered keeps its running state. It unregisters the receiver from
	 * onCreate, and stops the track recording service when no track is being recorded.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Valores.activity_funcionando == this) {
			Valores.funcionando = false;
			SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("app_funcionando", Valores.funcionando);
			editor.commit();
		}
		unregisterReceiver(activityReceiver);
		if (!Valores.grabandoTracks) {
			Valores.funcionandoT = Funciones.servicioGpsFuncionandoC((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
			if (Valores.funcionandoT) {
				stopService(new Intent(getBaseContext(), TrackRecordingService.class));
			}
		}
	}
	
	 /**
	  * Creates the SOS download folder and its MisTracks, RecibidosTracks and MisIncidencias
	  * subfolders under Valores.PATH_LOCAL. mkdirs also creates missing parent folders, and
	  * existing folders are left alone.
	  */
	 public void creaCarpetas(Context context){
        // ****************** DESCARGA
          File folder = new File(Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS" + File.separator);
          if (!folder.exists())
            folder.mkdirs();
          
          folder = new File(Valores.PATH_LOCAL + "/Download/SOS/MisTracks");
          if (!folder.exists())
            folder.mkdirs();
          
          folder = new File(Valores.PATH_LOCAL + "/Download/SOS/RecibidosTracks");
          if (!folder.exists())
            folder.mkdirs();
          
          folder = new File(Valores.PATH_LOCAL + "/Download/SOS/MisIncidencias");
          if (!folder.exists())
            folder.mkdirs();
	 }
	 
	 /**
	  * Back is ignored, so the menu can be left only through its own buttons and rows.
	  */
	 @Override
    public void onBackPressed() {
		 return;
    }

}
