/*
 * Screen where a user asks the server to email their access details again. onCreate refreshes the
 * Firebase token held in the static Valores fields, makes sure an imei is stored in the
 * "settingsCond.dat" preferences, and checks the email field as the user types. The send button
 * validates the address and calls pideRecuperacion. That method shows a progress dialog, builds a
 * ";;"-separated payload and posts it with OkHttp off the main thread. Every callback path
 * dismisses the dialog on the UI thread and ends in showAlert, directly or through
 * procesa_resultado. The OK button of that alert always moves on to AltaUsuario or Presentacion
 * and finishes this screen.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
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
import okhttp3.RequestBody;
import okhttp3.Response;

public class Recuperar extends Activity {
	EditText email;
	TextView mensaje, tv1, tv2, tv3;
	Button btn, btn1;
	/**
	 * Application context, set in onCreate and passed to Valores.generaIMEI.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Top hiding bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_recuperar);

		// FIREBASE TOKEN
		context = getApplicationContext();
		// Runs asynchronously and only updates the Valores fields in memory; it reads the
		// preferences but writes nothing back. If the stored token is "A" and the new one is "B",
		// registered becomes false and firebaseToken becomes "B", so pideRecuperacion will send
		// "B".
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
				new OnCompleteListener<String>() {
					@Override
					public void onComplete(
							Task<String> task) {
						if (!task.isSuccessful()) {
							return;
						}
						// Get new Instance ID token
						Valores.nuevoFirebaseToken = task.getResult();
						final SharedPreferences sharedPref = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
						Valores.firebaseTokenRegistrado = sharedPref.getBoolean("firebaseTokenRegistrado", false);
						Valores.firebaseToken = sharedPref.getString("firebaseToken", "");
						// An empty new token leaves the stored token and its registered flag as
						// they were.
						if (!Valores.nuevoFirebaseToken.equals("")) {							//// si tiene token
							if (!Valores.firebaseToken.equals(Valores.nuevoFirebaseToken)) {	//// si es distinto al antiguo
								Valores.firebaseTokenRegistrado = false;
								Valores.firebaseToken = Valores.nuevoFirebaseToken;
							}
						}
					}
				});

		// The result is ignored here; pideRecuperacion repeats the check before sending.
		Funciones.hayDatos(getApplicationContext());

		email = (EditText) findViewById(R.id.email);
		mensaje = (TextView) findViewById(R.id.mensaje);

		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		tv3 = (TextView) findViewById(R.id.tv3);
		btn = (Button) findViewById(R.id.enviar_email);
		btn1 = (Button) findViewById(R.id.cancelar_email);

		// Poner las fuentes
		Typeface roboto = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
		email.setTypeface(roboto);
		// The second call keeps the Roboto family that was just set and adds bold.
		mensaje.setTypeface(roboto);mensaje.setTypeface(mensaje.getTypeface(), Typeface.BOLD);
		tv1.setTypeface(roboto);
		tv2.setTypeface(roboto);
		tv3.setTypeface(roboto);
		btn.setTypeface(roboto);
		btn1.setTypeface(roboto);

		SharedPreferences sharedPref1 = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref1.edit();
		// An imei is generated only when Valores.imei is empty. It is stored trimmed, and commit
		// writes it synchronously before the screen goes on.
		if (Valores.imei.equals("")) {
			Valores.imei=Valores.generaIMEI(context);
			editor.putString("imei", Valores.imei.trim()); editor.commit();	//Guardar el imei al azar
		}

		// The message is cleared while the text is valid and shown in red while it is not. An
		// empty field shows the error, because emailValidator rejects empty input.
		email.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				String nuevo = String.valueOf(s);
				if (emailValidator(nuevo)) {
					mensaje.setTextColor(Color.WHITE);
					mensaje.setText("");
				} else {
					mensaje.setTextColor(0xffe00000);
					mensaje.setText("Email no válido.");
				}
			}
		});
	}

	/**
	 * Handles clicks by view id. Cancel returns to AltaUsuario and closes this screen.
	 */
	public void onPulsado(View v) {
		switch(v.getId()) {
			case R.id.cancelar_email:
				startActivity(new Intent(this, AltaUsuario.class));
				finish();

				break;
			case R.id.enviar_email:
				// The text is trimmed here but not in the text watcher. An address with a trailing
				// space is therefore flagged while typing but accepted on send.
				boolean email_ok=emailValidator(email.getText().toString().trim());
				if (email_ok) {
					pideRecuperacion();
				} else {
					mensaje.setTextColor(0xffe00000);
					mensaje.setText("Email no válido");
				}
				break;
		}
	}

	private void pideRecuperacion() {
		// PEDIR TODOS LOS DATOS AL CENTRAL
		final String conductores;
		if (Funciones.hayDatos(getApplicationContext())) {						//// Comprobar datos
			final AlertDialog miDialog=setProgressDialog("Comprobando datos...");

			/// Firebase:
			if (!Valores. firebaseTokenRegistrado && !Valores.firebaseToken.equals("")) {	//// si hay nuevo token
				Valores.app_id_pn_nuevo = Valores.firebaseToken;
				Valores.app_id_pn= Valores.app_id_pn_nuevo;
			}

			conductores="Recupera:" + email.getText().toString().trim() +";;" +
					Valores.imei+";;"+
					Valores.app_id_pn_nuevo+ ";;" +
					Valores.Vers;
			// enqueue returns at once, so this thread ends right after sending. The callbacks run
			// on OkHttp's own threads.
			new Thread(new Runnable(){
				public void run() {
					Looper.prepare();
					Log.e("Recuperar", "Recuperar NUEVA FORMA");

					// Connect and write may take up to 40 seconds each, and reading the reply up
					// to 20 seconds.
					OkHttpClient client = new OkHttpClient.Builder()
							.connectTimeout(40, TimeUnit.SECONDS)
							.readTimeout(20, TimeUnit.SECONDS)
							.writeTimeout(40, TimeUnit.SECONDS).build();
					RequestBody formBody = new FormBody.Builder()
							.add("conductores", conductores)
							.add("ident", Valores.generaIdent())
							.build();

					// Crear una petición usando el formBody creado anteriormente
					Request request = new Request.Builder()
							.url("https://app-server.example/admin/getAndRecCond.php")
							.post(formBody)
							.header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
							.build();


					// Enviar la petición
					client.newCall(request).enqueue(new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							// Manejar errores

							Log.e("Recuperar", "Recuperar NUEVA FORMA 201 onFailure: "+e.getMessage());

							// The dialog must be dismissed on the UI thread, so the work runs
							// directly on the main thread and is posted with runOnUiThread
							// otherwise.
							Looper looper = Looper.getMainLooper();
							if (looper.getThread() == Thread.currentThread()) {
								Log.d("Recuperar", "Recuperar Main Thread en onFailure");
								if (miDialog != null) miDialog.dismiss();
								e.getMessage();
								showAlert("No hay respuesta del servidor.\n" +
										"Vuelva a intentarlo..", false);
							} else {
								Log.d("Recuperar", "Recuperar Not Main Thread en onFailure");
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (miDialog != null) miDialog.dismiss();
										e.getMessage();
										showAlert("No hay respuesta del servidor.\n" +
												"Vuelva a intentarlo..", false);
									}
								});
							}
						}

						@Override
						public void onResponse(Call call, Response response) {
							// 1 means the callback is already on the main thread and UI work runs
							// inline; 0 means it must be posted with runOnUiThread.
							int en_central=0;
							Looper looper = Looper.getMainLooper();
							if (looper.getThread() == Thread.currentThread()) {
								Log.d("Recuperar", "Recuperar Main Thread en onResponse");
								en_central=1;
							} else {
								Log.d("Recuperar", "Recuperar Not Main Thread en onResponse");
							}
							try {
								// Only a plain 200 that is not a redirect is parsed; any other
								// status takes the generic error branch below.
								if (response.isSuccessful() && (response.code()==200) && !response.isRedirect()) {	// comprobamos si hemos tenido éxito y es un 200, o si hemos sido redireccionados
									String responseServer = "";
									// string() reads the whole body and can throw IOException,
									// which is handled by the catch below. A missing body becomes
									// "ERROR null" and so takes the error branch.
									if (response.body()!=null) responseServer=response.body().string();
									else responseServer="ERROR null";
									final String respuesta = responseServer.trim();
									Log.e("Recuperar", "Recuperar NUEVA FORMA 246 response:" + responseServer);

									// Any reply starting with "ERROR" shows the same no-response
									// alert as a network failure.
									if ((respuesta.startsWith("ERROR"))) {
										if (en_central==0) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (miDialog != null)
														miDialog.dismiss();
													showAlert("No hay respuesta del servidor.\n" +
															"Vuelva a intentarlo.", false);
												}
											});
										} else {
											if (miDialog != null) miDialog.dismiss();
											showAlert("No hay respuesta del servidor.\n" +
													"Vuelva a intentarlo.", false);
										}
									} else {
										// Any other reply, including an empty one, goes to
										// procesa_resultado.
										if (en_central==0) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (miDialog != null) miDialog.dismiss();
													procesa_resultado(respuesta);
												}
											});
										} else {
											if (miDialog != null) miDialog.dismiss();
											procesa_resultado(respuesta);
										}
									}
								} else {
									// Closing the response releases its connection, since this
									// branch never reads the body.
									response.close();
									if (en_central==0) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (miDialog != null)
													miDialog.dismiss();
												showAlert("No hay respuesta del servidor.\n" +
														"Vuelva a intentarlo.", false);
											}
										});
									} else {
										if (miDialog != null) miDialog.dismiss();
										showAlert("No hay respuesta del servidor.\n" +
												"Vuelva a intentarlo.", false);
									}
								}
							} catch (IOException e) {
								Log.e("Recuperar", "Recuperar 310 IOException e:" + e);
								if (en_central==0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (miDialog != null) miDialog.dismiss();
											e.getMessage();
											showAlert("No hay respuesta del servidor.\n" +
													"Vuelva a intentarlo..", false);
										}
									});
								} else {
									if (miDialog != null) miDialog.dismiss();
									e.getMessage();
									showAlert("No hay respuesta del servidor.\n" +
											"Vuelva a intentarlo..", false);
								}
							}
						}
					});
				}
			}).start();
		} else {
			showAlert("No es posible cargar datos.\n" +
					"No hay conexión de datos.\n" +
					"Vuelva a intentarlo", false);
		}
	}

	/**
	 * Success is decided only by the substring "TorsaLinCond:OK" anywhere in the reply. On
	 * success, OK leads back to AltaUsuario; any other text leads to Presentacion.
	 */
	private void procesa_resultado(String respuesta) {
		final SharedPreferences sharedPref1 = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref1.edit();
		if (respuesta.contains("TorsaLinCond:OK")) {
			showAlert("Email enviado.\n" +
					"Compruebe en TODAS las carpetas.\n" +
					"NO RESPONDA al email recibido.", true);
		} else { showAlert("Datos de acceso incorrectos.",false);}
	}

	/**
	 * Always posts to the UI thread, so it can be called from any thread. The alert cannot be
	 * cancelled, so only OK closes it, and OK always finishes this screen. sal true opens
	 * AltaUsuario and false opens Presentacion, so every error alert ends on Presentacion.
	 */
	public void showAlert(final String retorno,final boolean sal) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Recuperar.this);
				final AlertDialog dialog;
				alertDialogBuilder.setTitle("ATENCIÓN");
				alertDialogBuilder.setMessage(retorno).setCancelable(false).setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								if (sal) {
									Intent myWeb = new Intent(Recuperar.this, AltaUsuario.class);
									startActivity(myWeb);
									Recuperar.this.finish();
								} else {
									Intent myWeb = new Intent(Recuperar.this, Presentacion.class);
									startActivity(myWeb);
									Recuperar.this.finish();
								}
							}
						});
				dialog = alertDialogBuilder.create();
				dialog.show();

			}});
	}

	/**
	 * Back leads to AltaUsuario and closes this screen.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, AltaUsuario.class));
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds a non-cancellable dialog with a spinner and a text, shows it and returns it; the
	 * caller must dismiss it. It must run on the UI thread, as pideRecuperacion does. An empty
	 * text shows "Conectando ...".
	 */
	public AlertDialog setProgressDialog(String texto) {
		Context context = Recuperar.this;
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setPadding(30,30,30,30);
		ll.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llParam.gravity = Gravity.CENTER;
		ll.setLayoutParams(llParam);
			ProgressBar progressBar = new ProgressBar(context);
			progressBar.setIndeterminate(true);
			progressBar.setPadding(0, 0, 30, 0);
		progressBar.setLayoutParams(llParam);
		LinearLayout.LayoutParams llParam1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llParam1.gravity = Gravity.CENTER;
		TextView tvText = new TextView( context );

		if (texto.equals("")) tvText.setText("Conectando ..."); else tvText.setText(texto);

		tvText.setTextColor(Color.parseColor("#000000"));
		tvText.setTextSize(20);
		tvText.setLayoutParams(llParam1);
		ll.addView( progressBar );
		ll.addView( tvText );
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setView(ll);

		AlertDialog dialog = builder.create();
		dialog.show();
		// The window size is changed to wrap its content only after show, and only if the window
		// exists.
		if(dialog.getWindow()!=null){
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.copyFrom(dialog.getWindow().getAttributes());
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(layoutParams);
		}
		return dialog;
	}

	/**
	 * Facilita la validación ampliada de un email introducido*/
	public boolean emailValidator(String email)
	{
		return (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) &&
				(email.trim().matches("[a-zA-Z0-9_!#$%&'*+/=?`{|}~^.-]{3,100}@[a-zA-Z0-9.-]+\\.+[a-zA-Z0-9.-]{2,10}"));
	}
}
