/*
 * Shows the route's receivers in an expandable list, grouped by group, and resends the current
 * route to the ones the user selects. onCreate turns Valores.grupos into group labels and
 * Valores.datosreceptores into per-group child labels, then hands both lists to
 * ReceiversListAdapter. The next button joins the selected receiver ids into
 * Valores.receptores_id, shows a progress dialog and, after a delay, runs inicia_proceso.
 * inicia_proceso packs the route values into one Base64 form field and posts it with OkHttp; its
 * callback closes the dialog on the UI thread and passes the reply to procesa_resultado. The
 * previous button and the back key both open Historial and finish this screen.
 */
package torsalin.emergencias.profesionales;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("deprecation")
public class ReenviarRuta extends ExpandableListActivity {
	/**
	 * The last toast shown, kept so the next one can cancel it instead of queuing behind it.
	 */
	Toast miToast;
	/**
	 * Elapsed-realtime stamp of the last tap that onPulsado accepted; it starts at 0 so the first
	 * tap passes the 800 ms check.
	 */
	private long tiempoPulsado = 0;
	
	/**
	 * Progress dialog for the resend, or null when none is showing; every path that ends a request
	 * dismisses it and resets it to null so a later tap can show a new one.
	 */
	private CustomAlert customAlert = null;
	
