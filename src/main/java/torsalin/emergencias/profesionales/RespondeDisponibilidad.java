/*
 * Activity screen that lets the user answer an availability request with one of four colour
 * options and posts the answer to a server over OkHttp. onCreate clears the colour flags in
 * Valores, reads the message and request id from the intent and stored settings from
 * "settingsCond.dat", shows a progress overlay, and after a delay calls iniciaTodo. iniciaTodo may
 * post an opening confirmation (envia) and then builds the view (crea_vista). Taps go to
 * onPulsado, which keeps at most one colour selected and enables sending; a send passes through a
 * yes/no dialog, a new overlay, a delayed envia_disp POST and muestra_resultado, which stores
 * disponibilidad_enviada on a "Recibido" reply. The customAlert field is shared by every step: the
 * path that ends a step dismisses it and sets it back to null.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RespondeDisponibilidad extends Activity {

	String datos;
	Resources rs;

	/**
	 * The three values below are filled from the '|'-separated fields of Valores.paginaSos in
	 * iniciaTodo; logotipo is loaded as an image URL and empresa_id is handed to envia_resp by the
	 * send button.
	 */
	private String logotipo;
	private String empresa_id;
	private String telefono;
	private Button btnCV,btnCA,btnCN,btnCR;
	/**
	 * Elapsed-realtime timestamp of the last accepted tap in onPulsado; it starts at 0, so the
	 * first tap passes the 400 ms check.
	 */
	private long tiempoPulsado=0;
	private TextView tvDDescripcion;
	private TextView tvDDescripcionTxt;
	private TextView tvDMensaje;
	private Button buttonDispCancelar,buttonDispEnviar;
    ProgressDialog dialog = null; 
    AlertDialog dialogoPregunta = null;
    AlertDialog dialogoAlerta = null;
    AlertDialog dialogo = null;
    Integer respuesta=0;
	public Intent callIntent;
	/**
	 * Progress overlay used first for the opening confirmation and then for the send. Null means
	 * nothing is showing, so each step checks for null before dismissing and clears it afterwards.
	 */
	private CustomAlert customAlert=null;
	/**
	 * Text shown in tvDDescripcionTxt; it stays empty when the intent has no "mensaje" extra.
	 */
	String mensaje="";
	private String copDesc;

	/**
	 * Resets the selection state, loads intent and stored values, shows the overlay and defers the
	 * rest of the setup to iniciaTodo.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState){
    	Log.e("RespondeDisponibilidad","RespondeDisponibilidad onCreate");
		// The flags and selected text live in Valores, so they are cleared here and every visit
		// starts with no colour selected.
		Valores.c_verde = false;
		Valores.c_amarillo = false;
		Valores.c_naranja = false;
		Valores.c_rojo = false;
		Valores.texto_selecionado_disp = "";

    	super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
       	LayoutInflater inflater = LayoutInflater.from(this);
       	View appView = inflater.inflate(R.layout.activity_disponibilidad, null);
       	setContentView(appView);

		// This overlay is removed by envia's callbacks, or directly when there is no data
		// connection or envia is not called.
		customAlert = new CustomAlert(this, "Enviando confirmación de apertura");
		customAlert.show();
		
		// Without extras, or without a given key, mensaje stays empty and
		// Valores.disponibilidad_id keeps whatever value it already had.
		Bundle extras=getIntent().getExtras();   
		if (extras != null) {
			if (extras.containsKey("mensaje")){
				mensaje = extras.getString("mensaje");
			}
			if (extras.containsKey("disponibilidad_id")){
				Valores.disponibilidad_id = extras.getString("disponibilidad_id");
			}
		}

		Funciones.hayDatos(getApplicationContext());
		// The same preferences file is read and written by envia and muestra_resultado;
		// disponibilidad_enviada defaults to false, so with nothing stored the request counts as
		// unanswered.
		SharedPreferences settings = getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
		Valores.paginaSos = settings.getString("paginaSos", "");
		Valores.vehiculo_id = settings.getString("vehiculo_id", "");
		Valores.disponibilidad_enviada =settings.getBoolean("disponibilidad_enviada", false);
		// The no-argument Handler is bound to the looper of the thread creating it, here the main
		// thread, so iniciaTodo and crea_vista run on the UI thread after
		// Valores.TIEMPO_ESPERA_LENTO/2 ms.
		Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {

	        @Override
	        public void run() {
				iniciaTodo();
	        }
	    }, Valores.TIEMPO_ESPERA_LENTO/2);
	}


/**
 * Continues only when paginaSos holds exactly three fields; an empty value or any other count
 * makes this method do nothing. The split takes a regex, so the bar is escaped; trailing empty
 * fields are dropped, so "logo|7|" gives two parts and fails the check.
 */
