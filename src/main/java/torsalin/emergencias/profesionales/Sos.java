/*
 * Runs the SOS screen: it reads a stored pipe-separated value giving a logo URL, an id sent as
 * empresa_id and a phone number, builds the layout, gets location permission and starts
 * LocationService, then shows the reported precision in mensaje as ToActivity broadcasts arrive.
 * Location readings and flags are shared through static fields of Valores and the settingsCond.dat
 * preferences rather than passed in. A button press snapshots the current coordinates, asks for
 * confirmation, then posts them with the description through OkHttp, opens the dialer, or both,
 * and reports the outcome in alerts. crea_vista must have run before any handler touches the
 * buttons or mensaje, and onDestroy undoes the receivers, location updates and service started
 * along the way.
 */
package torsalin.emergencias.profesionales;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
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

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Descripción: SOS


public class Sos extends Activity {
	/**
	 * Time of the last accepted button press, from SystemClock.elapsedRealtime; starting at 0 lets
	 * the first press through once the device has been up more than 800 ms.
	 */
	private long tiempoPulsado = 0;
	/**
	 * Status label recoloured and rewritten by crea_vista and the location receivers; it is null
	 * until crea_vista runs.
	 */
	private TextView mensaje;
	Context mi_context;
	Resources rs;
	EditText et, idv, pass, tr;
	private Button buttonEnvio, buttonSalir, buttonEnvioLlamada;
	CustomAlert customAlert = null;
	private TextView tvdescripcion;
	private EditText descripcion;
	private String logotipo, empresa_id, telefono;
	String datos;
	/**
	 * Snapshot of the Valores location strings and the description, taken by envia_llama at the
	 * press, so the values sent are those present then even if new fixes arrive during the dialogs
	 * and delay; envia later replaces copDesc with its Base64 form.
	 */
	private String copLat, copLng,copPre, copAlt, copDesc;
	/**
	 * Kept so the confirmation dialog's own buttons can cancel it; dialogoAlerta holds the
	 * follow-up precision or no-coordinates dialog.
	 */
	AlertDialog dialogoPregunta=null;
	AlertDialog dialogoAlerta=null;
	Integer respuesta=0;
	String seleccionado="";
	private TelephonyManager telephonyManager=null;
	private PhoneCallListener phoneCallListener=null;
	/**
	 * Both are set together in the GPS dialog's accept button: true only when fine and coarse
	 * location are both granted, which decides between starting LocationService and returning to
	 * Principal.
	 */
	boolean funcionando=false;
	boolean funcionando1=false;