    /**
     * Group labels, one per entry of Valores.grupos, in that order.
     */
    private ArrayList<String> parentItems = new ArrayList<String>();
	/**
	 * One ArrayList<String> of receiver labels per group; the adapter pairs entry i here with
	 * parentItems entry i.
	 */
	private ArrayList<Object> childItems = new ArrayList<Object>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_grupos);
		TextView tv_nombrep=(TextView)findViewById(R.id.tv1);
		Button btn_ant=(Button)findViewById(R.id.buttonAnteriorG);
		Button btn_sig=(Button)findViewById(R.id.buttonSiguienteG);
		
		Typeface tf=Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
		tv_nombrep.setTypeface(tf);
		btn_ant.setTypeface(tf);
		btn_sig.setTypeface(tf);
		
		// Kept in a static field until this activity instance is destroyed.
		Valores.expandableList = getExpandableListView();
		Valores.expandableList.setDividerHeight(2);
		Valores.expandableList.setGroupIndicator(null);
		Valores.expandableList.setClickable(true);
 
        // Both lists must be filled before the adapter is built, because the adapter receives them
        // in its constructor.
        setGroupParents();
        setChildData();
 
        ReceiversListAdapter adapter = new ReceiversListAdapter(parentItems, childItems);
        adapter.setInflater((LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE), this);
		Valores.expandableList.setAdapter(adapter);
		// Child clicks go to this activity's own onChildClick from ExpandableListActivity.
		Valores.expandableList.setOnChildClickListener(this);
	}
	
	/**
	 * Appends the trimmed name of each group, so the labels follow the order of Valores.grupos.
	 */
	public void setGroupParents() {
		String nombre;
			
		for ( DatosGrupos el : Valores.grupos ) {
			nombre = el.getNombre().trim();
			parentItems.add(nombre);
		}
	}
	
	/**
	 * Walks the receivers and starts a new child list each time the trimmed group changes from the
	 * previous receiver's, so receivers of one group must be contiguous and their groups must
	 * appear in the order of Valores.grupos for indices to match parentItems. Example: groups A,
	 * A, B give [[a1, a2], [b1]].
	 */
	public void setChildData() {
		String nombre,
			grupo,
			grupo_ant="";
		String cargo;
		boolean entra=false;
		ArrayList<String> child = new ArrayList<String>();

		for ( DatosReceptores el : Valores.datosreceptores ) {
			grupo = el.getGrupo().trim();
			// Group changed after at least one receiver: the finished group's list is stored and a
			// fresh one started.
			if (!grupo_ant.equals(grupo) && !grupo_ant.equals( "" ) ) {
				childItems.add( child );
				child = new ArrayList<String>();
				grupo_ant=grupo;
				entra=true;
			} else if (!grupo_ant.equals(grupo) && grupo_ant.equals( "" ) ) {
				grupo_ant=grupo;
				entra=true;
			}
			
			nombre = el.getNombre().trim();
			cargo = el.getCargo().trim();
			// A non-blank cargo is put before the name, e.g. cargo "C" and name "N" give "C N".
			if (!cargo.trim().equals("")) {
				nombre = cargo+" "+nombre; 
			}
			
			child.add( nombre );
		}
		
		// entra stays false only when there are no receivers, and then no child list is added;
		// otherwise the last group's list is stored here because the loop only stores a list when
		// the group changes.
		if (entra) {
			childItems.add( child );
		}		
	}
	
    /**
     * Handles taps on the buttonAnteriorG and buttonSiguienteG buttons.
     */
    public void onPulsado(View v) {
		// Taps within 800 ms of the last accepted one are ignored; e.g. last accepted at 10000 ms,
		// a tap at 10500 ms gives 500, so it returns.
		if(SystemClock.elapsedRealtime() - tiempoPulsado > 800){
			tiempoPulsado = SystemClock.elapsedRealtime();
		} else {
			return;
		}
    	int id = v.getId();
    	
    	if (id==R.id.buttonAnteriorG) {
    		//Abrimos la actividad de historial
    		Intent intent = new Intent(ReenviarRuta.this, Historial.class );
    		
	    	startActivity(intent);
	        finish();	    		
    	} else if (id==R.id.buttonSiguienteG) {
    		//Recorremos la lista de los receptores para construir el Valores.receptores_id
    		//que son los receptores seleccionados
    		DatosReceptores el;
    		int seleccionados=0;
    		// Rebuilt from scratch on each tap; selected ids 4 and 9 give "4,9".
    		Valores.receptores_id = "";
			for ( int i=0;i<Valores.datosreceptores.size();i++ ) {
				el=Valores.datosreceptores.get(i);
				if (el.isSelected()) {
					if (!Valores.receptores_id.trim().equals("")) {
						Valores.receptores_id += ",";
					}
					Valores.receptores_id += ""+el.getId();
					seleccionados++;
				}
			}
			
			if (seleccionados==0) {
				// Cancels the previous toast so repeated taps don't stack messages.
				if(miToast!=null)miToast.cancel();
				miToast=Toast.makeText(getApplicationContext(),R.string.receptores_vacio, Toast.LENGTH_LONG);
				miToast.show();
			} else {
				//Ya hay receptores seleccionados, reenviamos la lista
		     	runOnUiThread(new Runnable() {
	    		    public void run() {
						// The null check keeps a second progress dialog from opening while one is
						// still showing.
						if (ReenviarRuta.this.customAlert == null) {
		                	ReenviarRuta.this.customAlert = new CustomAlert(ReenviarRuta.this, "Reenviando ruta.");
		                	ReenviarRuta.this.customAlert.show();
		                }
	    		    }});
				// Handler() uses this thread's looper, so inicia_proceso runs on that thread after
				// Valores.TIEMPO_ESPERA_LENTO milliseconds.
				new Handler().postDelayed(new Runnable(){
					public void run() {
						ReenviarRuta.this.inicia_proceso();
					}}, Valores.TIEMPO_ESPERA_LENTO
				);
			}
    	}
    }
    
    /**
     * Needs Valores.receptores_id filled by onPulsado; with no data connection or no encoded bytes
     * it only closes the dialog and alerts, without sending anything.
     */
    private void inicia_proceso() {
		/*
		 * Reenviamos la ruta
		 * 
		 * Parámetros:
		 * 	TorsaLinCond: "DESTINO:"+Base64(codificado en UTF-8)(vehiculo_id;;receptores_des;;lat;;lng;;receptores_id)
		 * 
		 */
		if (Funciones.hayDatos(getApplicationContext())) {
			// Fields joined by ";;": vehicle 7 and ids "4,9" give "7;;<des>;;<lat>;;<lng>;;4,9".
			String cadena = Valores.vehiculo_id+";;"+Valores.receptores_des+";;"+Valores.receptores_lat+";;"+
							Valores.receptores_lng+";;"+Valores.receptores_id;
			
			byte[] valor_bytes;
			
			try {
				valor_bytes = cadena.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
				valor_bytes=null;
				try {
					valor_bytes = cadena.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					valor_bytes=null;
				}				
			}
			
			// valor_bytes is null only if both encoding attempts threw; that case falls to the "No
			// es posible enviar esta ruta." alert.
			if (valor_bytes!=null) {				
				// Base64.DEFAULT wraps lines and ends with a newline; FormBody URL-encodes those
				// characters with the rest of the value.
				final String idp = Base64.encodeToString(valor_bytes, Base64.DEFAULT);
				Log.e("ReenviarRuta", "ReenviarRuta NUEVA FORMA LoadProvMunAsyncTask");
				// A new client is built for each send, with 40 s connect, 20 s read and 40 s write
				// timeouts.
				OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(40, TimeUnit.SECONDS)
					.readTimeout(20, TimeUnit.SECONDS)
					.writeTimeout(40, TimeUnit.SECONDS)
					.build();

				FormBody formBody = new FormBody.Builder()
					.add("TorsaLinCond", "DESTINO:"+idp)
					.add("ident", Valores.generaIdent())
					.build();

				Request request = new Request.Builder()
					.url("https://routes.example/admin/getAndProRe.php")
					.post(formBody)
					.header("User-Agent","Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv) "+
						" AppleWebKit/537.36 (KHTML, like Gecko) "+
						"Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
					.build();

				// enqueue returns at once and OkHttp calls back on one of its worker threads, so
				// each branch checks the thread and moves dialog and alert work to the UI thread
				// with runOnUiThread.
				client.newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						Log.e("ReenviarRuta", "ReenviarRuta 597 onFailure: "+e.getMessage());
						if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
		    				Log.d("ReenviarRuta", "ReenviarRuta Main Thread en onFailure");
			        		if (ReenviarRuta.this.customAlert != null) {
		    					ReenviarRuta.this.customAlert.dismiss();
		    					ReenviarRuta.this.customAlert = null;
							}
							showAlert("No hay respuesta del servidor.\nVuelva a intentarlo con más cobertura de datos.", null);
						} else {
		    				Log.d("ReenviarRuta", "ReenviarRuta Not Main Thread en onFailure");
		    				ReenviarRuta.this.runOnUiThread(new Runnable() {
								public void run() {
			    					if (ReenviarRuta.this.customAlert != null) {
			    						ReenviarRuta.this.customAlert.dismiss();
		        						ReenviarRuta.this.customAlert = null;
			        				}
			        				showAlert("No hay respuesta del servidor.\nVuelva a intentarlo con más cobertura de datos.", null);
								}
		        			});
		    			}
		    		}

		    		@Override 
		    		public void onResponse(Call call, Response response) {
		    			String cdta;
		    			boolean in_main_thread;
		    			// Checked once so every branch below knows whether it must hop to the UI
		    			// thread.
		    			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
		    				Log.d("ReenviarRuta", "ReenviarRuta Main Thread en onResponse");
		    				in_main_thread=true;
		    			} else {
		    				Log.d("ReenviarRuta", "ReenviarRuta Not Main Thread en onResponse");
		    				in_main_thread=false;
		    			}
		    			try {
		    				// isSuccessful accepts any 2xx, so the extra check narrows it to
		    				// exactly 200; other statuses get the generic alert.
		    				if (response.isSuccessful() && response.code()==200 && !response.isRedirect()) {
								// string() reads the whole body; a null body becomes "ERROR null"
								// and takes the error branch.
								cdta = (response.body()!=null) ? response.body().string() : "ERROR null";
		        				final String resultado = cdta.trim();

								Log.e("ReenviarRuta", "ReenviarRuta 646 response:"+cdta);

								// Replies starting with "ERROR" get the same no-response alert as
								// a network failure.
								if (resultado.startsWith("ERROR")) {
    								if (!in_main_thread) {
    									ReenviarRuta.this.runOnUiThread(new Runnable() {
											public void run() {
				    							if (ReenviarRuta.this.customAlert != null) {
				    								ReenviarRuta.this.customAlert.dismiss();
				        							ReenviarRuta.this.customAlert = null;
				        						}
				        						ReenviarRuta.this.showAlert("No hay respuesta del servidor.\nVuelva a intentarlo con más cobertura de datos.", null);
											}
				        				});
    								} else {
    									if (ReenviarRuta.this.customAlert != null) {
    										ReenviarRuta.this.customAlert.dismiss();
	        								ReenviarRuta.this.customAlert = null;
	        							}
	        							ReenviarRuta.this.showAlert("No hay respuesta del servidor.\nVuelva a intentarlo con más cobertura de datos.", null);
    								}
    							} else {
		        					if (!in_main_thread) {
		        						ReenviarRuta.this.runOnUiThread(new Runnable() {
											public void run() {
				    							if (ReenviarRuta.this.customAlert != null) {
				    								ReenviarRuta.this.customAlert.dismiss();
				    								ReenviarRuta.this.customAlert = null;
				        						}
				        						// resultado is final so the runnable can capture it.
				        						ReenviarRuta.this.procesa_resultado(resultado);
				    						}
				        				});
	    							} else {
	    								if (ReenviarRuta.this.customAlert != null) {
	    									ReenviarRuta.this.customAlert.dismiss();
	    									ReenviarRuta.this.customAlert = null;
	        							}
	        							ReenviarRuta.this.procesa_resultado(resultado);
	    							}
	    						}
		    				} else {
		    					// The body is not read on this path, so the response is closed
		    					// here to release it.
		    					response.close();
		    					if (!in_main_thread) {
        							ReenviarRuta.this.runOnUiThread(new Runnable() {
										public void run() {
				    						if (ReenviarRuta.this.customAlert != null) {
				    							ReenviarRuta.this.customAlert.dismiss();
				    							ReenviarRuta.this.customAlert = null;
				    						}
				    						showAlert("No hay respuesta del servidor.\nVuelva a intentarlo con más cobertura de datos.", null);
										}
	        						});
        						} else {
        							if (ReenviarRuta.this.customAlert != null) {
	        							ReenviarRuta.this.customAlert.dismiss();
	        							ReenviarRuta.this.customAlert = null;
	        						}
	        						ReenviarRuta.this.showAlert("No hay respuesta del servidor.\nVuelva a intentarlo con más cobertura de datos.", null);
	        					}
	        				}
	        			} catch (IOException e) {
	        				// Thrown by reading the body; handled like a failed request.
	        				Log.e("ReenviarRuta", "ReenviarRuta 697 IOException e:"+e);
		        			if (!in_main_thread) {
        						ReenviarRuta.this.runOnUiThread(new Runnable() {
									public void run(){
        								if (ReenviarRuta.this.customAlert != null) {
        									ReenviarRuta.this.customAlert.dismiss();
        									ReenviarRuta.this.customAlert = null;
        								}
        								ReenviarRuta.this.showAlert("No hay respuesta del servidor.\nVuelva a intentarlo con más cobertura de datos.", null);
									}
	        					});
	        				} else {
	        					if (ReenviarRuta.this.customAlert != null) {
	        						ReenviarRuta.this.customAlert.dismiss();
	        						ReenviarRuta.this.customAlert = null;
	        					}
	        					ReenviarRuta.this.showAlert("No hay respuesta del servidor.\nVuelva a intentarlo con más cobertura de datos.", null);
	        				}
	        			}
	        		}
	        	});
			} else {
				// Reached when the route string could not be encoded.
				if (ReenviarRuta.this.customAlert != null) {
					ReenviarRuta.this.customAlert.dismiss();
					ReenviarRuta.this.customAlert = null;
				}
				showAlert("No es posible enviar esta ruta.", null);
			}
		} else {
			// No data connection: no request is made.
			if (ReenviarRuta.this.customAlert != null) {
				ReenviarRuta.this.customAlert.dismiss();
				ReenviarRuta.this.customAlert = null;
			}
			showAlert("No es posible conectar con el servidor, no hay conexión de datos.Vuelva a intentarlo.", null);
		}
		
	}

	/**
	 * Expects "TorsaLinCond:OK:x;;y" on success. Example: "TorsaLinCond:OK:3;;5" gives the
	 * suffix " a 5 de 3". If "OK:" or ";;" does not split into exactly two parts, the suffix is
	 * omitted but the send still counts as successful.
	 */
	private void procesa_resultado(String cadena) {
		// Both response paths already reset customAlert to null before calling this, so this only
		// acts if another caller left a dialog open.
		if (ReenviarRuta.this.customAlert != null) {
			ReenviarRuta.this.customAlert.dismiss();
			ReenviarRuta.this.customAlert = null;
		}

		String aux="";
		// contains, not startsWith, so the marker may appear anywhere in the reply.
		if (cadena.contains("TorsaLinCond:OK:")) {
			if (cadena.contains(";;")) {
			    String[] value1=cadena.split("OK:");
			    if (value1.length==2) {
			    	String[] value2=value1[1].split(";;");
				    if (value2.length==2) {
				    	aux=" a "+value2[1]+" de "+value2[0];
				    }
				    
			    }
			}
			// Valores.toast_envios is static and shared; cancelling it first replaces any earlier
			// toast, and the application context lets it stay on screen after finish().
			if (Valores.toast_envios!=null) {
				Valores.toast_envios.cancel();
			}
			Valores.toast_envios = Toast.makeText(getApplicationContext(),"Ruta reenviada correctamente"+aux+".", Toast.LENGTH_LONG);
			Valores.toast_envios.setGravity(Gravity.TOP|Gravity.CENTER,0,0);
			Valores.toast_envios.show();
			
			//Terminamos.
			finish();
		} else if (cadena.contains("TorsaLinCond:NO")) {
			// The screen stays open after these alerts so the user can select again and retry.
			showAlert("No ha sido posible el envío.Vuelva a intentarlo.", null);
		} else {
			showAlert("No hay respuesta del servidor.Vuelva a intentarlo.", null);
		}
	}
	
	/**
	 * Posts to the UI thread, so any thread may call it. The dialog cannot be cancelled; its OK
	 * button opens donde_ir and finishes this screen when donde_ir is not null, and only closes
	 * the dialog otherwise. Every call here passes null.
	 */
	public void showAlert(final String retorno, final Class donde_ir) {
		runOnUiThread(new Runnable() {
            public void run() {
            	AlertDialog.Builder builder = new AlertDialog.Builder(ReenviarRuta.this);
            	builder.setTitle("ATENCIÓN");
            	builder.setMessage(retorno)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (donde_ir!=null) {
	    					Intent intent = new Intent( ReenviarRuta.this, donde_ir );
	    					startActivity( intent );
				        	finish();
    					}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
            }
        });
	}
	
	@Override
	protected void onDestroy() {
		// Clears the static only if it still holds this instance's list, so a newer instance's
		// list is not dropped.
		if (Valores.expandableList == getExpandableListView()) {
			Valores.expandableList = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back always opens Historial and finishes this screen rather than returning to whatever
		// lies beneath it on the stack.
		Intent intent = new Intent(
							ReenviarRuta.this, 
							Historial.class
						);

    	startActivity(intent);
        finish();
	}
}