private void iniciaTodo() {
		if (!Valores.paginaSos.equals("")){
			// paginaSos: logotipo|empresa_id|telefono
			String []parts = Valores.paginaSos.split("\\|");
			if (parts.length==3){
				logotipo = parts[0];
				empresa_id = parts[1];
				telefono = parts[2];
				// The opening confirmation is sent only for a non-blank request id that was not
				// already answered. In every other case this branch dismisses the overlay itself,
				// because no network callback will.
				if (!Valores.disponibilidad_id.trim().equals("") && !Valores.disponibilidad_enviada){
					envia();
				} else if (customAlert!=null) {
					customAlert.dismiss();
					customAlert = null;
				}
				// An already answered request still builds the screen, but the toast warns the
				// user, and onPulsado will not enable sending.
				if (Valores.disponibilidad_enviada) {
					Toast toast = Toast.makeText(RespondeDisponibilidad.this, "Solicitud de disponibilidad ya contestada.", Toast.LENGTH_LONG);
					toast.show();
				}
				// The view is built while envia's request may still be in flight; its callbacks
				// only touch customAlert, not these views.
				crea_vista();
			}
		}
	}

  
  	/**
  	 * Binds the view fields that onPulsado, habilita_enviar and deshabilita_enviar use, so it has
  	 * to run before a colour or send tap is handled.
  	 */
  	private void crea_vista() {
        
  		Typeface font = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf"); 
  		ImageView logo = (ImageView) findViewById(R.id.logo2);
	    // logotipo is the first paginaSos field, which UrlImageViewHelper fetches as a URL into
	    // the logo view.
	    UrlImageViewHelper.setUrlDrawable(logo, logotipo);
	    
	    tvDDescripcion=(TextView) findViewById(R.id.tvDDescripcion);
	    tvDDescripcionTxt=(TextView) findViewById(R.id.tvDDescripcionTxt);
	    tvDMensaje=(TextView) findViewById(R.id.tvDMensaje);
		btnCV = (Button) findViewById(R.id.btnCV);
	    btnCA = (Button) findViewById(R.id.btnCA);
	    btnCN = (Button) findViewById(R.id.btnCN);
	    btnCR= (Button) findViewById(R.id.btnCR);
		buttonDispCancelar = (Button) findViewById(R.id.buttonDispCancelar);
	    buttonDispEnviar = (Button) findViewById(R.id.buttonDispEnviar);
	    
	    tvDDescripcion.setTypeface(font);
	    tvDDescripcionTxt.setTypeface(font);
	    tvDDescripcionTxt.setText(mensaje);
	    tvDMensaje.setTypeface(font);
		// Keeps the Roboto face just set and adds the bold style to it.
		tvDMensaje.setTypeface(tvDMensaje.getTypeface(), Typeface.BOLD);
	    buttonDispCancelar.setTypeface(font);
	    buttonDispEnviar.setTypeface(font);

		// Send starts disabled with white text; habilita_enviar enables it once a colour is
		// picked.
		buttonDispEnviar.setTextColor(Color.parseColor("#FFffffff"));
		buttonDispEnviar.setEnabled(false); 

  	}
  	 
	/**
	 * Treats the four colour buttons as a radio group that can also be cleared. Example: green
	 * selected, tap yellow: c_amarillo flips to true, the other flags become false, only the
	 * yellow icon is on, the button_Disp_60 text shows and send is enabled. Tap yellow again:
	 * every flag is false, the text is empty and send is disabled.
	 */
	public void onPulsado(View v) {
		// Ignore repeated taps within 400 ms
		if (SystemClock.elapsedRealtime() - tiempoPulsado > 400) {
			// Only accepted taps move the timestamp. With taps every 300 ms, the one at t is
			// taken, t+300 is dropped and t+600 is taken, since 600 exceeds 400.
			tiempoPulsado=SystemClock.elapsedRealtime();

			// The text is read before the switch, so the send case uses the label that the last
			// colour tap left in tvDMensaje.
			TextView tv = (TextView) findViewById(R.id.tvDMensaje);
			String texto = tv.getText().toString();

			switch (v.getId()) {
	 		case R.id.btnCV:

				// The flag is toggled first; the branch below depends on its new value.
				Valores.c_verde = !Valores.c_verde;
				if (Valores.c_verde) { 
					Valores.c_amarillo = false;
					Valores.c_naranja = false;
					Valores.c_rojo = false;
					btnCV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circuloverde_on, 0);
					btnCA.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circuloamarillo_off, 0);
					btnCN.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulonaranja_off, 0);
					btnCR.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulorojo_off, 0);
					tv.setText(getResources().getString(R.string.button_Disp_30));
					// Once an answer is stored the selection still shows, but send stays disabled
					// and a toast explains why.
					if (!Valores.disponibilidad_enviada) {
						habilita_enviar();
					} else {
						Toast toast = Toast.makeText(RespondeDisponibilidad.this, "Solicitud de disponibilidad ya contestada.", Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					btnCV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circuloverde_off, 0);
					btnCA.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circuloamarillo_off, 0);
					btnCN.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulonaranja_off, 0);
					btnCR.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulorojo_off, 0);
					tv.setText("");
					deshabilita_enviar();
	 			}
	 			break;
	 							
	 		// Same pattern as green, with the yellow icon and the button_Disp_60 text.
	 		case R.id.btnCA:

				Valores.c_amarillo = !Valores.c_amarillo;
				if (Valores.c_amarillo) { 
					Valores.c_verde = false;
					Valores.c_naranja = false;
					Valores.c_rojo = false;
					btnCV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circuloverde_off, 0);
					btnCA.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circuloamarillo_on, 0);
					btnCN.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulonaranja_off, 0);
					btnCR.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulorojo_off, 0);
					tv.setText(getResources().getString(R.string.button_Disp_60));
					if (!Valores.disponibilidad_enviada) {
						habilita_enviar();
					} else {
						Toast toast = Toast.makeText(RespondeDisponibilidad.this, "Solicitud de disponibilidad ya contestada.", Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					btnCV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circuloverde_off, 0);
					btnCA.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circuloamarillo_off, 0);
					btnCN.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulonaranja_off, 0);
					btnCR.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulorojo_off, 0);

					tv.setText("");
					deshabilita_enviar();
	 			}
	 			break;

	 		// Same pattern as green, with the orange icon and the button_Disp_120 text.
	 		case R.id.btnCN:

				Valores.c_naranja = !Valores.c_naranja;
				if (Valores.c_naranja) { 
					Valores.c_verde = false;
					Valores.c_amarillo = false;
					Valores.c_rojo = false;
					btnCV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circuloverde_off, 0);
					btnCA.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circuloamarillo_off, 0);
					btnCN.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulonaranja_on, 0);
					btnCR.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulorojo_off, 0);
					tv.setText(getResources().getString(R.string.button_Disp_120));
					if (!Valores.disponibilidad_enviada) {
						habilita_enviar();
					} else {
						Toast toast = Toast.makeText(RespondeDisponibilidad.this, "Solicitud de disponibilidad ya contestada.", Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					btnCV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circuloverde_off, 0);
					btnCA.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circuloamarillo_off, 0);
					btnCN.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulonaranja_off, 0);
					btnCR.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulorojo_off, 0);
					tv.setText("");
					deshabilita_enviar();
	 			}
	 			break;

	 		// Same pattern as green, with the red icon and the button_Disp_No text.
	 		case R.id.btnCR:

				Valores.c_rojo = !Valores.c_rojo;
				if (Valores.c_rojo) { 
					Valores.c_verde = false;
					Valores.c_amarillo = false;
					Valores.c_naranja = false;
					btnCV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circuloverde_off, 0);
					btnCA.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circuloamarillo_off, 0);
					btnCN.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulonaranja_off, 0);
					btnCR.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulorojo_on, 0);
					tv.setText(getResources().getString(R.string.button_Disp_No));
					if (!Valores.disponibilidad_enviada) {
						habilita_enviar();
					} else {
						Toast toast = Toast.makeText(RespondeDisponibilidad.this, "Solicitud de disponibilidad ya contestada.", Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					btnCV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circuloverde_off, 0);
					btnCA.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circuloamarillo_off, 0);
					btnCN.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulonaranja_off, 0);
					btnCR.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.circulorojo_off, 0);
					tv.setText("");
					deshabilita_enviar();
	 			}
	 			break;

			// Before an answer is stored, leaving asks for confirmation; after it, the screen
			// closes at once.
			case R.id.buttonDispCancelar:
				if (!Valores.disponibilidad_enviada) {
					showAlertCancela();
				} else {
					RespondeDisponibilidad.this.finish();
				}
				break;
			// texto is used only in the confirmation question; the value posted is derived from
			// the colour flags in envia_disp.
			case R.id.buttonDispEnviar:
				envia_resp(empresa_id, texto);
				break;
			}
		}
	}

	/**
	 * Disabled look: white text. crea_vista sets the same look with a literal colour.
	 */
	private void deshabilita_enviar() {
		buttonDispEnviar = (Button) findViewById(R.id.buttonDispEnviar);
		buttonDispEnviar.setTextColor(getResources().getColor(R.color.blanco));
		buttonDispEnviar.setEnabled(false);
	}

	/**
	 * Enabled look: dark grey text; called only from the colour branches when no answer is stored.
	 */
	private void habilita_enviar() {
		buttonDispEnviar = (Button) findViewById(R.id.buttonDispEnviar);
		buttonDispEnviar.setTextColor(getResources().getColor(R.color.gris_oscuro));
		buttonDispEnviar.setEnabled(true);
	}

	// Confirms to the server that the availability request was opened
	private void envia() {
		// An id stored in preferences takes priority over the intent's one when non-empty. It is
		// cleared from preferences before posting, so a later run reads an empty value and keeps
		// Valores.disponibilidad_id as it is.
		SharedPreferences settings = getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String disponibilidad_id = settings.getString("disponibilidad_id", "");
		editor.putString("disponibilidad_id", "");
		// commit writes synchronously on the calling thread, which here is the main thread.
		editor.commit();
		if (!disponibilidad_id.equals("")) {
			Valores.disponibilidad_id = disponibilidad_id;
		}

		OkHttpClient client = null;
		// Without a data connection nothing is posted, and the else branch dismisses the overlay.
		if (Funciones.hayDatos(getApplicationContext())) {

			client = new OkHttpClient.Builder()
					.connectTimeout(40, TimeUnit.SECONDS)
					.readTimeout(20, TimeUnit.SECONDS)
					.writeTimeout(40, TimeUnit.SECONDS)
					.build();

			// confirmacion_tipo "Disp" marks this post as the opening confirmation; envia_disp
			// posts to the same address with a descripcion field instead.
			FormBody formBody = new FormBody.Builder()
					.add("vehiculo_id", Valores.vehiculo_id)
					.add("disponibilidad_id", Valores.disponibilidad_id)
					.add("confirmacion_tipo", "Disp")
					.add("ident", Valores.generaIdent())
					.build();

			Request request = new Request.Builder()
					.url("https://servidor.example/admin/getAndroidDisp.php")
					.post(formBody)
					.header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
					.build();


			// Every outcome here, whether failure, non-200 status, ERROR reply, other reply or
			// read error, ends the same way: customAlert is dismissed and cleared. This
			// confirmation never changes disponibilidad_enviada and shows no message.
			client
				.newCall(request)
				.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						Log.e("RespondeDisponibilidad", "RespondeDisponibilidad 392 onFailure: " + e.getMessage());
						if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
							Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Main Thread en onResponse");
							if (customAlert!=null) {
								customAlert.dismiss();
								customAlert = null;
							}
						} else {
							Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Not Main Thread en onResponse");
							if (customAlert!=null) {
								customAlert.dismiss();
								customAlert = null;
							}
						}
					}

					@Override
					public void onResponse(Call call, Response response) {
						try {
							// isSuccessful accepts any 2xx; the added checks keep exactly 200 and
							// exclude redirects.
							if (response.isSuccessful() && response.code()==200 && !response.isRedirect()) {
								String resultado="";
								if (response.body() !=null) {
									// string() reads the whole body and closes it; a missing body
									// is turned into an ERROR-prefixed result.
									resultado = response.body().string();
								} else {
									resultado = "ERROR null";
								}
								String resultadoComp = resultado.trim();
								Log.e("RespondeDisponibilidad", "RespondeDisponibilidad 422 response:" +resultado);
								if (resultadoComp.startsWith("ERROR")) {
									//No se ha podido entregar
									if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
										Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Main Thread en onResponse");
										if (customAlert!=null) {
											customAlert.dismiss();
											customAlert = null;
										}
									} else {
										Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Not Main Thread en onResponse");
										if (customAlert!=null) {
											customAlert.dismiss();
											customAlert = null;
										}
									}
								} else {
									if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
										Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Main Thread en onResponse");
										if (customAlert!=null) {
											customAlert.dismiss();
											customAlert = null;
										}
									} else {
										Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Not Main Thread en onResponse");
										if (customAlert!=null) {
											customAlert.dismiss();
											customAlert = null;
										}
									}
								}


							} else {
								// The body is not read on this path, so the response is closed
								// explicitly.
								response.close();
								if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
									Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Main Thread en onResponse");
									if (customAlert!=null) {
										customAlert.dismiss();
										customAlert = null;
									}
								} else {
									Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Not Main Thread en onResponse");
									if (customAlert!=null) {
										customAlert.dismiss();
										customAlert = null;
									}
								}
							}

						} catch (IOException e) {
							// Reading the body can throw; the overlay is cleared the same way as
							// on failure.
							Log.e("RespondeDisponibilidad", "RespondeDisponibilidad 475 IOException e:" +e);
							if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
								Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Main Thread en onResponse");
								if (customAlert!=null) {
									customAlert.dismiss();
									customAlert = null;
								}
							} else {
								Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Not Main Thread en onResponse");
								if (customAlert!=null) {
									customAlert.dismiss();
									customAlert = null;
								}
							}
						}

					}
				});



		} else {

			if (customAlert!=null) {
				customAlert.dismiss();
				customAlert = null;
			}
		}
	}

	/**
	 * Asks for confirmation with the shown label. Only "Sí" with a data connection goes on to
	 * envia_generaCustomAlert; without data the dialog just closes and nothing is sent or shown.
	 */
	private void envia_resp(String empresa_id, String desc) {

		copDesc = desc;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setMessage("¿Desea enviar disponibilidad: " +desc +" ?")
		.setCancelable(false)
		.setPositiveButton("Sí",new DialogInterface.OnClickListener() {

			public void onClick(final DialogInterface dialog,final int id) {
				dialogoPregunta.cancel();
				if (Funciones.hayDatos(getApplicationContext())){
					envia_generaCustomAlert(empresa_id, desc);
				}
			}
		})
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
	
				public void onClick(final DialogInterface dialog,final int id) {
					dialogoPregunta.cancel();
				}
		});
		dialogoPregunta = builder.create();
		builder.show();
	}

	/**
	 * Replaces any overlay still showing with a send overlay, then starts envia_disp after
	 * TIEMPO_ESPERA_LENTO/2 ms on the main thread; the final parameters are copied into local
	 * finals for the Runnable.
	 */
	private void envia_generaCustomAlert(String empresa_id, String desc) {

			if (customAlert!=null) {
				customAlert.dismiss();
				customAlert = null;
				customAlert = new CustomAlert(RespondeDisponibilidad.this, "Enviado respuesta disponibilidad");
				customAlert.show();
			} else {
				customAlert = new CustomAlert(RespondeDisponibilidad.this, "Enviado respuesta disponibilidad");
				customAlert.show();
			}

			Handler handler = new Handler();
			final String emp_id = empresa_id;
			final String descripcion = desc; 
			handler.postDelayed(new Runnable() { 
			@Override
			public void run() {
				envia_disp(emp_id, descripcion);
				}
			}, Valores.TIEMPO_ESPERA_LENTO / 2);
	}

	/**
	 * Posts the selected colour as a one-digit code and sends every outcome to muestra_resultado
	 * after dismissing the overlay.
	 */
	private void envia_disp(String empresa_id, String descripcion) {

		OkHttpClient client = null;
		if (Funciones.hayDatos(getApplicationContext())) {

			// 0 = verde, 1 = amarillo, 2 = naranja, 3 = rojo
			String labelRespuesta = "0";

			// Green is never tested: "0" is what remains when yellow, orange and red are all
			// false. Example: c_naranja true, the others false, gives "2".
			if (Valores.c_amarillo) {
				labelRespuesta = "1";
			} else if (Valores.c_naranja) {
				labelRespuesta = "2";
			} else if (Valores.c_rojo) {
				labelRespuesta = "3";
			}

			Log.e("RespondeDisponibilidad", "RespondeDisponibilidad NUEVA FORMA envia_disp");
			client = new OkHttpClient.Builder()
					.connectTimeout(40, TimeUnit.SECONDS)
					.readTimeout(20, TimeUnit.SECONDS)
					.writeTimeout(40, TimeUnit.SECONDS)
					.build();

			// Same address and ident as envia, but the form carries the colour code as descripcion
			// and no confirmacion_tipo.
			FormBody formBody = new FormBody.Builder()
					.add("vehiculo_id", Valores.vehiculo_id)
					.add("disponibilidad_id", Valores.disponibilidad_id)
					.add("descripcion", labelRespuesta)
					.add("ident", Valores.generaIdent())
					.build();

			Request request = new Request.Builder()
					.url("https://servidor.example/admin/getAndroidDisp.php")
					.post(formBody)
					.header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
					.build();


			client
					.newCall(request)
					.enqueue(new Callback() {
						// A network failure is mapped to "Error. No respuesta.", which
						// muestra_resultado shows as a retry message without closing the screen.
						@Override
						public void onFailure(Call call, IOException e) {
							Log.e("RespondeDisponibilidad", "RespondeDisponibilidad 722 onFailure: " + e.getMessage());
							if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
								Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Main Thread en onResponse");
								if (customAlert!=null) {
									customAlert.dismiss();
									customAlert = null;
								}
								muestra_resultado("Error. No respuesta.");
							} else {
								Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Not Main Thread en onResponse");
								if (customAlert!=null) {
									customAlert.dismiss();
									customAlert = null;
								}
								muestra_resultado("Error. No respuesta.");
							}
						}

						@Override
						public void onResponse(Call call, Response response) {
							try {
								if (response.isSuccessful() && response.code() == 200 && !response.isRedirect()) {
									String resultado = "";
									if (response.body() != null) {
										resultado = response.body().string();
									} else {
										resultado = "ERROR null";
									}
									String resultadoComp = resultado.trim();
									Log.e("RespondeDisponibilidad", "RespondeDisponibilidad 753 response:" + resultado);
									// Any reply starting with ERROR, except the call-by-phone text, is
									// reported as "Error. No respuesta.", which keeps the screen open
									// for a retry.
									if (resultadoComp.startsWith("ERROR") && !resultadoComp.startsWith("ERROR. Llame por telefono.")) {
										//No se ha podido entregar
										if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
											Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Main Thread en onResponse");
											if (customAlert!=null) {
												customAlert.dismiss();
												customAlert = null;
											}
											muestra_resultado("Error. No respuesta.");
										} else {
											Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Not Main Thread en onResponse");
											if (customAlert!=null) {
												customAlert.dismiss();
												customAlert = null;
											}
											muestra_resultado("Error. No respuesta.");
										}
									} else {
										// Any other reply, including "Recibido" and "ERROR. Llame
										// por telefono.", is passed on trimmed, and
										// muestra_resultado classifies it.
										if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
											Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Main Thread en onResponse");
											if (customAlert!=null) {
												customAlert.dismiss();
												customAlert = null;
											}
											muestra_resultado(resultadoComp);
										} else {
											Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Not Main Thread en onResponse");
											if (customAlert!=null) {
												customAlert.dismiss();
												customAlert = null;
											}
											muestra_resultado(resultadoComp);
										}
									}


								} else {
									// Non-200 or redirect: the unread response is closed and
									// reported as no reply.
									response.close();
									if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
										Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Main Thread en onResponse");
										if (customAlert!=null) {
											customAlert.dismiss();
											customAlert = null;
										}
										muestra_resultado("Error. No respuesta.");
									} else {
										Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Not Main Thread en onResponse");
										if (customAlert!=null) {
											customAlert.dismiss();
											customAlert = null;
										}
										muestra_resultado("Error. No respuesta.");
									}

								}

							} catch (IOException e) {
								// A body read error is reported the same way as a network failure.
								Log.e("RespondeDisponibilidad", "RespondeDisponibilidad 812 IOException e:" + e);
								if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
									Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Main Thread en onResponse");
									if (customAlert!=null) {
										customAlert.dismiss();
										customAlert = null;
									}
									muestra_resultado("Error. No respuesta.");
								} else {
									Log.d("RespondeDisponibilidad", "RespondeDisponibilidad Not Main Thread en onResponse");
									if (customAlert!=null) {
										customAlert.dismiss();
										customAlert = null;
									}
									muestra_resultado("Error. No respuesta.");
								}
							}

						}
					});
		} else {
			// No data connection: nothing is posted, the overlay is cleared and a retry alert is
			// shown that leaves the screen open.
			if (customAlert!=null) {
				customAlert.dismiss();
				customAlert = null;
			}
			showAlert("No es posible enviar.\n"+
					"No hay conexión de datos.\n"+
					"Vuelva a intentarlo", false);
		}
	}




	/**
	 * Maps a reply or local error marker to a dialog. Only "Recibido" marks the request answered,
	 * and only it and the call-by-phone reply close the screen on OK. Example: " Recibido\n" trims
	 * to "Recibido", so the flag is stored and OK finishes; "Recibido OK" falls to the last branch
	 * and asks for a retry.
	 */
	private void muestra_resultado(String resultado) {
		if (resultado.trim().equals("Recibido")) {
			SharedPreferences settings = getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Clears the in-memory id and stores disponibilidad_enviada, so a later open of this
			// screen skips envia, shows the "ya contestada" toast and keeps send disabled.
			Valores.disponibilidad_id = "";
			editor.putBoolean("disponibilidad_enviada", true);
			editor.commit();
			showAlert("Respuesta recibida en servidor.\n" +
					"Gracias.", true);

		} else if (resultado.startsWith("ERROR. Llame por telefono.")) {
			showAlert("Error de comunicación.\n"+
					"Llame por teléfono a su central indicándole su disponibilidad.", true);
		} else if (resultado.startsWith("Error. No respuesta.")) {
			showAlert("No se recibe respuesta del servidor.\n"+
					"Vuelva a intentarlo.", false);
		} else {
			showAlert("No ha sido posible el envío.\n"+
					"Vuelva a intentarlo con más cobertura de datos.", false);

		}
	}

	/**
	 * Builds the dialog through runOnUiThread, so callers on other threads can use it. "SI"
	 * finishes the activity; "NO" only closes the dialog.
	 */
	public void showAlertCancela(){
		this.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(RespondeDisponibilidad.this);
						builder.setTitle("ATENCIÓN");
						builder.setMessage(getResources().getString(R.string.button_Disp_no_recuperar))
								.setCancelable(false)
								.setPositiveButton("SI", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										RespondeDisponibilidad.this.finish();
									}
								})

								.setNegativeButton("NO", new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,
												int id) {
										}

								});
								builder.create();
								builder.show();
				}
			});

	}

	/**
	 * runOnUiThread lets muestra_resultado, called from OkHttp callback threads, show this dialog.
	 * finaliza decides whether OK finishes the activity, and setCancelable(false) leaves OK as the
	 * only way to close it.
	 */
	public void showAlert(final String retorno, final boolean finaliza) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(RespondeDisponibilidad.this);
						builder.setTitle("ATENCIÓN");
						builder.setMessage(retorno)
								.setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if (finaliza) {
											RespondeDisponibilidad.this.finish();
										}
									}
								});
								builder.create();
								builder.show();
				}
			});

	}



	@Override
	protected void onDestroy() {


		super.onDestroy();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Back does nothing; this class closes itself only through finish() in the cancel flow and in
	 * alerts shown with finaliza true.
	 */
	@Override
	public void onBackPressed() { 
		return; 
	}
}