	/**
	 * Listens for ToActivity broadcasts from onCreate onward and jumps to another screen when the
	 * msj extra announces a new route, news item or incident.
	 */
	private BroadcastReceiver activityReceiverN = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();//get the action message for which this broadcast is received.
		if(action != null && action.equalsIgnoreCase("ToActivity"))
		{
			String msj = intent.getExtras().getString("msj");
			if (msj!=null && msj.trim().startsWith("Nueva ruta recibida.")) {
				marcaBotRuta();
			}
			// The route check above is independent of this chain, while incidents are checked only
			// when the text does not start with the news prefix.
			if (msj!=null && msj.trim().startsWith("Nueva noticia recibida.")) {
				marcaBotNoticia();
			}else{
				if (msj!=null && msj.trim().startsWith("Nueva Incidencia recibida.")) {
					marcaBotIncidencias();
				}
			}
		}
	}
};

	/**
	 * Registered in decide_gps only after startService returns a component; it turns the
	 * LOCALIZADO_B or COORDENADAS_B readings in Valores into the precision label, and any other
	 * ToActivity message resets it to "No hay coordenadas.".
	 */
	private BroadcastReceiver activityReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();//get the action message for which this broadcast is received.

			if(action != null && action.equalsIgnoreCase("ToActivity"))
			{
				String msj = intent.getExtras().getString("msj");
				if (msj!=null && (msj.trim().equals("LOCALIZADO_B") || msj.trim().equals("COORDENADAS_B"))){
					// Colour grading: up to 25 m green, up to 100 m orange, above that red; for
					// example 40 m falls through to orange.
					if (Valores.precisionfB<=25)
						mensaje.setTextColor(getResources().getColor(R.color.verde));
					else {
						if (Valores.precisionfB<=100)
							mensaje.setTextColor(getResources().getColor(R.color.naranja));
						else
							mensaje.setTextColor(getResources().getColor(R.color.rojo));
					}
					// Decides whether to drop the decimal by comparing the integer format plus
					// ",0" with the one-decimal format. With a comma decimal separator, 12.0 gives
					// "12,0" on both sides and shows "12 m.", while 12.4 gives "12,0" against
					// "12,4" and shows "12,4 m."; rounding applies too, so 12.96 shows "13 m.".
					// With a point separator the two never match and one decimal is shown.
					if ((String.format("%.0f", Valores.precisionfB)+",0").trim().equals(String.format("%.1f", Valores.precisionfB)))
						mensaje.setText("Precisión: " + String.format("%.0f", (Valores.precisionfB)) + " m.");
					else
						mensaje.setText("Precisión: " + String.format("%.1f", (Valores.precisionfB)) + " m.");
					// Raw latitude and longitude are appended only when Valores.hay_datos is
					// false.
					if (!Valores.hay_datos)
						mensaje.setText(mensaje.getText()+"\nLatitud: " + Valores.latitudB + "\nLongitud: " + Valores.longitudB);
				}else{
					mensaje.setText("No hay coordenadas.");
				}
		}
			// Runs after every broadcast this receiver gets, so a disabled location service
			// overrides whatever was just written.
			if (!Funciones.isGPSOn(context)) { //GPS OFF
				mensaje.setTextColor(getResources().getColor(R.color.rojo));
				mensaje.setText("Servicios de localización inactivos");
			}
	}
};

	/**
	 * Same display logic as activityReceiver for the pgB message pair and the precisionpfB,
	 * latitudpB and longitudpB values; unlike it, other messages leave the label unchanged, and it
	 * is registered whenever permission was granted, whatever startService returned.
	 */
	private BroadcastReceiver activityReceiver1 = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();//get the action message for which this broadcast is received.

			if(action != null && action.equalsIgnoreCase("ToActivity"))
			{
				String msj = intent.getExtras().getString("msj");
				if (msj!=null && (msj.trim().equals("LOCALIZADO_pgB") || msj.trim().equals("COORDENADAS_pgB"))){
					if (Valores.precisionpfB<=25)
						mensaje.setTextColor(getResources().getColor(R.color.verde));
					else {
						if (Valores.precisionpfB<=100)
							mensaje.setTextColor(getResources().getColor(R.color.naranja));
						else
							mensaje.setTextColor(getResources().getColor(R.color.rojo));
					}
					if ((String.format("%.0f", Valores.precisionpfB)+",0").trim().equals(String.format("%.1f", Valores.precisionpfB)))
						mensaje.setText("Precisión: " + String.format("%.0f", (Valores.precisionpfB)) + " m.");
					else
						mensaje.setText("Precisión: " + String.format("%.1f", (Valores.precisionpfB)) + " m.");
					if (!Valores.hay_datos)
						mensaje.setText(mensaje.getText()+"\nLatitud: " + Valores.latitudpB + "\nLongitud: " + Valores.longitudpB);
				}
			}
			if (!Funciones.isGPSOn(context)) { //GPS OFF
				mensaje.setTextColor(getResources().getColor(R.color.rojo));
				mensaje.setText("Servicios de localización inactivos");
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Application context used for string lookups in decide_gps.
		mi_context=getApplicationContext();

		// Registered before the view exists, so route, news and incident notices are handled even
		// when the screen is not built; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
		// out.
		if(activityReceiverN != null)
		{
			IntentFilter iF = new IntentFilter();
			iF.addAction("ToActivity");
			ContextCompat.registerReceiver(Sos.this, activityReceiverN, iF, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		Funciones.hayDatos(getApplicationContext());
		// Call-state listening is best effort: a failure here is only logged and the screen still
		// loads.
		try {
			phoneCallListener = new PhoneCallListener();
			telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			telephonyManager.listen(phoneCallListener,PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
			Log.e("Sos", "ERROR  en TELEPHONY_SERVICE: " + e);
		}

		// paginaSos comes from the same settingsCond.dat file that onResume and onDestroy write
		// app_funcionando to, and is also copied into Valores.
		SharedPreferences settingsAppA = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		Valores.paginaSos = settingsAppA.getString("paginaSos","");

		if (!Valores.paginaSos.equals("")){
			 //	url_logo_empresa|empresa_id|telefono
			 String []ln=Valores.paginaSos.split("\\|");
				// Only a value split into exactly three fields builds the screen, e.g. "a|b|c"
				// gives logotipo a, empresa_id b, telefono c; String.split drops trailing empty
				// fields, so "a|b|" yields two and crea_vista is not called, leaving the view
				// fields null.
				if (ln.length== 3){
					logotipo=ln[0];
					empresa_id=ln[1];
					telefono=ln[2];

					crea_vista();
				}

		}
	}

	/**
	 * Asks whether to use location, with the default texto_gps text when the argument is blank;
	 * reached from crea_vista when permission already exists and from the 112 permission result.
	 */
	private void decide_gps(String msg_a_mostrar){ // decide activar gps ?
		String texto="";

		if (msg_a_mostrar.trim().equals(""))
			texto=mi_context.getString(R.string.texto_gps);
		else
			texto=msg_a_mostrar;


		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(texto)
				.setCancelable(false)
				.setPositiveButton(mi_context.getString(R.string.b_activar_gps),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								// Permissions are re-checked here because this dialog is also
								// reached after a denied request; 0 is
								// PackageManager.PERMISSION_GRANTED.
								int permissionCheck = ContextCompat.checkSelfPermission(Sos.this, Manifest.permission.ACCESS_FINE_LOCATION);
								int permissionCheck2 = ContextCompat.checkSelfPermission(Sos.this, Manifest.permission.ACCESS_COARSE_LOCATION);
								if (permissionCheck == 0 && permissionCheck2 == 0) {
									funcionando1 = true;
									funcionando = true;
								}else{
									funcionando1 = false;
									funcionando = false;
								}
								// Resets the shared previous-precision value to 10000 before new
								// location updates start.
								Valores.precision_antDB = 10000;
								Log.e("Sos","GPS activo: "+funcionando);
								Log.e("Sos","GPS1 activo: "+funcionando1);
								// Without both permissions the user is sent back to Principal and
								// this screen closes.
								if (!funcionando) { //GPS OFF
									dialog.cancel();
									Intent i = new Intent(Sos.this, Principal.class);
									startActivity(i);
									finish();
								} else { //GPS ON

									dialog.cancel();
									Log.e("Sos","Activando GPS");
									Intent intento = new Intent(Sos.this.getBaseContext(),LocationService.class);
									// startService returns null when the service cannot be found,
									// and then activityReceiver is not registered; the filter is
									// kept in Valores because onDestroy only tries to unregister
									// when it is set.
									if(startService(intento)!= null){
										Log.e("Sos","GPS Activado");
										if(activityReceiver != null) {
											Valores.intentFilterB = new IntentFilter();
											Valores.intentFilterB.addAction("ToActivity");
											ContextCompat.registerReceiver(Sos.this, activityReceiver, Valores.intentFilterB, ContextCompat.RECEIVER_NOT_EXPORTED);
										}
									}
									if(activityReceiver1 != null) {
										Valores.intentFilter1B = new IntentFilter();
										Valores.intentFilter1B.addAction("ToActivity");
										ContextCompat.registerReceiver(Sos.this, activityReceiver1, Valores.intentFilter1B, ContextCompat.RECEIVER_NOT_EXPORTED);
									}
								}
							}
		});


		// Declining location leaves the screen for Principal, as the accept button does when
		// permission is missing.
		builder.setNegativeButton(mi_context.getString(R.string.b_cancelar_gps),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
						Intent i = new Intent(Sos.this,Principal.class);
						startActivity(i);
						finish();
					}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}//decide_gps

	/**
	 * Builds the screen from activity_sos and caches the views; it must run before onPulsado, the
	 * receivers or the send flow use mensaje or the buttons.
	 */
	private void crea_vista() {
		View view = LayoutInflater.from(this)
				.inflate(R.layout.activity_sos, null); // sin vista raíz

		this.setContentView(view);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

		ImageView img = (ImageView) findViewById(R.id.logo2);
		// Loads the logo image from the logotipo URL into logo2.
		UrlImageViewHelper.setUrlDrawable(img, logotipo);

		tvdescripcion=(TextView) findViewById(R.id.tvSDescripcion);
		descripcion=(EditText) findViewById(R.id.etSDescripcion);
		mensaje=(TextView) findViewById(R.id.mensaje);
		buttonEnvioLlamada =(Button) findViewById(R.id.buttonSEnvioLlamada);
		buttonEnvio =(Button) findViewById(R.id.buttonSEnvio);
		buttonSalir =(Button) findViewById(R.id.buttonSalir);
		tvdescripcion.setTypeface(tf);
		descripcion.setTypeface(tf);
		mensaje.setTypeface(tf);
		mensaje.setTypeface(mensaje.getTypeface(), Typeface.BOLD);

		// --------- GPS / NET GPS ---------
		//--------------------------------------------------------------------------------------------------------------------
		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				&& (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){

			// Shown only when neither fine nor coarse location is granted; having either one skips
			// straight to decide_gps, which then requires both.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getResources().getString(R.string.texto_info_inicial_permiso)).setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
										// Fine and coarse are requested together with code 112.
										// Only the 112 result is handled, and it continues to
										// decide_gps whether or not the permission was granted.
										ActivityCompat.requestPermissions(Sos.this,
												new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 112);

								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}else {
			decide_gps("");
		}

		//--------------------------------------------------------------------------------------------------------------------
		if (!Funciones.isGPSOn(this)) { //GPS OFF
			// Initial label before any fix: red either way, with the text telling location
			// services off apart from no coordinates yet.
			mensaje.setTextColor(getResources().getColor(R.color.rojo));
			mensaje.setText("Servicios de localización inactivos");
		}else{
			mensaje.setTextColor(getResources().getColor(R.color.rojo));
			mensaje.setText("No hay coordenadas.");

		}
		buttonEnvioLlamada.setTypeface(tf);
		buttonEnvio.setTypeface(tf);
		buttonSalir.setTypeface(tf);
		// Without data only calling is possible: the combined button reads Llamada and buttonEnvio
		// is disabled with white text.
		if (!Valores.hay_datos) {
			buttonEnvioLlamada.setText("Llamada");
			buttonEnvio.setTextColor(Color.parseColor("#FFffffff"));
			buttonEnvio.setEnabled(false);
		}else{
			buttonEnvioLlamada.setText("Envío y llamada");
			buttonEnvio.setTextColor(Color.parseColor("#FF717171"));
			buttonEnvio.setEnabled(true);
		}
		buttonEnvioLlamada.setTextColor(Color.parseColor("#FF717171"));
		buttonEnvioLlamada.setSaveEnabled(true);
	}

	public void onPulsado(View v) {
		// Ignora pulsaciones repetidas en menos de 800 ms
		if (SystemClock.elapsedRealtime()-tiempoPulsado > 800) { //pulsacion
			// Example: with presses at 1000 ms and 1500 ms of uptime, the second is dropped since
			// 500 is not over 800; a press at 1900 ms passes (900 ms) and becomes the new
			// reference.
			tiempoPulsado = SystemClock.elapsedRealtime();

		// The description is read before the switch, even for Salir, and passed on as typed.
		String desc= ((EditText)findViewById(R.id.etSDescripcion)).getText().toString();
		switch (v.getId()) {
		case R.id.buttonSEnvio:
			buttonEnvioLlamada =(Button) findViewById(R.id.buttonSEnvioLlamada);
			buttonEnvio =(Button) findViewById(R.id.buttonSEnvio);
			buttonEnvio.setTextColor(getResources().getColor(R.color.gris_claro));
			buttonEnvio.setBackgroundColor(getResources().getColor(R.color.gris_oscuro));
			// Both buttons are disabled before the confirmation flow, whose outcomes call
			// activa_botones to restore them.
			buttonEnvioLlamada.setEnabled(false);
			buttonEnvio.setEnabled(false);
			// false means send only, and no phone number is passed, so this path never opens the
			// dialer.
			envia_llama(false, empresa_id,"",desc);
			break;

			case R.id.buttonSEnvioLlamada:
				buttonEnvioLlamada =(Button) findViewById(R.id.buttonSEnvioLlamada);
				buttonEnvio =(Button) findViewById(R.id.buttonSEnvio);
				buttonEnvioLlamada.setTextColor(getResources().getColor(R.color.gris_claro));
				buttonEnvioLlamada.setBackgroundColor(getResources().getColor(R.color.gris_oscuro));
				buttonEnvioLlamada.setEnabled(false);
				buttonEnvio.setEnabled(false);
				// true with the stored telefono: after confirmation the report is sent when data
				// is available and the dialer is opened.
				envia_llama(true, empresa_id, telefono,desc);
			break;

			case R.id.buttonSalir:
				 desactiva_botones();
				 // The registered listener with LISTEN_NONE stops call-state listening, then notification 1
				 // is removed before leaving for Principal.
				 telephonyManager.listen(phoneCallListener,PhoneStateListener.LISTEN_NONE);
				 String ns = Context.NOTIFICATION_SERVICE;
				 NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
				 mNotificationManager.cancel(1);
				startActivity(new Intent(this, Principal.class));
				finish();
			break;
			}
		}
	}

	/**
	 * Receives call-state changes while registered, from onCreate until LISTEN_NONE; its callback
	 * takes no action on the state.
	 */
	private class PhoneCallListener extends PhoneStateListener {
		public PhoneCallListener() {
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		}
	}

	/**
	 * Confirmation flow shared by both send buttons, where sit true means also dial tlf. The
	 * question shown depends on data availability, and the Yes branch compares the precision
	 * captured at the press with Valores.prec_envio_min.
	 */
	private void envia_llama(boolean sit,final String emp_id,final String tlf, final String desc) { //diferencia llamada y solo envio el 0 (false)

		// Captured once, so later fixes cannot change which branch the Yes button takes.
		final float pre = Valores.precisionfB;


		// Trimmed copies used by envia; a blank latitude becomes empty and counts as no
		// coordinates.
		copLat=Valores.latitudB.trim();
		copLng=Valores.longitudB.trim();
		copPre=Valores.precisionB.trim();
		copAlt=Valores.altitudB.trim();
		copDesc=desc;

		String mensajeMostrado="none";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Without data only the call question is asked, whatever sit is.
		if (Funciones.hayDatos(getApplicationContext())) { //Si hay datos
			if (!sit)
				mensajeMostrado = "¿Desea enviar su ubicación y el texto introducido en Descripción?";
			else
				mensajeMostrado = "¿Desea llamar y enviar su ubicación y el texto introducido en Descripción?";

		}else { //Si no hay datos
			mensajeMostrado = "¿Desea llamar?";
		}

		builder.setMessage(mensajeMostrado)
			   .setCancelable(false)
			   .setPositiveButton("Sí", new DialogInterface.OnClickListener() {

			   public void onClick(final DialogInterface dialog, final int id) {
			   dialogoPregunta.cancel();
				// Accepted precision must be positive and no worse than prec_envio_min, so 0
				// counts as no fix. With data the report is sent; without it the buttons are
				// restored at once. In both cases the dialer opens when sit is set and the number
				// is not blank, without waiting for the send to finish.
				if (pre<=Valores.prec_envio_min && pre>0){
					if (Funciones.hayDatos(getApplicationContext()))
						mensaje_envia(emp_id, desc);
					else
						activa_botones();
					if (!tlf.trim().equals("")) {
						if (sit) llama(tlf);
					}
				}else{
					// A fix worse than the limit but with a latitude lets the user choose: Esperar
					// restores the buttons for a later retry, Enviar sends the snapshot anyway and
					// dials if requested. Example: pre 0 fails both tests and falls to the
					// no-coordinates dialog.
					if (!copLat.equals("") && pre>0){
						runOnUiThread(new Runnable() {
							public void run() {
								final AlertDialog.Builder builder = new AlertDialog.Builder(Sos.this);
								builder.setMessage("La precisión es insuficiente.\n¿Desea realizar el envío con la precisión actual de " + copPre + " m. o salir al exterior para que el GPS lo localize con más precisión y volver a intentarlo?")
									   .setCancelable(false)
									   .setPositiveButton("Esperar", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										activa_botones();
										dialog.cancel();
									}
								}).setNegativeButton("Enviar", new DialogInterface.OnClickListener() {
								   public void onClick(final DialogInterface dialog1, final int id1) {
								    dialog1.cancel();
									mensaje_envia(emp_id, desc);
									if (!tlf.trim().equals("") && sit)
										llama(tlf);
								   } //f
								}); //new DialogInterface
								dialogoAlerta = builder.create();
								builder.show();
								}
						 }); //runonUiThread
					}else{
						// No usable fix: only an Ok that restores the buttons.
						runOnUiThread(new Runnable() {
							public void run() {
								final AlertDialog.Builder builder = new AlertDialog.Builder(Sos.this);
								builder.setMessage("No hay coordenadas.\nActive el GPS o salga al exterior para que el GPS lo localize con más precisión.")
									   .setCancelable(false)
									   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										activa_botones();
										dialog.cancel();
									}
								});

								dialogoAlerta = builder.create();
								builder.show();
									}
						});
					}
				}
			 }
		}) //new DialogInterface
		  .setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					activa_botones();
					dialogoPregunta.cancel();
			}
		});
		// Stored before show so the Yes and No handlers can cancel this dialog by reference.
		dialogoPregunta = builder.create();
	    builder.show();
	}// envia_llama

	/**
	 * Shows the "Enviando datos" CustomAlert and schedules envia; customAlert stays set until a
	 * result path dismisses it.
	 */
	private void mensaje_envia(final String empresa_id,final String descripcion) {
			customAlert = new CustomAlert(this,"Enviando datos");
			customAlert.show();
			// muestra el mensaje y espera antes de realizar el envío
			Handler handler = new Handler();
			// The Handler is bound to the calling thread's looper, which is the UI thread because
			// callers are dialog clicks, so envia also starts on the UI thread after
			// Valores.TIEMPO_ESPERA_LENTO.
			handler.postDelayed(new Runnable() {
				public void run() {
					envia(empresa_id,descripcion);
				}
			}, Valores.TIEMPO_ESPERA_LENTO);
	}// mensaje_envia

	/**
	 * Posts the snapshot taken by envia_llama to the server and routes every outcome through
	 * muestra_resultado or showAlert; empresaId is sent as given, while the description sent is
	 * copDesc.
	 */
	private void envia(final String empresaId, final String desc){
		try {
			// copDesc becomes its UTF-8 Base64 text; Base64.DEFAULT ends the output with a
			// newline, which the trim when building the form removes.
			copDesc = Base64.encodeToString(copDesc.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			// Fallback constant used if UTF-8 is reported unsupported.
			copDesc="IA==";
		}

		// Sending needs data and both coordinates; otherwise the else branch explains which is
		// missing, checking data first.
		if (Funciones.hayDatos(getApplicationContext()) && !copLat.trim().equals("") && !copLng.trim().equals("")) {
			Log.e("Sos","Sos NUEVA FORMA envia");
			// A new client per send, with 40 s to connect and write and 20 s to read.
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(40, TimeUnit.SECONDS)
					.readTimeout(20, TimeUnit.SECONDS)
					.writeTimeout(40, TimeUnit.SECONDS)
					.build();

			// POST form: the fixed tipo value, the trimmed location snapshot, both ids, the
			// encoded description and a value from Valores.generaIdent.
			FormBody formBody = new FormBody.Builder()
							   .add("tipo", "locNGPSpro")
							   .add("longitud", copLng.trim())
								.add("latitud", copLat.trim())
								.add("precision", copPre.trim())
								.add("altitud", copAlt.trim())
								.add("empresa_id", empresaId.trim())
								.add("vehiculo_id", Valores.vehiculo_id)
								.add("descripcion", copDesc.trim())
								.add("ident", Valores.generaIdent())
								   .build();

			Request request = new Request.Builder()
					.url("https://tracking.example/admin/getAndroidPro.php")
					.post(formBody)
					.header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
					.build();

			// enqueue runs the request off the UI thread; each callback still tests the current
			// thread and, when not on the main looper, posts the dismissal of customAlert and the
			// result with runOnUiThread.
			client.newCall(request).enqueue(new Callback() {

				@Override
				public void onFailure(Call call, final IOException e) {
					Log.e("Sos", "Sos 669 onFailure: "+e.getMessage());
					if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
						Log.d("Sos", "Sos Main Thread en onFailure");
						if (customAlert != null) {
							customAlert.dismiss();
							customAlert = null;
						}
						muestra_resultado("Error. No respuesta.");
					}else{
						Log.d("Sos", "Sos Not Main Thread en onFailure");
						Sos.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (customAlert != null) {
									customAlert.dismiss();
									customAlert = null;
								}
								muestra_resultado("Error. No respuesta.");
							}
						});
					}
				}

				@Override
				public void onResponse(Call call, final Response response) {
					// Records the thread once so each result branch can choose between acting
					// directly and posting to the UI thread.
					boolean hiloPrincipal = false;
					if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
						Log.d("Sos","Sos Main Thread en onResponse");
						hiloPrincipal = true;
					}else
						Log.d("Sos","Sos Not Main Thread en onResponse");
					try {
						// Accepts only status 200 that is not a redirect; any other status closes
						// the response and reports "Error. No respuesta.".
						if (!response.isSuccessful() ||	response.code() != 200 || response.isRedirect()) {
							response.close();
							if (hiloPrincipal)
							{
								if (customAlert != null) {
									customAlert.dismiss();
									customAlert = null;
								}
								muestra_resultado("Error. No respuesta.");
							}else
								Sos.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (customAlert != null) {
											customAlert.dismiss();
											customAlert = null;
										}
										muestra_resultado("Error. No respuesta.");
									}
								});

						} else {
							String resp = "";
							// A missing body becomes "ERROR null", which the next check treats
							// like a server error.
							if (response.body() != null)
								resp = response.body().string();
							else
								resp = "ERROR null";
							final String respuesta = resp.trim();
							Log.e("Sos", "Sos 715 response:" + resp);
							// Any reply starting with ERROR is reported as no response; anything
							// else, trimmed, goes to muestra_resultado, where only "Recibido"
							// counts as success.
							if (respuesta.startsWith("ERROR")){
								if (hiloPrincipal)
								{
									if (customAlert != null) {
										customAlert.dismiss();
										customAlert = null;
									}
									muestra_resultado("Error. No respuesta.");
								}else
									Sos.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (customAlert != null) {
												customAlert.dismiss();
												customAlert = null;
											}
											muestra_resultado("Error. No respuesta.");
										}
									});
							}
							else {
								if (hiloPrincipal)
								{
									if (customAlert != null) {
										customAlert.dismiss();
										customAlert = null;
									}
									muestra_resultado(respuesta);
								}else
									Sos.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (customAlert != null) {
												customAlert.dismiss();
												customAlert = null;
											}
											muestra_resultado(respuesta);
										}
									});
							}
						}
					} catch (final IOException e) {
						// A failure while reading the body ends in the same no-response message.
						Log.e("Sos","Sos 784 IOException e:"+e);
						if (hiloPrincipal)
						{
							if (customAlert != null) {
								customAlert.dismiss();
								customAlert = null;
							}
							muestra_resultado("Error. No respuesta.");
						}else
							Sos.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (customAlert != null) {
										customAlert.dismiss();
										customAlert = null;
									}
									muestra_resultado("Error. No respuesta.");
								}
							});
					}
				}
			});
		} else {
			// No data at this point gets its own alert; with data present, the missing item must
			// be a coordinate.
			if (!Funciones.hayDatos(getApplicationContext())) {
				if (customAlert != null) {
					customAlert.dismiss();
					customAlert = null;
				}
				activa_botones(); // borrables y otros
				showAlert("No es posible enviar.\nNo hay conexión de datos.\nVuelva a intentarlo",false);
			} else{
				if (customAlert != null) {
					customAlert.dismiss();
					customAlert = null;
				}
				activa_botones(); // borrables y otros
				muestra_resultado("No hay coordenadas.\nNo es posible enviar.");
			}
		}
	} // envia

	/**
	 * Turns a server reply or an internal status into the final alert, restoring the buttons in
	 * every branch.
	 */
	private void muestra_resultado(String r) {
		if (customAlert!=null) {
			customAlert.dismiss();
			customAlert=null;
		}

		// Success only on an exact "Recibido": call-state listening stops, notification 1 is
		// cancelled and the Valores activity reference is cleared, then the alert with salir true
		// returns to Principal when OK is tapped.
		if (r.trim().equals("Recibido")) {
			 telephonyManager.listen(phoneCallListener,PhoneStateListener.LISTEN_NONE);
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			mNotificationManager.cancel(1);
			Valores.activity_funcionando=null;
			Valores.activity_nombre="";
			Toast.makeText(this, "DATOS RECIBIDOS", Toast.LENGTH_LONG).show();
			showAlert("DATOS RECIBIDOS",true);
			activa_botones(); // borrables y otros
		}else {
			// Exact match on the internal no-response string chosen in envia; any other text,
			// including unexpected server replies, gets the generic failure alert.
			if (r.equals("Error. No respuesta.")) {
				activa_botones(); // borrables y otros
				showAlert("No se recibe respuesta del servidor.\nVuelva a intentarlo.",false);
			}else{
				activa_botones(); // borrables y otros
				showAlert("No ha sido posible el envío.\nVuelva a intentarlo con más cobertura de datos y GPS.",false);
		    }
		}
	}

	/**
	 * Restores the buttons after a flow ends: buttonEnvio is re-enabled only when data is
	 * available now, the combined button in any case.
	 */
	private void activa_botones() {
		buttonEnvioLlamada =(Button) findViewById(R.id.buttonSEnvioLlamada);
		buttonEnvio =(Button) findViewById(R.id.buttonSEnvio);
		if (Funciones.hayDatos(getApplicationContext())) {
			buttonEnvio.setTextColor(getResources().getColor(R.color.gris_oscuro));
			buttonEnvio.setBackgroundColor(getResources().getColor(R.color.gris_claro));
			buttonEnvio.setEnabled(true);
		}
		buttonEnvioLlamada.setTextColor(getResources().getColor(R.color.gris_oscuro));
		buttonEnvioLlamada.setBackgroundColor(getResources().getColor(R.color.gris_claro));
		buttonEnvioLlamada.setEnabled(true);
	}

	/**
	 * Disables both buttons before leaving through Salir, so no send can start meanwhile.
	 */
	private void desactiva_botones() {
		buttonEnvioLlamada =(Button) findViewById(R.id.buttonSEnvioLlamada);
		buttonEnvio =(Button) findViewById(R.id.buttonSEnvio);
		buttonEnvioLlamada.setEnabled(false);
		buttonEnvio.setEnabled(false);
	}


	/**
	 * Posts the dialog through runOnUiThread so callers on any thread can use it; with salir true,
	 * OK opens Principal and finishes this screen, otherwise OK only closes the dialog.
	 */
	public void showAlert(final String retorno, final boolean salir) {
		runOnUiThread(new Runnable() {
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(Sos.this);
			builder.setTitle("ATENCIÓN");
			builder.setMessage(retorno)
			   .setCancelable(false)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					if (salir) {
						Intent i = new Intent(Sos.this,Principal.class);
						startActivity(i);
						finish();
					}
				}
			});
			builder.create().show();
		  }
		});
	} // showAlert

	public Intent callIntent;

	/**
	 * ACTION_DIAL opens the dialer with the tel: number filled in, and the user still places the
	 * call; if no app handles it, the exception is caught and nothing happens.
	 */
	private void llama(final String numero) {
		try {
			callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + numero));
			callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callIntent);
		} catch (ActivityNotFoundException e) {
		}
	}

	// marcaBotRuta
	private void marcaBotRuta() {
		// Route notice: sets the shared navigation flags in Valores, with the delay reset to its
		// initial value, before Principal is started and this screen closes.
		Valores.retraso_act_b_web=Valores.retraso_ini_b_web;
		Valores.navega=true;
		Valores.pulsadoRuta=true;
		Valores.bucle_web=true;
		Intent i = new Intent(this,Principal.class);
		startActivity(i);
		finish();
	}

	/**
	 * clickNoticia is cleared before opening Noticias; marcaBotIncidencias does the same with
	 * clickIncidencia for IncidenciasTipos.
	 */
	private void marcaBotNoticia() {
		Valores.clickNoticia = false;
		Intent i = new Intent(this,Noticias.class);
		startActivity(i);
		finish();
	}

	private void marcaBotIncidencias() {
		Valores.clickIncidencia = false;
		Intent i = new Intent(this,IncidenciasTipos.class);
		startActivity(i);
		finish();
	}

	/**
	 * Back follows the Salir exit: stop call-state listening, cancel notification 1, open
	 * Principal and finish.
	 */
	@Override
	public void onBackPressed() {
		 telephonyManager.listen(phoneCallListener,PhoneStateListener.LISTEN_NONE);
		 String ns = Context.NOTIFICATION_SERVICE;
		 NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		 mNotificationManager.cancel(1);
		 Intent salida = new Intent(this,Principal.class);
		 startActivity(salida);
		 finish();
	}



	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {

		// Marks the app as running and persists app_funcionando with commit, which writes before
		// returning, then registers this instance as the current activity in Valores.
		Valores.funcionando=true;
		SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("app_funcionando", Valores.funcionando);
				editor.commit(); // Apply the edits!
		Valores.activity_funcionando=Sos.this;
		Valores.activity_nombre="Sos";
		// la vista solo existe si se ha creado en crea_vista
		if (buttonEnvioLlamada != null) {
			buttonEnvioLlamada.setTextColor(Color.parseColor("#FF717171"));
			buttonEnvioLlamada.setSaveEnabled(true);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Only the activity still registered in Valores clears these, so a later screen that
		// already registered itself keeps its state.
		if (Valores.activity_funcionando == this) {
			Valores.funcionando=false;
			SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("app_funcionando", Valores.funcionando);
			editor.commit(); // Apply the edits!
			//--------------------------------------------------------------------------------------
			Valores.activity_funcionando=null;
			Valores.activity_nombre="";
		}
		// unregisterReceiver throws for a receiver that was never registered, so each attempt is
		// wrapped; the two location receivers are tried only when their shared filters are set.
		try {
			if (activityReceiverN!=null) unregisterReceiver(activityReceiverN);
		}catch(Exception e){}
		if (activityReceiver!=null && Valores.intentFilterB!=null) {
			try {
				unregisterReceiver(activityReceiver);
			} catch(Exception e){}
		}
		if (activityReceiver1!=null && Valores.intentFilter1B!=null) {
			try {
				unregisterReceiver(activityReceiver1);
			} catch(Exception e){}
		}

		// Stops the location updates held in Valores, then the LocationService started in
		// decide_gps.
		if (Valores.locManB!=null && Valores.locationListener0B!=null) {
			try {
				Valores.locManB.removeUpdates(Valores.locationListener0B);
			}catch (Exception e){}
		}
		if (Valores.locMan1B!=null && Valores.locationListener1B!=null) {
			try {
				Valores.locMan1B.removeUpdates(Valores.locationListener1B);
			} catch (Exception e){}
		}

		try {
			stopService(new Intent(this.getBaseContext(),LocationService.class));
		}catch (Exception e){}
		// A final LISTEN_NONE for exits that did not go through Salir, Back or a successful send.
		try {
			if (telephonyManager!=null && phoneCallListener!=null) telephonyManager.listen(phoneCallListener,PhoneStateListener.LISTEN_NONE);
		}catch (Exception e){}
		super.onDestroy();
	}

	/**
	 * decide_gps re-checks permission itself, so grantResults are not inspected here.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 112: {
				decide_gps("");
			}
		}
	}

}//Sos
