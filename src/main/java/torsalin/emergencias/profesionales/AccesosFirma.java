/*
 * Shows a screen where the user picks ENTRADA or SALIDA and sends that choice, with the current
 * coordinates, as a form POST to Valores.PATH_FIRMAR. onCreate loads settings into the shared
 * Valores holder and builds the view only when paginaSos splits into three parts. crea_vista then
 * either asks for location permission or goes straight to decide_gps, whose dialog starts
 * LocationService and registers two receivers. Those receivers and onPulsado share
 * tipo_seleccionado and the precision values in Valores to decide whether the sign button is
 * enabled. envia posts asynchronously and brings each request outcome back to the UI thread into
 * muestra_resultado, which shows an alert and, on an OK reply, returns to Principal. onResume and
 * onDestroy keep Valores.activity_funcionando and the saved app_funcionando flag in step with this
 * screen.
 */
package torsalin.emergencias.profesionales;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AccesosFirma extends Activity {
	String TAG = "AccesosFirma";

    /**
     * Time of the last accepted press, from SystemClock.elapsedRealtime; onPulsado ignores presses
     * that come 200 ms or less after it.
     */
    private long tiempoPulsado = 0;
	public Intent callIntent;
	
	 private Button buttonEntrada;
	 private Button buttonSalida;
	 private Button buttonFirmar;
	 private Button buttonCancelar;
     private Button buttonSalir;

	 EditText pass;
	 EditText et;
	 EditText tr;
	 EditText idv;
	 private TextView tvdescripcion;

     private TextView mensaje;

	private String logotipo;
	private String empresa_id;
	private String telefono;

	/**
	 * Coordinates copied from Valores when a send starts, so the posted lat, lng and pre and the
	 * values encrypted into id_r0 come from the same snapshot even if the location receivers
	 * update Valores meanwhile.
	 */
	private String copLat = "",copLng = "",copPre = "";
	
	Resources rs;
	/**
	 * Sending dialog shown by mensaje_envia; each result path dismisses it and sets it to null,
	 * and the null checks stop a second dismiss from running.
	 */
	CustomAlert customAlert = null;

	AlertDialog dialogoPregunta = null;
	AlertDialog dialogoAlerta = null;
	
	String datos;
	Integer respuesta = 0;

    /**
     * Chosen record type: ENTRADA, SALIDA, or empty when nothing is picked. It is posted as
     * opcion, and an empty value keeps the sign button disabled.
     */
    String tipo_seleccionado = "";

	private TelephonyManager telephonyManager = null;

	/**
	 * Set by the decide_gps dialog to whether both location permissions are granted; when false
	 * the screen returns to Principal instead of starting LocationService.
	 */
	boolean funcionando = false;
	boolean funcionando1 = false;

	/**
	 * Application context held statically; decide_gps reads its dialog strings from it.
	 */
	static Context mi_context;

	/**
	 * Registers the navigation receiver first, so it works even when no view is built. Settings
	 * are read from settingsCond.dat into Valores, and the version name falls back to 3.0.0 when
	 * the package lookup fails. paginaSos must split on | into exactly three parts, logo URL,
	 * company id and phone, or crea_vista is never called and no content view is set. Because
	 * split drops trailing empty strings, a value such as a|b| yields two parts and is rejected.
	 */
	@Override
     public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mi_context = this.getApplicationContext();

		// The filter uses the same ToActivity action as the location receivers.
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
		if(activityReceiverN != null){
			final IntentFilter intentFilterN = new IntentFilter();
			intentFilterN.addAction("ToActivity");
			ContextCompat.registerReceiver(AccesosFirma.this, activityReceiverN, intentFilterN, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		Funciones.hayDatos(getApplicationContext());

		SharedPreferences prefs=getSharedPreferences("settingsCond.dat",MODE_PRIVATE);
		Valores.paginaSos=prefs.getString("paginaSos","");
		Valores.imei=prefs.getString("imei","");
		Valores.vehiculo_id=prefs.getString("vehiculo_id","");
		try {
			Valores.Vers = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Valores.Vers ="3.0.0";
		}

		if(!Valores.paginaSos.equals("")){
			String[] parts = Valores.paginaSos.split("\\|");
			if(parts.length == 3){
				logotipo=parts[0];
				empresa_id=parts[1];
				telefono=parts[2];
				crea_vista();
			}
		}
	}

	/**
	 * Builds the layout, loads the logo from its URL and applies fonts. The location text starts
	 * red with either the GPS-off or the no-coordinates message until a receiver reports a fix.
	 * Firmar starts disabled; activa_desactiva_firmar and the receivers enable it once a type is
	 * chosen and a fix is accurate enough.
	 */
	private void crea_vista(){
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView0 = factory.inflate(R.layout.activity_accesos_firma, null);
		setContentView(textEntryView0);

		final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		ImageView img = (ImageView)findViewById(R.id.logo2);
		UrlImageViewHelper.setUrlDrawable(img, logotipo );

        tvdescripcion=(TextView)findViewById(R.id.tvSDescripcion);

        mensaje = (TextView) findViewById(R.id.mensaje);

        buttonFirmar = (Button) findViewById(R.id.buttonAFfirmar);
		buttonCancelar = (Button) findViewById(R.id.buttonAFcancelar);
        buttonSalir = (Button) findViewById(R.id.buttonSalir);
        buttonEntrada = (Button) findViewById(R.id.buttonAFentrada);
		buttonSalida = (Button) findViewById(R.id.buttonAFsalida);

		tvdescripcion.setTypeface(tf);

		mensaje.setTypeface(tf);
		mensaje.setTypeface(mensaje.getTypeface(), Typeface.BOLD);

        //*********************************************************************
        boolean hay_permiso = false;

        // hay_permiso becomes true only when neither location permission is granted. In that case
        // decide_gps is deferred to onRequestPermissionsResult, which calls it on the location (112)
        // result; otherwise it is called right away.
        if (ActivityCompat.checkSelfPermission(AccesosFirma.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(AccesosFirma.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            hay_permiso = true;
            new AlertDialog.Builder(AccesosFirma.this)
                    .setMessage(getResources().getString(R.string.texto_info_inicial_permiso))
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(AccesosFirma.this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 112 /*FINE and COARSE*/);

                        }
                    })
                    .create()
                    .show();
        }
        //*********************************************************************

        if (hay_permiso) {
        } else {
            decide_gps("");
        }
        //*********************************************************************

        if (! Funciones.isGPSOn(AccesosFirma.this)) {
            mensaje.setTextColor(getResources().getColor(R.color.rojo));
            mensaje.setText("Servicios de localización inactivos");
        } else {
            mensaje.setTextColor(getResources().getColor(R.color.rojo));
            mensaje.setText("No hay coordenadas.");
        }

        //*********************************************************************

        buttonFirmar.setTypeface(tf);
		buttonCancelar.setTypeface(tf);
        buttonSalir.setTypeface(tf);

        buttonFirmar.setTextColor(Color.parseColor("#FFFFFFFF"));
        buttonFirmar.setEnabled(false);
        buttonCancelar.setTextColor(Color.parseColor("#FF717171"));
        buttonCancelar.setEnabled(true);
	}

    /**
     * Handles the five buttons by view id. A press is acted on only when more than 200 ms have
     * passed since the last accepted one. For example, with the last press at 10,000 ms, a press
     * at 10,150 is ignored, while one at 10,250 is handled and becomes the new reference.
     * tiempoPulsado starts at 0, so the first press counts once the device has been up for more
     * than 200 ms.
     */
    public void onPulsado(View v) {
        if (SystemClock.elapsedRealtime() - tiempoPulsado > 200){
            tiempoPulsado = SystemClock.elapsedRealtime();

            Drawable img;

            switch(v.getId()){
                // Entrada and Salida act as a pair of radio choices. Picking one shows the checked
                // icon on it and the unchecked icon on the other, then the sign button is
                // re-evaluated.
                case R.id.buttonAFsalida:
                    tipo_seleccionado = "SALIDA";
                    buttonEntrada = (Button) findViewById(R.id.buttonAFentrada);
                    img = ResourcesCompat.getDrawable(getResources(), R.drawable.chek_no, null);
                    buttonEntrada.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
                    buttonSalida = (Button) findViewById(R.id.buttonAFsalida);
                    img = ResourcesCompat.getDrawable(getResources(), R.drawable.chek, null);
                    buttonSalida.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
                    activa_desactiva_firmar();
                    break;
                case R.id.buttonAFentrada:
                    tipo_seleccionado = "ENTRADA";
                    buttonEntrada = (Button) findViewById(R.id.buttonAFentrada);
                    img = ResourcesCompat.getDrawable(getResources(), R.drawable.chek, null);
                    buttonEntrada.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
                    buttonSalida = (Button) findViewById(R.id.buttonAFsalida);
                    img = ResourcesCompat.getDrawable(getResources(), R.drawable.chek_no, null);
                    buttonSalida.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
                    activa_desactiva_firmar();
                    break;
                // Firmar and Cancelar are both disabled before sending, so a second tap does not
                // start another request while this one runs; the result handlers re-enable them
                // through activa_botones.
                case R.id.buttonAFfirmar:
                    buttonFirmar = (Button) findViewById(R.id.buttonAFfirmar);
		            buttonCancelar= (Button) findViewById(R.id.buttonAFcancelar);

                    buttonFirmar.setTextColor(Color.parseColor("#FF717171"));
                    buttonFirmar.setBackgroundColor(this.getResources().getColor(R.color.gris_medio));
			        buttonFirmar.setEnabled(false);
			        buttonCancelar.setEnabled(false);

			        mensaje_envia(empresa_id,tipo_seleccionado);
                    break;
                // Clears the choice and both checks; with tipo_seleccionado empty,
                // activa_desactiva_firmar disables Firmar.
                case R.id.buttonAFcancelar:
                    tipo_seleccionado = "";
                    buttonEntrada = (Button) findViewById(R.id.buttonAFentrada);
                    img = ResourcesCompat.getDrawable(getResources(), R.drawable.chek_no, null);
                    buttonEntrada.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
                    buttonSalida = (Button) findViewById(R.id.buttonAFsalida);
                    img = ResourcesCompat.getDrawable(getResources(), R.drawable.chek_no, null);
                    buttonSalida.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
                    activa_desactiva_firmar();
                    break;
                // Leaves the same way as onBackPressed: notification id 1 is cancelled, Principal
                // opens and this screen finishes. onDestroy then stops location updates and the
                // service.
                case R.id.buttonSalir:
                    desactiva_botones();
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(1);

                    startActivity(new Intent(AccesosFirma.this, Principal.class));
                    finish();
                    break;
            }
        }
    }

    /**
     * Enables Firmar only when a type is chosen and Valores.precisionfB is above 0 and no larger
     * than Valores.precision_minima. For a limit of 20, a precision of 15 enables it, while 0 (no
     * fix) or 25 disables it. The enabled state uses grey text and the disabled state white.
     */
    private void activa_desactiva_firmar(){
        buttonFirmar = (Button) findViewById(R.id.buttonAFfirmar);

        if(tipo_seleccionado.trim().equals("")){
            buttonFirmar.setTextColor(Color.parseColor("#FFFFFFFF"));
            buttonFirmar.setEnabled(false);
        } else {
            if(Valores.precisionfB<=Valores.precision_minima && Valores.precisionfB>0){
                buttonFirmar.setTextColor(Color.parseColor("#FF717171"));
                buttonFirmar.setEnabled(true);
            }else{
                buttonFirmar.setTextColor(Color.parseColor("#FFFFFFFF"));
                buttonFirmar.setEnabled(false);
            }
        }
    }


    /**
     * Shows the sending dialog before envia, so it stays up while the request runs; envia's result
     * paths dismiss it.
     */
    private void mensaje_envia(String empresa_id,String opcion){
		customAlert = new CustomAlert(AccesosFirma.this, "Enviando firma");
		customAlert.show();

		envia(empresa_id,opcion);
	}


	/**
	 * Snapshots the coordinates from Valores and refuses to send without a data connection
	 * (checked first) or without latitude and longitude. An empty precision still sends. Otherwise
	 * it posts a form with two encrypted ids, the raw coordinates, the company id, the type and an
	 * ident. Both callbacks check whether they run on the main thread, then either handle the
	 * result directly or post it with runOnUiThread, because dialogs and buttons must be touched
	 * on that thread.
	 */
	private void envia(String empresa_id,String opcion){
		copLat = Valores.latitudB.trim();
		copLng = Valores.longitudB.trim();
		copPre = Valores.precisionB.trim();

		// On refusal the dialog is dismissed and the buttons re-enabled before the alert, because
		// muestra_resultado is not reached on this path.
		if (!(Funciones.hayDatos(getApplicationContext())) || copLat.trim().equals("") || copLng.trim().equals("")) {

			if (!(Funciones.hayDatos(getApplicationContext()))) {
				if (customAlert != null) {
					customAlert.dismiss();
					customAlert = null;
				}
				activa_botones();
				showAlert("No es posible enviar.\nNo hay conexión de datos.\nVuelva a intentarlo.",false);
			} else {
				if (customAlert != null) {
					customAlert.dismiss();
					customAlert = null;
				}
				activa_botones();
				showAlert("No hay coordenadas.\nNo es posible enviar.",false);
			}

			return;
		}

		// id_r encrypts only a random string of 42 to 50 characters, while id_r0 encrypts the
		// device and coordinate fields; encriptaDatos adds a time part and a padding part to both.
		String id_r = "", id_r0 = "";
		id_r = EgeneraIdR();
		id_r0 = EgeneraIdR0(copLat.trim(),copLng.trim(),copPre.trim());

        Log.e("AccesosFirma", "AccesosFirma NUEVA FORMA");
		Log.e(TAG, TAG + " 570 url para firmar: "+ Valores.PATH_FIRMAR);

		// Allows 40 s to connect, 20 s between reads and 40 s to write the body.
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(40, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS)
				.writeTimeout(40, TimeUnit.SECONDS)
				.build();
		FormBody formBody = new FormBody.Builder()
				.add("r", "firmando")
				.add("id_r", id_r)
				.add("id_r0", id_r0)
				.add("lat", copLat.trim())
				.add("lng", copLng.trim())
				.add("pre", copPre.trim())
				.add("empresa_id", empresa_id.trim())
				.add("opcion", opcion)
                .add("ident", Valores.generaIdent())
				.build();
		// The form is sent with a fixed browser-style User-Agent header.
		Request request = new Request.Builder()
				.url(Valores.PATH_FIRMAR)
				.post(formBody)
				.header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
				.build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e(TAG, TAG + " 597 onFailure: "+ e.getMessage());

				// The thread check decides between calling muestra_resultado directly and posting
				// it. The error texts differ by branch only so the toast shows which one ran.
				if(Looper.getMainLooper().getThread() == Thread.currentThread()){
					Log.d(TAG, TAG + " Main Thread en onFailure");

					if (customAlert != null) {
						customAlert.dismiss();
						customAlert = null;
					}

					muestra_resultado("ERROR en comunicación 607","Error. No respuesta.");
				}else{
					Log.d(TAG, TAG + " Not Main Thread en onFailure");

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (customAlert != null) {
								customAlert.dismiss();
								customAlert = null;
							}
							muestra_resultado("ERROR en comunicación 613","Error. No respuesta.");
						}});
				}
			}
			@Override
			public void onResponse(Call call, Response response) {
				boolean principal = false;
				if(Looper.getMainLooper().getThread() == Thread.currentThread()){
					Log.d(TAG, TAG + " Main Thread en onResponse");
					principal = true;
				}else{
					Log.d(TAG, TAG + " Not Main Thread en onResponse");
					principal = false;
				}
				try {
					// Only a 200 reply that is not a redirect counts as an answer; any other reply
					// has its body closed and is reported as no response.
					if(response.isSuccessful() && (response.code() == 200) && (!response.isRedirect())){
						String responseStr = "ERROR null";
						// body().string() reads the whole body and can throw IOException, which
						// the catch below reports as an error.
						if(response.body() != null){
							responseStr =response.body().string();
						}

						Log.e("AccesosFirma","AcesosFirma 646 response:"+responseStr );

						// A body starting with ERROR is reported as no response, with a numeric
						// prefix. Any other body goes to muestra_resultado unchanged with an empty
						// description, which becomes DATOS RECIBIDOS there.
						if(!responseStr.trim().startsWith("ERROR")){
							if (principal){
								if (customAlert != null) {
									customAlert.dismiss();
									customAlert = null;
								}
								muestra_resultado(responseStr,"");
							}else{
								// The body is copied into a final local so the Runnable can
								// capture it.
								final String copiaRespuesta = responseStr;
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if (customAlert != null) {
											customAlert.dismiss();
											customAlert = null;
										}

										muestra_resultado(copiaRespuesta,"");
									}});
							}
						}else{
							if (principal){
								if (customAlert != null) {
									customAlert.dismiss();
									customAlert = null;
								}
								muestra_resultado("658 - "+responseStr,"Error. No respuesta.");
							}else{
								final String copiaRespuesta = responseStr;
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if (customAlert != null) {
											customAlert.dismiss();
											customAlert = null;
										}

										muestra_resultado("653 - "+copiaRespuesta,"Error. No respuesta.");
									}});
							}
						}
					}else{
						if(response.body() != null){
							response.body().close();
						}
						if (principal){
							if (customAlert != null) {
								customAlert.dismiss();
								customAlert = null;
							}
							muestra_resultado("ERROR en comunicación 684","Error. No respuesta.");
						}else{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if (customAlert != null) {
										customAlert.dismiss();
										customAlert = null;
									}

									muestra_resultado("ERROR en comunicación 679","Error. No respuesta.");
								}});
						}
					}
				} catch (IOException e) {
					// Only the body read throws here. As in onFailure, the error text differs by
					// thread branch.
					Log.e("AccesosFirma","AcesosFirma 697 IOException e:"+e);
					if (principal){
						if (customAlert != null) {
							customAlert.dismiss();
							customAlert = null;
						}
						muestra_resultado("ERROR en 716","Error. No respuesta.");
					}else{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (customAlert != null) {
									customAlert.dismiss();
									customAlert = null;
								}

								muestra_resultado("ERROR en 711","Error. No respuesta.");
							}});
					}
				}
			}
		});
	}


	/**
	 * Decides the outcome from the reply text. A reply starting with OK is a success: notification
	 * 1 is cancelled, this screen stops being the tracked activity in Valores, and every OK_ is
	 * removed from the alert text. For example, OK_ENTRADA gives Firma de ENTRADA correcta., and
	 * pressing OK goes to Principal. Otherwise, the description Error. No respuesta. also shows
	 * the raw text in a toast. Any other description, such as DATOS RECIBIDOS for a reply like
	 * FALLO, shows the coverage message. Prefixed error texts never start with OK.
	 */
	private void muestra_resultado(String resultado,String descripcion){
		if (customAlert != null) {
			customAlert.dismiss();
			customAlert = null;
		}

		if(descripcion.trim().equals("")){
			descripcion = "DATOS RECIBIDOS";
		}

		if(resultado.trim().startsWith("OK")){
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(1);

			// Clearing activity_funcionando here makes onDestroy skip its block that saves
			// app_funcionando as false.
			Valores.activity_funcionando = null;
			Valores.activity_nombre = "";

			showAlert("Firma de "+ resultado.replaceAll("OK_","")+" correcta.",true);
			activa_botones();
		}else{
			if(descripcion.equals("Error. No respuesta.")){
				activa_botones();
				Toast toas = Toast.makeText(AccesosFirma.this, resultado, Toast.LENGTH_LONG);
				toas.show();

				showAlert ("No se recibe respuesta del servidor.\nVuelva a intentarlo.",false);
			}else{
				activa_botones();
                showAlert ("No ha sido posible el envío.\nVuelva a intentarlo con más cobertura de datos y GPS.",false);
			}
		}
	}

	/**
	 * Restores the grey enabled style after a send. Firmar is enabled again only while
	 * Funciones.hayDatos is true; Cancelar is enabled in every case.
	 */
	private void activa_botones(){
		buttonFirmar = (Button) findViewById(R.id.buttonAFfirmar);
		buttonCancelar= (Button) findViewById(R.id.buttonAFcancelar);

		if( Funciones.hayDatos(getApplicationContext()) ){
			buttonFirmar.setTextColor(this.getResources().getColor(R.color.gris_oscuro));
			buttonFirmar.setBackgroundColor(this.getResources().getColor(R.color.gris_claro));
			buttonFirmar.setEnabled(true);
		}
		buttonCancelar.setTextColor(this.getResources().getColor(R.color.gris_oscuro));
		buttonCancelar.setBackgroundColor(this.getResources().getColor(R.color.gris_claro));
		buttonCancelar.setEnabled(true);
	}

	/**
	 * Disables only Firmar before leaving through Salir.
	 */
	private void desactiva_botones(){
		buttonFirmar = (Button) findViewById(R.id.buttonAFfirmar);
		buttonCancelar= (Button) findViewById(R.id.buttonAFcancelar);

		buttonFirmar.setEnabled(false);
	}


	/**
	 * Posts the dialog to the UI thread, so it can be called from any thread. Back and outside
	 * taps do not close the dialog. With salir true, its OK button opens Principal and finishes
	 * this screen; otherwise OK just closes it.
	 */
	public void showAlert (final String retorno,final boolean salir) {
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(
						AccesosFirma.this);
				builder.setTitle("ATENCIÓN");
				builder.setMessage(retorno)
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if(salir){
											Intent inicio = new Intent(AccesosFirma.this,Principal.class);
											startActivity(inicio);
											finish();
										}
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}});
	}


	/**
	 * Appends a time part and a random padding part before encrypting. The time is whole seconds
	 * doubled: 5,500 ms gives 5 s and then 10. The padding length depends on the parity of a
	 * random integer from 0 to 98. Even values (50 of 99) give a string of 20 to 25 characters;
	 * odd values give 15 to 20.
	 */
	private String encriptaDatos(String datos) {
		String id = Java_AES_Cipher.encrypt(datos+";time:"+Long.toString(System.currentTimeMillis() / 1000 * 2)+";extra:"+((int) (Math.random()*99) % 2 == 0?generaCadena(20,25):generaCadena(15,20)));
		return id;
	}

	/**
	 * Returns a random string whose length is uniform over min to max inclusive. Out-of-range
	 * bounds are replaced in order: min above max or not positive becomes 42, then max below min
	 * or not positive becomes 50. For (42,50), nextInt(9)+42 gives 42 to 50. For (0,10), min
	 * becomes 42, then max 10 is below it and becomes 50. For (60,50), min becomes 42 and max
	 * stays 50.
	 */
	private String generaCadena(int min,int max) {
		Random rnd = new Random();
		if(min>max || min<=0 ){
			min = 42;
		}
		if(max<min || max<=0 ){
			max = 50;
		}
		int longitud = rnd.nextInt(max-min+1)+min;
		return Valores.GenerateRandomString.randomString(longitud);
	}

	private String EgeneraIdR() {
		return encriptaDatos(generaCadena(42,50));
	}
	/**
	 * Builds the id_r0 payload as semicolon-separated key:value pairs: the stored imei, the app
	 * version, vehiculo_id and the coordinate snapshot.
	 */
	private String EgeneraIdR0(String copLat, String copLng, String copPre) {
		return encriptaDatos("imei:"+ Valores.imei+";ver:"+Valores.Vers+";rec:"+Valores.vehiculo_id+";lat:"+copLat.trim()+";lng:"+copLng.trim()+";pre:"+copPre.trim());
	}


	//*************************************************************************************************
	//*************************************************************************************************
	private void marcaBotRuta() {
		// Each of these three helpers sets flags in Valores and replaces this screen with another
		// activity; finish keeps this one off the back stack.
		Valores.retraso_act_b_web=Valores.retraso_ini_b_web;
		Valores.navega=true;
		Valores.pulsadoRuta=true;
		Valores.bucle_web=true;
		Intent inicio = new Intent(AccesosFirma.this,Principal.class);
		startActivity(inicio);
		finish();
	}
	private void marcaBotNoticia() {
		Valores.clickNoticia=false;
		Intent inicio = new Intent(AccesosFirma.this,Noticias.class);
		startActivity(inicio);
		finish();
	}
	private void marcaBotIncidencias() {
		Valores.clickIncidencia=false;
		Intent inicio = new Intent(AccesosFirma.this,IncidenciasTipos.class);
		startActivity(inicio);
		finish();
	}
	/**
	 * Registered in onCreate for ToActivity broadcasts and unregistered in onDestroy. It reacts to
	 * msj texts that start with a route, news or incident phrase by leaving for the matching
	 * activity; other texts are ignored here. After trimming, the leading text must match exactly,
	 * including case and the final period.
	 */
	private BroadcastReceiver activityReceiverN = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = "";
			String action = intent.getAction();
			if (action == null)
				return;

			if (action.equalsIgnoreCase("ToActivity")) {
				s = intent.getStringExtra("msj");
				if(s!=null){
					// The route check is separate from the news and incident checks. Their
					// prefixes differ, so at most one navigation runs per broadcast.
					if(s.trim().startsWith("Nueva ruta recibida.")){
						marcaBotRuta();
					}
				}
				if(s!=null){
					if(s.trim().startsWith("Nueva noticia recibida.")){
						marcaBotNoticia();
					}else
					if(s.trim().startsWith("Nueva Incidencia recibida.")){
						marcaBotIncidencias();
					}
				}
			}
		}
	};
	//*************************************************************************************************
	//*************************************************************************************************



	//*************************************************************************************************
	//*************************************************************************************************
	private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
		// Handles LocationService updates that use precisionfB. decide_gps registers it only after
		// startService returns a component. On LOCALIZADO_B or COORDENADAS_B, it sets the text
		// green and enables Firmar if a type is chosen and precisionfB is within (0,
		// precision_minima]. Otherwise it sets the text red and disables Firmar, then shows the
		// precision. Any other ToActivity message, including the navigation ones, shows No hay
		// coordenadas. and disables Firmar.
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = "";
				String action = intent.getAction();

				if (action != null && action.equalsIgnoreCase("ToActivity")) {
					s = intent.getStringExtra("msj");
					if (s != null && (s.trim().equals("LOCALIZADO_B") || s.trim().equals("COORDENADAS_B"))) {
                        if (Valores.precisionfB <= Valores.precision_minima && Valores.precisionfB > 0) {
                            mensaje.setTextColor(getResources().getColor(R.color.verde));

                            try {
                                buttonFirmar = (Button) findViewById(R.id.buttonAFfirmar);
                                if(tipo_seleccionado.trim().equals("")){
                                    buttonFirmar.setTextColor(Color.parseColor("#FFFFFFFF"));
                                    buttonFirmar.setEnabled(false);
                                } else {
                                    buttonFirmar.setTextColor(Color.parseColor("#FF717171"));
                                    buttonFirmar.setEnabled(true);
                                }
                            } catch (Exception e) {
                            }
                        } else {
							try {
                                buttonFirmar = (Button) findViewById(R.id.buttonAFfirmar);
                                buttonFirmar.setTextColor(Color.parseColor("#FFFFFFFF"));
                                buttonFirmar.setEnabled(false);
							} catch (Exception e) {
							}

							mensaje.setTextColor(getResources().getColor(R.color.rojo));
						}

						// Shows whole metres when the one-decimal form ends in ,0, which happens
						// with a comma decimal separator. For example, 12.96 formats as 13 and
						// 13,0, so the text is Precisión: 13 m.; 12.34 gives 12,3, which does not
						// match, so it shows 12,3 m.
						if ((String.format("%.0f", Valores.precisionfB) + ",0").trim().equals(String.format("%.1f", Valores.precisionfB))) {
							mensaje.setText("Precisión: " + String.format("%.0f m.", Valores.precisionfB));
						} else {
							mensaje.setText("Precisión: " + String.format("%.1f m.", Valores.precisionfB));
						}
					}else{
						mensaje.setText("No hay coordenadas.");
						try {
                            buttonFirmar = (Button) findViewById(R.id.buttonAFfirmar);
                            buttonFirmar.setTextColor(Color.parseColor("#FFFFFFFF"));
                            buttonFirmar.setEnabled(false);
						} catch (Exception e) {
						}
					}
				}

                // Runs after the message handling for every broadcast this receiver gets, so an
                // inactive location service ends with the red message and Firmar disabled.
                if (! Funciones.isGPSOn(context)) {
                    mensaje.setTextColor(getResources().getColor(R.color.rojo));
                    mensaje.setText("Servicios de localización inactivos");

                    try {
                        buttonFirmar = (Button) findViewById(R.id.buttonAFfirmar);
                        buttonFirmar.setTextColor(Color.parseColor("#FFFFFFFF"));
                        buttonFirmar.setEnabled(false);
                    } catch (Exception e) {
                    }
                }
		}
	};
	/**
	 * Applies the same rules as activityReceiver to LOCALIZADO_pgB and COORDENADAS_pgB, using
	 * Valores.precisionpfB; unlike it, other messages leave the text and button unchanged. It is
	 * registered whenever the decide_gps dialog starts the service, whether or not startService
	 * returned a component.
	 */
	private BroadcastReceiver activityReceiver1 = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = "";
			String action = intent.getAction();

			if (action != null && action.equalsIgnoreCase("ToActivity")) {
				s = intent.getStringExtra("msj");
                if(s!=null){
					if (s.trim().equals("LOCALIZADO_pgB") || s.trim().equals("COORDENADAS_pgB")) {
                        if (Valores.precisionpfB <= Valores.precision_minima && Valores.precisionpfB > 0) {
                            mensaje.setTextColor(getResources().getColor(R.color.verde));

                            try {
                                buttonFirmar = (Button) findViewById(R.id.buttonAFfirmar);
                                if(tipo_seleccionado.trim().equals("")){
                                    buttonFirmar.setTextColor(Color.parseColor("#FFFFFFFF"));
                                    buttonFirmar.setEnabled(false);
                                } else {
                                    buttonFirmar.setTextColor(Color.parseColor("#FF717171"));
                                    buttonFirmar.setEnabled(true);
                                }
                            } catch (Exception e) {
                            }
						}else{
							try {
                                buttonFirmar = (Button) findViewById(R.id.buttonAFfirmar);
                                buttonFirmar.setTextColor(Color.parseColor("#FFFFFFFF"));
                                buttonFirmar.setEnabled(false);
							} catch (Exception e) {
							}

							mensaje.setTextColor(getResources().getColor(R.color.rojo));
						}

						// Same whole-metre check as in activityReceiver, applied to precisionpfB.
						if ((String.format("%.0f", Valores.precisionpfB) + ",0").trim().equals(String.format("%.1f", Valores.precisionpfB))) {
							mensaje.setText("Precisión: " + String.format("%.0f m.", Valores.precisionpfB));
						} else {
							mensaje.setText("Precisión: " + String.format("%.1f m.", Valores.precisionpfB));
						}
					}
				}
			}

            if (! Funciones.isGPSOn(context)) {
                mensaje.setTextColor(getResources().getColor(R.color.rojo));
                mensaje.setText("Servicios de localización inactivos");

                try {
                    buttonFirmar = (Button) findViewById(R.id.buttonAFfirmar);
                    buttonFirmar.setTextColor(Color.parseColor("#FFFFFFFF"));
                    buttonFirmar.setEnabled(false);
                } catch (Exception e) {
                }
            }
		}
	};

	/**
	 * Asks whether to turn on location for signing, using msj as the text, or texto_gps_firmar
	 * when msj is blank. Activating needs both FINE and COARSE permission: without both it returns
	 * to Principal; with both it starts LocationService and registers the two location receivers.
	 * Their filters are stored in Valores so onDestroy knows to unregister them. precision_antDB
	 * is set to 10000 on activate either way. Cancel returns to Principal.
	 */
	private void decide_gps(final String msj) {
        String texto_gps = "";
        if(msj.trim().equals("")){
            texto_gps = mi_context.getString(R.string.texto_gps_firmar);
        }else{
            texto_gps = msj;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(AccesosFirma.this);
        builder.setMessage(texto_gps)
                .setCancelable(false)
                .setPositiveButton(mi_context.getString(R.string.b_activar_gps),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                                if (ContextCompat.checkSelfPermission(AccesosFirma.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(AccesosFirma.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    funcionando = true;
                                    funcionando1 = true;
                                }else{
                                    funcionando = false;
                                    funcionando1 = false;
                                }

                                Valores.precision_antDB =10000;

                                if(!funcionando){
                                    dialog.cancel();
                                    startActivity(new Intent(AccesosFirma.this, Principal.class));
                                    finish();
                                }else{
                                    dialog.cancel();
                                    Intent intent=new Intent(AccesosFirma.this.getBaseContext(), LocationService.class);
                                    ComponentName service=AccesosFirma.this.startService(intent);

                                    if (service != null) {
                                        if(activityReceiver!=null){
                                            Valores.intentFilterB = new IntentFilter();
                                            Valores.intentFilterB.addAction("ToActivity");
											ContextCompat.registerReceiver(AccesosFirma.this, activityReceiver, Valores.intentFilterB, ContextCompat.RECEIVER_NOT_EXPORTED);
                                        }
                                    }

                                    if(activityReceiver1!=null){
                                        Valores.intentFilter1B = new IntentFilter();
                                        Valores.intentFilter1B.addAction("ToActivity");
										ContextCompat.registerReceiver(AccesosFirma.this, activityReceiver1, Valores.intentFilter1B, ContextCompat.RECEIVER_NOT_EXPORTED);
                                    }
                                }
                            }
                        });
        builder.setNegativeButton(mi_context.getString(R.string.b_cancelar_gps),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        startActivity(new Intent(AccesosFirma.this, Principal.class));
                        finish();
                    }
                });

        final AlertDialog alert = builder.create();

        alert.show();
	}
	//*************************************************************************************************
	//*************************************************************************************************

	@Override
	public void onBackPressed() {
		// Back works like Salir: notification id 1 is cancelled and Principal is started
		// explicitly in place of this screen.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(1);

		startActivity(new Intent(AccesosFirma.this, Principal.class));
		finish();
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Marks the app as running, saves app_funcionando with commit, which writes synchronously, and
	 * records this screen as the current activity in Valores. onDestroy undoes these only while
	 * this screen is still the recorded one.
	 */
	protected void onResume() {
		Valores.funcionando = true;
		SharedPreferences prefs =getSharedPreferences("settingsCond.dat",MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("app_funcionando", Valores.funcionando);
		editor.commit();

		Valores.activity_funcionando = this;
		Valores.activity_nombre = "AccesosFirma";

		super.onResume();
	}

	/**
	 * The running flag is cleared only if no other activity has taken over
	 * Valores.activity_funcionando and a successful send has not already cleared it. Then the
	 * receivers are unregistered, location updates removed and LocationService stopped. Each step
	 * has its own try, so one failure, such as unregistering a receiver that was never registered,
	 * does not skip the rest.
	 */
	protected void onDestroy() {
		if (Valores.activity_funcionando == this) {
			Valores.funcionando = false;
			SharedPreferences prefs =getSharedPreferences("settingsCond.dat",MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("app_funcionando", Valores.funcionando);
			editor.commit();

			Valores.activity_funcionando = null;
			Valores.activity_nombre = "";
		}

		if(activityReceiverN!=null){
			try {
				unregisterReceiver(activityReceiverN);
			} catch (Exception e) {
			}
		}
		// A non-null Valores.intentFilterB is taken as the sign that decide_gps registered this
		// receiver.
		if(activityReceiver!=null && Valores.intentFilterB!=null){
			try {
				unregisterReceiver(activityReceiver);
			} catch (Exception e) {
			}
		}

		if(activityReceiver1!=null && Valores.intentFilter1B!=null){
			try {
				unregisterReceiver(activityReceiver1);
			} catch (Exception e) {
			}
		}

		if(Valores.locManB!=null && Valores.locationListener0B!=null){
			try {
				Valores.locManB.removeUpdates(Valores.locationListener0B);
			} catch (Exception e) {
			}
		}

		if(Valores.locMan1B!=null && Valores.locationListener1B!=null){
			try {
				Valores.locMan1B.removeUpdates(Valores.locationListener1B);
			} catch (Exception e) {
			}
		}

		try {
			stopService(new Intent(getBaseContext(), LocationService.class));
		} catch (Exception e) {
		}

		super.onDestroy();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the location request result (112) continues to decide_gps. Whether permission was
		// granted is checked later, when the dialog button is pressed.
		if (requestCode == 112 /*FINE and COARSE*/) {
			decide_gps("");
		}
	}
}
