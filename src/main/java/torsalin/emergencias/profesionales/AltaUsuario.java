/*
 * Signs a driver in: the user types a username and password, and a background POST sends them with
 * the device id, push token and app version; the reply decides whether the session is stored.
 * onCreate starts an asynchronous push-token fetch and writes default preferences. onPulsado
 * checks the field lengths and calls daDeAlta, whose OkHttp callbacks pass the trimmed reply to
 * procesa_resultado on the UI thread. The token callback and procesa_resultado share state through
 * static Valores fields and the settingsCond.dat preferences file, so the token sent depends on
 * whether the fetch has finished before the button is pressed.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AltaUsuario extends Activity {

	TextView tv1, tv2, tv3, tv4, mensaje;
	EditText username, password;

	Button btn;

	public static final String EXTRA_MESSAGE = "message";
	
	private Context context;
	
	/**
	 * Preference keys written only by setRegistrationId. procesa_resultado writes the same
	 * registration_id key as a literal.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";


	@Override
	

	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_alta);
		
		context = getApplicationContext();
		// The token arrives later on a callback, not before onCreate goes on. A failed fetch only
		// logs and leaves the stored token values as they were.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (!task.isSuccessful()) {
					Log.e("=AltaUsuario==", "ERROR: Fetching FCM registration token failed", task.getException());
					return;
				}else{
					Valores.nuevoFirebaseToken = task.getResult();
					Log.e("=AltaUsuario==", "NUEVO TOKEN FIREBASE GENERADO");
					// Reloads the stored token and its registered flag, so the comparison below
					// runs against what was saved last time.
					SharedPreferences prefs1 = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
					Valores.firebaseTokenRegistrado = prefs1.getBoolean("firebaseTokenRegistrado",false);
					Valores.firebaseToken = prefs1.getString("firebaseToken","");
					
					// A new non-empty token that differs from the stored one is adopted and marked
					// unregistered, so daDeAlta will send it. An equal token keeps the stored
					// flag.
					if(!Valores.nuevoFirebaseToken.equals("") && !Valores.firebaseToken.equals(Valores.nuevoFirebaseToken)) {
						Log.e("=AltaUsuario==", "140 - Registrando:" + Valores.nuevoFirebaseToken + " != " + Valores.firebaseToken);
						Valores.firebaseTokenRegistrado = false;
						Valores.firebaseToken = Valores.nuevoFirebaseToken;
					}
				}
			}
		});
        
		Funciones.hayDatos(this.getApplicationContext());
		
		this.username = (EditText) this.findViewById(R.id.username);
		this.password = (EditText) this.findViewById(R.id.password);
		this.mensaje = (TextView) this.findViewById(R.id.mensaje);
		this.tv1 = (TextView) this.findViewById(R.id.tv1);
		this.tv2 = (TextView) this.findViewById(R.id.tv2);
		this.tv3 = (TextView) this.findViewById(R.id.tv3);
		this.tv4 = (TextView) this.findViewById(R.id.tv4);
		this.btn = (Button) this.findViewById(R.id.siguiente);



		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

		this.username.setTypeface(font);
		this.password.setTypeface(font);
		this.mensaje.setTypeface(font);
		this.mensaje.setTypeface(this.mensaje.getTypeface(), Typeface.BOLD);
		this.tv1.setTypeface(font);
		this.tv2.setTypeface(font);
		this.tv3.setTypeface(font);
		this.tv4.setTypeface(font);
		this.btn.setTypeface(font);
		
    	// Each time this screen is created, these defaults overwrite the notification, locator and
    	// navigation settings, and the device id is stored trimmed.
    	SharedPreferences.Editor editor = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE).edit(); 

    	// A device id is generated only when none is held yet, so an existing value is kept.
    	if(Valores.imei.equals(""))
    		Valores.imei = Valores.generaIMEI(context);
		
		editor.putString("imei", Valores.imei.trim());
		editor.putBoolean("n_sonido", true);
		editor.putBoolean("n_vibracion", true);
		editor.putBoolean("n_luz", true);
		editor.putInt("localizador", 2);
		editor.putBoolean("en_coche", true); 
		editor.putInt("navegador", 0); 

		editor.commit();

		this.username.addTextChangedListener(new TextWatcher(){

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start, int count, int after) {
	        }
	        
	        @Override
	        public void afterTextChanged(Editable s) {
	        	// Counts raw characters, not trimmed ones. For example, "abc   " has 6, so the
	        	// hint clears, yet onPulsado trims it to 3 and rejects it.
	        	if (s.length() > 5){
	        		mensaje.setTextColor(Color.WHITE) ;
					mensaje.setText("");
	        	}
	        	else {
					// Opaque red in ARGB; the same colour marks every validation message here.
					mensaje.setTextColor(0xffe00000) ;
	        		mensaje.setText("Nombre de usuario mínimo 6 caracteres.");
	        	}
	        }
	    });

		this.password.addTextChangedListener(new TextWatcher(){

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start, int count, int after) {
	        }
	        
	        @Override
	        public void afterTextChanged(Editable s) {
	        	// Needs 10 or more raw characters. As with the username, onPulsado checks the
	        	// trimmed length instead.
	        	if (s.length() > 9){
	        		mensaje.setTextColor(Color.WHITE) ;
					mensaje.setText("");
	        	}
	        	else {    
					mensaje.setTextColor(0xffe00000) ;
					mensaje.setText("Contraseña mínimo 10 caracteres");
	        	}
	        }
	    });
		
	}
	
	private void daDeAlta() {
	
		
		// When this returns false, no request is made and only the no-connection alert is shown.
		boolean res = Funciones.hayDatos(this.getApplicationContext());  // si no hay datos y no hay conexion
		
	    if (res){

	    	// The dialog is not cancellable; every callback path below dismisses it.
	    	final AlertDialog miDialog = setProgressDialog("Comprobando datos...");

			// A token not yet registered is copied into both id fields, so the request carries it;
			// otherwise app_id_pn_nuevo keeps its earlier value.
			if(!Valores.firebaseTokenRegistrado && !Valores.firebaseToken.equals("")) {
				Valores.app_id_pn_nuevo = Valores.app_id_pn = Valores.firebaseToken;
			}

			// Fields are joined with ";;" after an "Alta:" prefix. The username and password are
			// trimmed, so a ";;" typed inside either would change how the fields split.
			final String conductores = "Alta:" + username.getText().toString().trim() + ";;" + password.getText().toString().trim() + ";;" + Valores.imei + ";;" + Valores.app_id_pn_nuevo + ";;" + Valores.Vers;

			Log.e("bm"," 258 enviando conductores");

			Log.e("bm"," 259 enviando a: https://servidor.example/admin/getAndConfCond.php");
			
			// This thread only builds and enqueues the call. enqueue returns at once, and OkHttp
			// runs the callbacks on its own threads.
			new Thread( new Runnable() { 
			    @Override public void run() {
			        Looper.prepare(); 

			        // Connection and write time out after 40 s and reads after 20 s; a timeout
			        // ends in onFailure.
			        OkHttpClient client = new OkHttpClient.Builder()
											.connectTimeout(40, TimeUnit.SECONDS)
											.readTimeout(20, TimeUnit.SECONDS) 
											.writeTimeout(40, TimeUnit.SECONDS)
											.build();

					FormBody formBody = new FormBody.Builder()
							.add("conductores", conductores)
							.add("ident", Valores.generaIdent())
							.build();

					Request request = new Request.Builder()
							.url("https://servidor.example/admin/getAndConfCond.php")
							.post(formBody)
							.header("User-Agent","Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
							.build();

			        client.newCall(request).enqueue(new Callback() {
			            @Override 
			            public void onFailure(final Call call, final IOException e) {
			            	// Error de conexion
							Log.e("AltaUsuario", "AltaUsuario 597 onFailure: "+e.getMessage());
							// The two branches show the same alert. Off the main thread, the
							// dialog dismissal is posted to the UI thread.
							if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
								//que este thread sera el principal
								Log.d("AltaUsuario","AltaUsuario Main Thread en onFailure");
								miDialog.dismiss();
								showAlert("No hay respuesta del servidor.\nVuelva a intentarlo...", false);
							}
							else{
								Log.d("AltaUsuario","AltaUsuario Not Main Thread en onFailure");
								runOnUiThread(new Runnable() {
									public void run() {
										miDialog.dismiss();
										showAlert("No hay respuesta del servidor.\nVuelva a intentarlo...", false);
									}});
							}
			            }

			            @Override 
			            public void onResponse(Call call, final Response response) throws IOException {

							// Records the thread once, so each outcome below either calls straight
							// through or posts to the UI thread.
							final boolean esMainThread;
							if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
								//que este thread sera el principal
								Log.d("AltaUsuario","AltaUsuario Main Thread en onResponse");
								miDialog.dismiss();
								esMainThread = true;
							}
							else{
								Log.d("AltaUsuario","AltaUsuario Not Main Thread en onResponse");
								miDialog.dismiss();
								esMainThread = false;
							}

							try {

								// Only a plain 200 that is not a redirect is read. Any other
								// status closes the response and shows the alert with two trailing
								// dots.
								if(response.isSuccessful() && response.code() == 200 && !response.isRedirect()) {
									// Valida la respuesta con el servidor recibida

									final String cRec;
									// string() reads the whole body and closes it. A missing body
									// becomes "ERROR null", so it takes the error branch below.
									if(response.body()!=null)
										cRec = response.body().string();
									else
										cRec = "ERROR null";

									Log.e("AltaUsuario","AltaUsuario 646 response:"+cRec);

									// Any reply not starting with "ERROR" after trimming goes to
									// procesa_resultado, which alone decides between success and
									// failure.
									if (!cRec.trim().startsWith("ERROR")){
										if(esMainThread) {
											procesa_resultado(cRec.trim());
										}
										else{
											runOnUiThread(new Runnable() {
												public void run() {
													procesa_resultado(cRec.trim());
												}});
										}
									}
									else{

										if(esMainThread) {
											showAlert("No hay respuesta del servidor.\nVuelva a intentarlo.", false);
										}
										else{
											runOnUiThread(new Runnable() {
												public void run() {
													showAlert("No hay respuesta del servidor.\nVuelva a intentarlo.", false);
												}});
										}
									}
								}
								else {
									response.close();

									if(esMainThread) {
										showAlert("No hay respuesta del servidor.\nVuelva a intentarlo..", false);
									}
									else{
										runOnUiThread(new Runnable() {
											public void run() {
												showAlert("No hay respuesta del servidor.\nVuelva a intentarlo..", false);
											}});
									}
								}

							}
							catch(IOException e)
							{
								// Reading the body can throw. This shows the same retry alert as a
								// reply starting with "ERROR".
								Log.e("AltaUsuario","AltaUsuario 697 IOException e:"+e);

								if(esMainThread) {
									showAlert("No hay respuesta del servidor.\nVuelva a intentarlo.", false);
								}
								else{
									runOnUiThread(new Runnable() {
										public void run() {
											showAlert("No hay respuesta del servidor.\nVuelva a intentarlo.", false);
										}});
								}

							}
						}});
			    }
			}).start(); 
	    }
	    else{
			showAlert("No es posible cargar datos.\nNo hay conexión de datos.\nVuelva a intentarlo", false);
	    }
		
	}
	
	/**
	 * Success responses contain "TorsaLinCond:OK". For example,
	 * "1234_TorsaLinCond:OK;;5;;pagina" gives vehiculo_id "1234", botActivados 5 and paginaSos
	 * "pagina".
	 */
	private void procesa_resultado(String coordenadas){
		
		Log.e("bm"," 381 resultado: "+coordenadas);

    	SharedPreferences.Editor editor = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE).edit();
		
        // A reply counts as success only if it contains "TorsaLinCond:OK". Any other text clears
        // the stored vehicle and registration ids and reports bad credentials.
        if (coordenadas.contains("TorsaLinCond:OK")){
        	
			// The vehicle id is taken only when the marker has a "_" prefix and splitting gives
			// exactly two parts; otherwise Valores.vehiculo_id keeps its previous value.
			if (coordenadas.contains("_TorsaLinCond:OK")) {
		
		        String[] retorno = coordenadas.split("_TorsaLinCond");
		        
		        if (retorno.length == 2) {
					if (!retorno[0].trim().equals(""))
		        		Valores.vehiculo_id = retorno[0].trim();
		        }
				// The token counts as registered only after a reply that has the "_" marker.
				if (!Valores.firebaseTokenRegistrado && !Valores.firebaseToken.equals(""))
					Valores.firebaseTokenRegistrado = true;
			}

			// Examples: "TorsaLinCond:OK;;x" fails to parse, so botActivados becomes 11000.
			// "TorsaLinCond:OK;;" splits to one part, because split drops trailing empty strings,
			// so it also gets 11000. With no ";;" at all, botActivados keeps its previous value.
			if (coordenadas.contains(";;")) {
						
				String[] retorno = coordenadas.split(";;");		
				
				if (retorno.length >= 2 && !retorno[1].trim().equals("")) {
	        		try {
	        			Valores.botActivados = Integer.parseInt(retorno[1].trim());
	        			// The page is read only after the count parses. When the third part is
	        			// missing or blank, paginaSos keeps its earlier value.
	        			if (retorno.length >= 3) {
	        				if (!retorno[2].trim().equals(""))
	        					Valores.paginaSos = retorno[2].trim();
	        			}
	        		} catch (NumberFormatException e) {
	        			Valores.botActivados = 11000;
	        		}
				}
				else
					Valores.botActivados = 11000;
			}
	        	        
	        // Saves the session and token state in one commit, before guardaConfiguracion runs,
	        // and then shows the welcome alert that leads to Presentacion.
	        Valores.logueado = true;
	        editor.putBoolean("logueado", Valores.logueado);
	        editor.putInt("botActivados", Valores.botActivados);
			editor.putString("vehiculo_id", Valores.vehiculo_id);
			editor.putString("paginaSos", Valores.paginaSos);
			editor.putString("registration_id",Valores.app_id_pn_nuevo);
			editor.putBoolean("firebaseTokenRegistrado", Valores.firebaseTokenRegistrado);
			editor.putString("firebaseToken", Valores.firebaseToken);
			editor.putString("nuevoFirebaseToken", Valores.nuevoFirebaseToken);

			editor.commit();

			Funciones.guardaConfiguracion(context);

	        showAlert("Bienvenido a S.O.S. Profesional.\nPulse OK para continuar.", true);  // true -> salir
	        
        }
        else {
        	
        	Valores.logueado = false;
        	editor.putString("vehiculo_id", "");
			editor.putString("registration_id","");
        	editor.commit();

			// Clears the stored ids and then the in-memory ones, so later screens see no vehicle.
			Funciones.eliminaConfiguracion(context);

        	Valores.app_id_pn_nuevo = "";
        	Valores.vehiculo_id = "";

        	showAlert("Datos de acceso incorrectos.", false);
        }
        
	}
	
	/**
	 * Safe to call from any thread, since it posts to the UI thread. The dialog cannot be
	 * dismissed without pressing OK; sal set to true then opens Presentacion and closes this
	 * screen.
	 */
	public void showAlert(final String retorno, final boolean sal) 
    { 

		this.runOnUiThread(new Runnable() {
    			        	
		    public void run() {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(AltaUsuario.this);
		    	builder.setTitle("ATENCIÓN");
		
		    	builder.setMessage(retorno).setCancelable(false).setPositiveButton("OK", 
			    		new DialogInterface.OnClickListener(){
			
	    					@Override
				            public void onClick(DialogInterface dialog, int which) {
		    	                if (sal){
        	    	                Intent intento = new Intent (AltaUsuario.this, Presentacion.class);
		        	                startActivity(intento);
		            	            finish();
		    	                }
	    	                }
			    		}
		    	);
		    	builder.create().show();
		    }
		});	    	
    }  
	
	public void onPulsado (View v){

		switch (v.getId()){
		case R.id.olvidado:
			Log.e("AltaUsuario", "Olvidado pulsado");
			Intent intento = new Intent(this, Recuperar.class);
			startActivity(intento);
			finish();
			
			break;
		case R.id.siguiente:
			// The request is sent only when the trimmed username is longer than 5 characters and the trimmed password longer than 9.
			if (username.getText().toString().trim().length() > 5 && password.getText().toString().trim().length() > 9)
				daDeAlta();
			else {
				if (username.getText().toString().trim().length() <= 5) {
					mensaje.setTextColor(0xffe00000);
					mensaje.setText("Nombre de usuario mínimo 6 caracteres");
				}
				else {
					mensaje.setTextColor(0xffe00000);
					mensaje.setText("Contraseña mínimo 10 caracteres");
				}
			}
			
			break;
			
		}
		
	}
	
	/**
	 * On API 28 and later, the long version code is cast to int, which keeps only its low 32 bits.
	 * Any lookup failure returns -1.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				return (int)packageInfo.getLongVersionCode();
			}
	        else {
				return packageInfo.versionCode;
			}
	    } catch (Exception e) {
	        return -1;
	    }
	}
	
    /**
     * Stores regid as the current token, marks it registered and saves it with the app version in
     * one commit.
     */
    private void setRegistrationId(Context context, String regid) {

		Valores.firebaseToken = regid;
		final SharedPreferences prefs = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, Valores.firebaseToken);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.putBoolean("firebaseTokenRegistrado",true);
		editor.putString("firebaseToken",Valores.firebaseToken);
				
		editor.commit();
    }
    
	/**
	 * Back returns to Presentacion and closes this screen, instead of leaving the task.
	 */
	@Override
    public void onBackPressed() {
        
		Intent intento = new Intent(this, Presentacion.class);
		startActivity(intento);
		finish();
	}
	

	@Override
	protected void onResume() 
	{
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * Builds a non-cancellable dialog with a spinner and a title, shows it and returns it. The
     * caller must dismiss it. An empty title shows "Conectando ..." instead.
     */
    public AlertDialog setProgressDialog(String titulo) {

	    LinearLayout llPadding = new LinearLayout(this);
	    
	    llPadding.setOrientation(LinearLayout.HORIZONTAL); 
	    llPadding.setPadding(30, 30, 30, 30); 
	    llPadding.setGravity(Gravity.CENTER); 
	    LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
	    llParam.gravity = Gravity.CENTER;
	    llPadding.setLayoutParams(llParam);

	    ProgressBar progressBar = new ProgressBar(this);
	    progressBar.setIndeterminate(true); 
	    progressBar.setPadding(0, 0, 30, 0); 
	    progressBar.setLayoutParams(llParam); 
	    LinearLayout.LayoutParams parms2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
	    parms2.gravity = Gravity.CENTER; 

	    TextView tvText = new TextView(this); 
        if (titulo.equals(""))
            tvText.setText("Conectando ..."); 
        else
            tvText.setText(titulo);
	    tvText.setTextColor(Color.parseColor("#000000")); 
	    tvText.setTextSize(20); 
	    tvText.setLayoutParams(parms2); 

        llPadding.addView(progressBar); 
        llPadding.addView(tvText); 

        AlertDialog.Builder builder = new AlertDialog.Builder(this); 
        builder.setCancelable(false); 
        builder.setView(llPadding); 

        AlertDialog dialog = builder.create(); 
        dialog.show(); 
        // After show(), the window is resized to wrap its content. The null check skips this when
        // the dialog has no window.
        Window window = dialog.getWindow();
	    if (window != null) { 
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(); 
            layoutParams.copyFrom(dialog.getWindow().getAttributes()); 
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT; 
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT; 
            dialog.getWindow().setAttributes(layoutParams); 
        } 
        return (dialog); 
    }
	
}
