/*
 * Lets the user name a new point, add an optional address and send it with the current coordinates
 * and precision to a server as a form post. Points that cannot be sent are kept in the
 * "datos_puntos" preference queue. onCreate starts the location service if it is not already
 * running and registers three receivers for "ToActivity" broadcasts. Two of them show the reported
 * precision and enable Enviar only when Valores.precisionfB is at most Valores.prec_envio_min.
 * Enviar calls envia, whose asynchronous OkHttp callback either hands the reply to
 * muestra_resultado or shows an alert and queues the point. State is shared through static Valores
 * fields and the "settingsCond.dat" preferences, and onDestroy unregisters the receivers, removes
 * location updates and stops the service.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import androidx.core.content.ContextCompat;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One instance drives one send attempt. The views, the progress dialog and the result flag live in
 * fields because the receivers and the network callback reach them from outside onCreate.
 */
public class NuevoPunto extends Activity{

	TextView tv0,tv1,tv2;
	EditText punto,direccion;
	TextView mensaje;
	Button enviar,cancelar;
	CustomAlert customDialog1=null;
	String vehiculo_id,nombre,empresa;
	/**
	 * Sent as the first field of the queued string and as the form field "tipo"; nothing in this
	 * class changes it.
	 */
	String tipo="nc";
	/**
	 * Reset to false at the start of each envia and set to true only by muestra_resultado when the
	 * reply is "Recibido".
	 */
	boolean resultado=false;
	LocationManager milocManager = null;
    LocationListener milocListener = null;
	/**
	 * Result of Funciones.servicioGpsFuncionandoB, or true after LocationService was started here;
	 * it decides whether the service is started and activityReceiver registered.
	 */
	boolean funcionando=false;
	/**
	 * Decides whether activityReceiver1 is registered.
	 */
	boolean funcionando1=false;
	/**
	 * Progress dialog shown while the post is in flight; every callback path dismisses it and sets
	 * it to null on the UI thread.
	 */
	AlertDialog miDialog=null;
	/**
	 * Static, so it holds the application context rather than this activity.
	 */
	private static Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView below, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Field initializers run before onCreate, so this receiver is always non-null and always
		// registered; that is why onDestroy unregisters it without a guard.
		if(activityReceiverN!=null)
		{
			IntentFilter intentFilter=new IntentFilter("ToActivity");
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, on every Android version.
			ContextCompat.registerReceiver(NuevoPunto.this, activityReceiverN, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
		setContentView(R.layout.activity_nuevo_punto);
		Funciones.hayDatos(getApplicationContext());
		ActivityManager manager_1 = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Both service checks use the same ActivityManager.
		funcionando=Funciones.servicioGpsFuncionandoB(manager_1);
		funcionando1=Funciones.servicioPGpsFuncionandoB(manager_1);
        Valores.precision_antDB=10000.0F;
		// startService returns a non-null ComponentName when the service exists. In that case both
		// flags are set true so that both coordinate receivers get registered below.
		if(!funcionando)
		{
			if(startService(new Intent(getBaseContext(), LocationService.class))!=null)
			{
				funcionando=true;
				funcionando1=true;
				if(activityReceiver!=null)
				{
					// The filter is stored in Valores because onDestroy uses it as the sign that
					// this receiver was registered.
					Valores.intentFilterB = new IntentFilter("ToActivity");
					ContextCompat.registerReceiver(NuevoPunto.this, activityReceiver, Valores.intentFilterB, ContextCompat.RECEIVER_NOT_EXPORTED);
				}
			}
		} else
		{
			// The service is already running, so only the receiver is registered and no second
			// start is issued.
			if(activityReceiver!=null)
			{
				Valores.intentFilterB = new IntentFilter("ToActivity");
				ContextCompat.registerReceiver(NuevoPunto.this, activityReceiver, Valores.intentFilterB, ContextCompat.RECEIVER_NOT_EXPORTED);
			}
		}
		// True either from Funciones.servicioPGpsFuncionandoB or from a successful start above.
		if(funcionando1)
		{
			if(activityReceiver1!=null)
			{
				Valores.intentFilter1B = new IntentFilter("ToActivity");
				ContextCompat.registerReceiver(NuevoPunto.this, activityReceiver1, Valores.intentFilter1B, ContextCompat.RECEIVER_NOT_EXPORTED);
			}
		}
		
		// createFromAsset throws a RuntimeException if the font file is missing from the assets.
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		
		tv0=(TextView) findViewById(R.id.tv0);
		enviar=(Button) findViewById(R.id.Enviar);
		cancelar=(Button) findViewById(R.id.Cancelar);
		punto=(EditText) findViewById(R.id.punto);
		tv1=(TextView) findViewById(R.id.tv1);
		direccion=(EditText) findViewById(R.id.direccion);
		tv2=(TextView) findViewById(R.id.tv2);
		mensaje = (TextView) findViewById(R.id.mensaje);	
		NuevoPunto.context = getApplicationContext();
		
		tv0.setTypeface(tf);
		enviar.setTypeface(tf);
		cancelar.setTypeface(tf);
		punto.setTypeface(tf);
		direccion.setTypeface(tf);
		tv1.setTypeface(tf);
		tv2.setTypeface(tf);
		mensaje.setTypeface(tf);
		// Makes the message bold on top of the light face set just above.
		mensaje.setTypeface(mensaje.getTypeface(), Typeface.BOLD);
		
		// The message is red either way; the text tells "location services off" apart from
		// "waiting for a fix".
		if(!Funciones.isGPSOn(NuevoPunto.this))
		{
			mensaje.setTextColor(getResources().getColor(R.color.rojo));
			mensaje.setText("Servicios de localización inactivos");
		} else
		{	
			mensaje.setTextColor(getResources().getColor(R.color.rojo));
			mensaje.setText("No hay coordenadas.");
		}
		enviar.setTextColor(getResources().getColor(R.color.blanco));
		// The button stays disabled and white until a coordinate receiver reports a precision
		// within prec_envio_min.
		enviar.setEnabled(false);
		// The same file holds vehiculo_id and the "datos_puntos" queue.
		SharedPreferences settings=getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		// An empty default still allows sending; the value goes out as the "telefono" form field.
		vehiculo_id=settings.getString("vehiculo_id", "");
		// Both stay empty here, so the "nombre" and "empresa_id" fields are sent empty.
		nombre="";
		empresa="";
		
		
		enviar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				mensaje.setTextColor(Color.WHITE);
				mensaje.setText("Enviando");
				// The check is on the untrimmed text; envia trims the name afterwards.
				if(punto.getText().toString().length()>=1)
				{
					mensaje.setTextColor(Color.BLACK);
					mensaje.setText("");
					envia();
				} else
				{
					// Opaque red in ARGB form.
					mensaje.setTextColor(0xFFE00000);
					mensaje.setText("Nombre del punto es obligatorio");
				}
			}

		});
		
		
		// Leaves without sending and without queueing anything.
		cancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				Valores.de_opciones=true;
				Intent intent = new Intent(NuevoPunto.this,Principal.class);
            	startActivity(intent);
            	NuevoPunto.this.finish();
			}

		});
				
	}
	/**
	 * Sends the point, queues it, or refuses it. It returns resultado as it stands when the method
	 * ends; on the network path the reply arrives later through the callback.
	 */
	private boolean envia()
	{
		resultado=false;
		SharedPreferences settings=getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		// The existing queue is read before sending and posted with the new point, so the server
		// gets the backlog too; muestra_resultado clears it only on "Recibido".
		final String datos_puntos=settings.getString("datos_puntos", "");
		
		// A precision of zero or below counts as no fix. For example, with prec_envio_min at 50, a
		// precision of 80 is refused here and 30 passes.
		if((Valores.precisionfB<=0f) || (Valores.precisionfB>Valores.prec_envio_min))
		{
			if(customDialog1!=null)
			{
				customDialog1.dismiss();
				customDialog1=null;
			}
					
			Toast toast1 =  Toast.makeText(NuevoPunto.this, "Precisión de coordenadas insuficiente, Vuelva a intentarlo desde el exterior y con el GPS activado.", Toast.LENGTH_LONG);
			toast1.show();
		} else
		{
			final String punt=punto.getText().toString().trim();
			final String direc=direccion.getText().toString().trim();
		
			// Nine fields joined by "#%#", in the order tipo, name, vehiculo_id, nombre, address,
			// empresa, latitude, longitude, precision. For example "nc#%#Farmacia#%#123#%##%#Calle
			// 1#%##%#40.1#%#-3.2#%#12", where the empty nombre and empresa leave adjacent
			// separators. Queue entries are joined by "#&#", so the two separators never mix.
			final String datos=tipo.trim()+"#%#"+punt+"#%#"+vehiculo_id.trim()+"#%#"+nombre.trim()+"#%#"+direc+"#%#"+empresa.trim()+"#%#"+Valores.latitudB.trim()+"#%#"+Valores.longitudB.trim()+"#%#"+Valores.precisionB.trim();		
			
			// If a connection is available the point is posted. Otherwise it is queued only when
			// all three coordinate strings are non-empty.
			if(Funciones.hayDatos(getApplicationContext()))
			{
				Log.e("NuevoPunto", "NuevoPunto NUEVA FORMA envia");
				miDialog = Funciones.setProgressDialog(this, "Enviando datos ...");
				
				// A new client is built for each send, with a 40 s connect, 20 s read and 40 s
				// write timeout.
				OkHttpClient client = new OkHttpClient.Builder()
		                .connectTimeout(40, TimeUnit.SECONDS)
		                .readTimeout(20, TimeUnit.SECONDS)
		                .writeTimeout(40, TimeUnit.SECONDS)
		                .build();
				// The form repeats the fields of datos under their own names and adds the queued
				// backlog and an identifier from Valores.generaIdent.
				FormBody formBody = new FormBody.Builder()
					.add("tipo", tipo.trim())
					.add("punto", punt)
					.add("telefono", vehiculo_id.trim())
					.add("nombre", nombre.trim())
					.add("direccion", direc)
					.add("empresa_id", empresa.trim())
					.add("latitud", Valores.latitudB.trim())
					.add("longitud", Valores.longitudB.trim())
					.add("precision",Valores.precisionB.trim())
					.add("datos_puntos", datos_puntos.trim())
					.add("ident", Valores.generaIdent())
					.build();
			    Request request = new Request.Builder()
			        .url("https://server.example/admin/getNPuntoAndroid.php")
			        .post(formBody)
			        .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
			        .build();
			    // enqueue returns at once. OkHttp runs the callback on a background thread, so
			    // each branch checks the thread and moves UI work to runOnUiThread.
			    client.newCall(request).enqueue(new Callback() {
		            @Override
		            public void onFailure(final Call call, IOException e) {
		            	Log.e("NuevoPunto", "NuevoPunto 597 onFailure: "+e.getMessage());
		            	if (Looper.getMainLooper().getThread() == Thread.currentThread())
					    {
		            		Log.d("NuevoPunto", "NuevoPunto Main Thread en onFailure");
		            		if(miDialog!=null)
							{
								miDialog.dismiss();
								miDialog=null;
							}
							showAlert("ATENCIÓN: No ha sido posible realizar el envío.\nSe enviará más tarde.");
							// concatena is called with false because the alert's OK button already
							// leaves the screen.
							concatena(datos, false);
		            	} else
		            	{
		            		Log.d("NuevoPunto", "NuevoPunto Not Main Thread en onFailure");
		            		runOnUiThread(new Runnable() 
							{
								public void run() 
								{
									if(miDialog!=null)
									{
										miDialog.dismiss();
										miDialog=null;
									}
									showAlert("ATENCIÓN: No ha sido posible realizar el envío.\nSe enviará más tarde.");
									concatena(datos, false);
								}
						    });
		            	}
		            }

		            @Override
		            public void onResponse(Call call, Response response)
		            {
		            	String respuesta="";
		            	// Records once whether the callback runs on the main thread, so every
		            	// branch below picks direct or posted UI work the same way.
		            	boolean ejecuta_ui_thread=false;
		            	if (Looper.getMainLooper().getThread() == Thread.currentThread())
					    {
		            		Log.d("NuevoPunto", "NuevoPunto Main Thread en onResponse");
		            		ejecuta_ui_thread=true;
					    } else
		            	{
					    	Log.d("NuevoPunto", "NuevoPunto Not Main Thread en onResponse");
		            	}
		                try
		                {
		                    // Requires a 2xx code that is exactly 200 and not a redirect; a 204
		                    // reply, for example, goes to the failure branch and is queued.
		                    if(response.isSuccessful() && response.code()==200 && !response.isRedirect())
		                    {
								if(response.body()!=null)
								{
					            	// string() reads and closes the body; a read error throws
					            	// IOException, which the catch below handles.
					            	respuesta=response.body().string();
					            }else
					            {
					            	// A missing body is turned into text starting with "ERROR" so
					            	// it takes the failure path below.
					            	respuesta="ERROR null";
					            }
								Log.e("NuevoPunto", "NuevoPunto 646 response:"+respuesta);
								respuesta=respuesta.trim();
							    // Any reply starting with "ERROR" counts as a failed send: the
							    // point is queued and the alert is shown.
							    if(respuesta.trim().startsWith("ERROR"))
							    {
							    	if(!ejecuta_ui_thread)
							    	{
							    		runOnUiThread(new Runnable() 
										{
													public void run() 
													{
														if(miDialog!=null)
														{
															miDialog.dismiss();
															miDialog=null;
														}
							    						showAlert("ATENCIÓN: No ha sido posible realizar el envío.\nSe enviará más tarde.");
							    						concatena(datos, false);
													}
										    });
							    	} else
							    	{
							    		if(miDialog!=null)
										{
											miDialog.dismiss();
											miDialog=null;
										}
							    		showAlert("ATENCIÓN: No ha sido posible realizar el envío.\nSe enviará más tarde.");
							    		concatena(datos, false);
							    	}
							    } else
							    {
							    	if(!ejecuta_ui_thread)
							    	{
								    	// Copied into a final local so the Runnable can capture
								    	// it.
								    	final String respuesta_final=respuesta;
								    	runOnUiThread(new Runnable() 
										{
												public void run() 
												{
													if(miDialog!=null)
													{
														miDialog.dismiss();
														miDialog=null;
													}
													muestra_resultado(respuesta_final,datos);
												}
									    });
							    	} else
							    	{
							    		if(miDialog!=null)
										{
											miDialog.dismiss();
											miDialog=null;
										}
							    		muestra_resultado(respuesta,datos);
							    	}
							    }
		                    }
		                    else
		                    {
		                    	// Closing the body of a rejected reply releases its connection.
		                    	if(response.body()!=null) response.body().close();
		                    	if(!ejecuta_ui_thread)
		                    	{
					            	runOnUiThread(new Runnable() 
									{
		            					public void run() 
		                            	{
		            						if(miDialog!=null)
											{
												miDialog.dismiss();
												miDialog=null;
											}
		                            		showAlert("ATENCIÓN: No ha sido posible realizar el envío.\nSe enviará más tarde.");
		                            		concatena(datos, false);
		                            	}
					               });
		                    	} else
		                    	{
		                    		if(miDialog!=null)
									{
										miDialog.dismiss();
										miDialog=null;
									}
		                    		showAlert("ATENCIÓN: No ha sido posible realizar el envío.\nSe enviará más tarde.");
		                    		concatena(datos, false);
		                    	}
		                    }
		                } catch(IOException e){
		                	Log.e("NuevoPunto", "NuevoPunto 697 IOException e:"+e);
		                	if(!ejecuta_ui_thread)
	                    	{
		                		runOnUiThread(new Runnable() 
								{
			                        public void run() 
			                        {
			                        	if(miDialog!=null)
										{
											miDialog.dismiss();
											miDialog=null;
										}
			                        	showAlert("ATENCIÓN: No ha sido posible realizar el envío.\nSe enviará más tarde.");
			                        	concatena(datos, false);
			                        }
								});
	                    	} else
	                    	{
	                    		if(miDialog!=null)
								{
									miDialog.dismiss();
									miDialog=null;
								}
	                    		showAlert("ATENCIÓN: No ha sido posible realizar el envío.\nSe enviará más tarde.");
	                    		concatena(datos, false);
	                    	}
			            }
		                
		            }
		        });
			} else if(!Valores.latitudB.trim().equals("") && (!Valores.longitudB.trim().equals("")) && (!Valores.precisionB.trim().equals("")))
			{
				if(customDialog1!=null)
				{
					customDialog1.dismiss();
				}
				Toast toast =  Toast.makeText(NuevoPunto.this, "No hay Internet.\nSe enviará más tarde.", Toast.LENGTH_LONG);
            	toast.show();
				concatena(datos, true);
			} else
			{
				if(customDialog1!=null) 
				{
					customDialog1.dismiss();
				}
				Toast toast1 =  Toast.makeText(NuevoPunto.this, "No hay coordenadas.", Toast.LENGTH_LONG);			
				toast1.show();
					
			}		
		}			
		return resultado;
	}

	/**
	 * Runs on the UI thread with the trimmed reply. Only the exact text "Recibido" clears the
	 * queue, shows the shared toast and returns to Principal. Any other text is shown in a toast,
	 * the point is queued and the screen closes.
	 */
	private void muestra_resultado(String respuesta,String datos)
	{
		SharedPreferences settings=getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		editor=settings.edit();

		if(respuesta.trim().equals("Recibido"))
		{
			mensaje.setTextColor(Color.BLACK);					
            runOnUiThread(show_toast);
            resultado=true;
            // The whole backlog went out with this post, so the queue is emptied. commit writes it
            // at once, before the screen finishes.
            editor.putString("datos_puntos", "");
            editor.commit();
            Valores.de_opciones=true;
			Intent intent = new Intent(NuevoPunto.this,Principal.class);
        	startActivity(intent);
        	NuevoPunto.this.finish();
        }else
        {
        	Toast toast =  Toast.makeText(NuevoPunto.this, "Resultado : "+respuesta, Toast.LENGTH_LONG);
        	toast.show();
        	// The entries already in the queue stay, and this point is added in front of them.
        	concatena(datos, true);
        	resultado=false;
        }
	}
	/**
	 * Posts to the UI thread itself, so it can be called from any thread. The only button returns
	 * to Principal. Nothing is shown once the screen is closing or gone, for example when back was
	 * pressed before the reply.
	 */
	public void showAlert(final String retorno) {
		runOnUiThread(new Runnable() {
			public void run() 
	    	{
				if (isFinishing() || isDestroyed()) return;
				AlertDialog.Builder builder = new AlertDialog.Builder(NuevoPunto.this);
				builder.setTitle("ATENCIÓN");
				// Not cancelable, so back or a touch outside cannot close the alert; only OK does.
				builder.setMessage(retorno).setCancelable(
		                   false).setPositiveButton("OK",
			                    new DialogInterface.OnClickListener() 
			                    {
				                    	public void onClick(DialogInterface dialog, int id)
				                    	{
				                    		Valores.de_opciones=true;
				                    		Intent intent = new Intent(NuevoPunto.this,Principal.class);
				                        	startActivity(intent);
				                        	NuevoPunto.this.finish();
				                    	}
			                    });

				AlertDialog alert = builder.create();
				alert.show();
	       		
	    	}
		});
		
	}
	/**
	 * Queues a failed point in "datos_puntos" with the newest entry first, joined by "#&#". For
	 * example, a queue "A" plus new data "B" becomes "B#&#A". Empty data leaves a non-empty queue
	 * unchanged. With salir it then leaves this screen for Principal; after an alert, its OK does
	 * that, so the alert stays until it is read.
	 */
	private void concatena(String datos, boolean salir)
	{
		SharedPreferences settings=getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		editor=settings.edit();
		String datos_puntos=settings.getString("datos_puntos", "");
		// When the queue is empty the new data replaces it as is, even if that data is empty.
		if(datos_puntos.trim().equals("") || datos.trim().equals(""))
		{
			if(datos_puntos.trim().equals(""))
			{
				datos_puntos=datos;
			}
		} else
		{
			datos_puntos=datos+"#&#"+datos_puntos;
		}
		editor.putString("datos_puntos", datos_puntos);
		// commit is synchronous, so the queue is stored before the screen closes below.
		editor.commit();
		if (salir) {
			Valores.de_opciones=true;
			Intent intent = new Intent(NuevoPunto.this,Principal.class);
	    	startActivity(intent);
	    	NuevoPunto.this.finish();
		}
	}
	/**
	 * Copies Valores.retraso_ini_b_web into retraso_act_b_web, raises the navega, pulsadoRuta and
	 * bucle_web flags, then opens Principal and closes this screen.
	 */
	private void marcaBotRuta()
	{
		Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
    	Valores.navega=true;
    	Valores.pulsadoRuta=true;
		Valores.bucle_web=true;
		Intent intent = new Intent(NuevoPunto.this,Principal.class);
		startActivity(intent);
        finish();
	}
	/**
	 * Clears Valores.clickNoticia, opens Noticias and closes this screen.
	 */
	private void marcaBotNoticia()
	{
		Valores.clickNoticia=false;
		Intent intent = new Intent(NuevoPunto.this,Noticias.class);
		startActivity(intent);
		finish();
	}
	/**
	 * Clears Valores.clickIncidencia, opens IncidenciasTipos and closes this screen.
	 */
	private void marcaBotIncidencias()
	{
		Valores.clickIncidencia=false;
		Intent intent = new Intent(NuevoPunto.this,IncidenciasTipos.class);
		startActivity(intent);
		finish();		
	}
	
	/**
	 * Reads the "msj" extra of each "ToActivity" broadcast and leaves this screen when it starts
	 * with the route, news or incident text. Each prefix opens a different screen.
	 */
	private BroadcastReceiver activityReceiverN = new BroadcastReceiver() {
		@Override
		public void onReceive(Context contexto, Intent intent)
		{
		    String action = intent.getAction();
	       	if (action != null)
	       	{
	       		if (action.equalsIgnoreCase("ToActivity"))
		         {
		           Bundle res=intent.getExtras();
		           String mensaje=res.getString("msj");
		           if(mensaje!=null)
		           {
		        	   if(mensaje.trim().startsWith("Nueva ruta recibida."))
				       	{
				    	   marcaBotRuta();
				       	}
		        	   if(mensaje.trim().startsWith("Nueva noticia recibida."))
				       	{
				    	   marcaBotNoticia();
				       	} else if(mensaje.trim().startsWith("Nueva Incidencia recibida."))
			            {
			    	       	marcaBotIncidencias();
			            }
		           }
		      }
	       	}
		   
        }
    };
	
    /**
     * Colors the message by Valores.precisionfB: 25 or below is green, 25 to 100 orange, above
     * that red; 30, for example, is orange. The format test drops the decimal only when "%.1f"
     * gives the whole number plus ",0": 12.0 shows as "12 m.", while 12.4 keeps one decimal. In a
     * locale whose decimal mark is a dot the test never matches, so one decimal is always shown.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
        	if (action != null)
        	{
	            if (action.equalsIgnoreCase("ToActivity"))
	            {
	            	Bundle res=intent.getExtras();
	            	String msj=res.getString("msj");
	            	if( msj!=null && (msj.trim().equals("LOCALIZADO_B") || msj.trim().equals("COORDENADAS_B")))
	            	{
	            		if(Valores.precisionfB<=25f)
						{
							mensaje.setTextColor(getResources().getColor(R.color.verde));	
						} else if(Valores.precisionfB<=100f)
						{
							mensaje.setTextColor(getResources().getColor(R.color.naranja));	
						} else
						{
							mensaje.setTextColor(getResources().getColor(R.color.rojo));	
						}
	            		String result=String.format("%.0f", Valores.precisionfB);
	            		if((result+",0").trim().equals(String.format("%.1f", Valores.precisionfB)))
						{
							mensaje.setText("Precisión: "+String.format("%.0f m.", Valores.precisionfB));
						} else
						{
							mensaje.setText("Precisión: "+String.format("%.1f m.", Valores.precisionfB));
						}			
					
						// The same limit is checked again in envia.
						if(Valores.precisionfB<=Valores.prec_envio_min)//vuelve a mostrar el botón
						{
							enviar.setTextColor(getResources().getColor(R.color.gris_oscuro));
							enviar.setEnabled(true);
						}	else
						{
							enviar.setTextColor(getResources().getColor(R.color.blanco));
							enviar.setEnabled(false);
						}
	            	} else
	            	{
	            		// Any other message on this action shows "No hay coordenadas." in the
	            		// current color.
	            		mensaje.setText("No hay coordenadas.");
	            	}
	            }
        	}
        	// Runs for every broadcast and overrides the text whenever location services are off.
        	if(!Funciones.isGPSOn(context))
			{
				mensaje.setTextColor(getResources().getColor(R.color.rojo));
				mensaje.setText("Servicios de localización inactivos");
			}
        }
    };
    
    /**
     * Works like activityReceiver but reads Valores.precisionpfB and its own message names. The
     * button state still follows Valores.precisionfB. Other messages leave the text as it is, and
     * there is no location-services check.
     */
    private BroadcastReceiver activityReceiver1 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
        	if (action != null)
        	{
	            if (action.equalsIgnoreCase("ToActivity"))
	            {
	            	Bundle res=intent.getExtras();
	            	String msj=res.getString("msj");
	            	if(msj!=null && (msj.trim().equals("LOCALIZADO_pgB") || msj.trim().equals("COORDENADAS_pgB")))
	            	{
	            		if(Valores.precisionpfB<=25f)
						{
							mensaje.setTextColor(getResources().getColor(R.color.verde));	
						} else if(Valores.precisionpfB<=100f)
						{
							mensaje.setTextColor(getResources().getColor(R.color.naranja));	
						} else
						{
							mensaje.setTextColor(getResources().getColor(R.color.rojo));	
						}
	            		String result=String.format("%.0f", Valores.precisionpfB);
	            		if((result+",0").trim().equals(String.format("%.1f", Valores.precisionpfB)))
						{
							mensaje.setText("Precisión: "+String.format("%.0f m.", Valores.precisionpfB));
						} else
						{
							mensaje.setText("Precisión: "+String.format("%.1f m.", Valores.precisionpfB));
						}
		            	if(Valores.precisionfB<=Valores.prec_envio_min)//vuelve a mostrar el botón
						{
							enviar.setTextColor(getResources().getColor(R.color.gris_oscuro));
							enviar.setEnabled(true);
						}	else
						{
							enviar.setTextColor(getResources().getColor(R.color.blanco));
							enviar.setEnabled(false);
						}
	            	}
	            }
        	}
        }
    };
    
    /**
     * Back goes to Principal with de_opciones set, like Cancelar, instead of returning to whatever
     * screen came before.
     */
    @Override
    public void onBackPressed()
    {
        Valores.de_opciones=true;
		Intent intent = new Intent(NuevoPunto.this,Principal.class);
        startActivity(intent);
		finish();
    }
    /** Called when the activity is resumed or called */
    @Override
    protected void onResume() {
        // Marks the app as running in memory and in preferences, and records this screen as the
        // current activity under the name "ei".
        Valores.funcionando=true;
        SharedPreferences settings=getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("app_funcionando", Valores.funcionando);
	    editor.commit();
	    Valores.activity_funcionando=this;
	    Valores.activity_nombre="ei";
        super.onResume();
    }
    @Override
    protected void onDestroy()
    {
        // Clears the running state only if no other screen has taken the current-activity slot
        // since this one was resumed.
        if (Valores.activity_funcionando == this) {
            Valores.funcionando=false;
    	    SharedPreferences settings=getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.putBoolean("app_funcionando", Valores.funcionando);
    	    editor.commit();
    	    Valores.activity_funcionando=null;
    		Valores.activity_nombre="";
        }
		
		if(activityReceiverN!=null)
		{
			unregisterReceiver(activityReceiverN);
		}
		// Unregistering a receiver that was never registered throws. The filter fields set at
		// registration are used here as the guard, and a field left set by another screen is tolerated.
		if(activityReceiver!=null  && Valores.intentFilterB!=null)
		{
			try { unregisterReceiver(activityReceiver); } catch(IllegalArgumentException e) { }
		}
		if(activityReceiver1!=null && Valores.intentFilter1B!=null )
		{
			try { unregisterReceiver(activityReceiver1); } catch(IllegalArgumentException e) { }
		}
	
		// Removes the listeners held in Valores, then stops LocationService.
		if(Valores.locManB!=null && Valores.locationListener0B!=null)
		{
			Valores.locManB.removeUpdates(Valores.locationListener0B);
		}
		if(Valores.locMan1B!=null && Valores.locationListener1B!=null)
		{
			Valores.locMan1B.removeUpdates(Valores.locationListener1B);
		}
		stopService(new Intent(getBaseContext(), LocationService.class));
        super.onDestroy();

    }	
	
	/**
	 * Cancels the previous shared toast first, so repeated successes show one centered toast
	 * instead of a queue of them.
	 */
	private Runnable show_toast = new Runnable() 
	{  
		 
	    public void run() 
	    { 
	    	if(Valores.toast_envios!=null) Valores.toast_envios.cancel();
    		Valores.toast_envios =  Toast.makeText(getApplicationContext(), "Datos recibidos.",Toast.LENGTH_LONG);
    		Valores.toast_envios.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
			Valores.toast_envios.show();
	        
	    } 
	}; 

}
