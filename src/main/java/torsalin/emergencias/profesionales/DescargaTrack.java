/*
 * Downloads track files for this device: the last dot-separated piece of Valores.archivoDescargar
 * is a code choosing a KML file, a GPX file or both. Each file gets its own progress dialog and an
 * AsyncTask that uses OkHttp to stream the HTTP body into Download/SOS/RecibidosTracks under
 * Valores.PATH_LOCAL. Valores.estadoDescargas counts the downloads still pending, and each task
 * decrements it when it ends. A failing task reports at once, while success is reported only when
 * the count reaches zero. The dialog view fields are shared by DownloadFromUrl, the task and the
 * cancel listeners, and each DownloadFromUrl call replaces them.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DescargaTrack extends Activity {

    /**
     * Holds the application context set in onCreate, which showAlert uses to start the next
     * screen.
     */
    private static Context context;
    OkHttpClient client;
    File mediaFile;
    String PATH = "";
    String url_origen = "";

    /**
     * Progress dialog pieces are rebuilt by every DownloadFromUrl call and nulled by the cancel
     * listeners and on finish, so later code checks pBarAlert for null first.
     */
    DownloadFileAsync downloadAsyncTask = null;
    LayoutInflater pBarInflater = null;
    View pBarLayout = null;
    TextView txtpBar0 = null, txtpBar2, txtpBar4 = null;
    ProgressBar pBar = null;
    AlertDialog.Builder pBarAlertBuilder = null;
    AlertDialog pBarAlert = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        // PATH_LOCAL is filled only when blank, and it must be set before DownloadFromUrl builds
        // PATH from it.
        if (Valores.PATH_LOCAL.trim().equals("")) {
            Valores.obtieneRutaLocal(getApplicationContext());

        }

        Log.e("DescargaTRACK", Valores.archivoDescargar);

        if (!Valores.archivoDescargar.trim().equals("")) {
            // Example: "ruta.norte.2" splits into ["ruta","norte","2"]; the loop rejoins all but
            // the last piece into "ruta.norte", and "2" becomes the code.
            String[] aDescarga = Valores.archivoDescargar.trim().split("\\.");
            String fichero = "";
            int estadoTrack = 0;
            // With no dot the array has one element, so fichero stays empty and the whole string
            // is parsed as the code.
            if (aDescarga.length == 2) {
                fichero = aDescarga[0];
            } else if (aDescarga.length > 2) {
                for (int i = 0; i < aDescarga.length - 1; i++) {
                    fichero += aDescarga[i] + ".";
                }
                fichero = fichero.substring(0, fichero.length() - 1);
            }

            int length = aDescarga.length;
            length--;
            try {
                // A last piece that is not a number leaves estadoTrack at 0, so "ruta.txt" fetches
                // "ruta.kml".
                estadoTrack = Integer.parseInt(aDescarga[length]);
            } catch (NumberFormatException nfe) {

            }

            // estadoDescargas is set to the number of downloads started, so onPostExecute can tell
            // when the last one ends: code 2 starts KML and GPX, codes 0 and 1 start one file
            // each.
            if (estadoTrack == 2) {
                Valores.estadoDescargas = 2;
                DownloadFromUrl(fichero + ".kml");
                DownloadFromUrl(fichero + ".gpx");

            } else if (estadoTrack == 0) {
                Valores.estadoDescargas = 1;
                DownloadFromUrl(fichero + ".kml");
            } else if (estadoTrack == 1) {
                Valores.estadoDescargas = 1;
                DownloadFromUrl(fichero + ".gpx");
            }else{
                // Any other number, such as 3, closes the screen without downloading.
                finish();
            }

        }else{
            finish();
        }



    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Builds a new non-cancelable dialog, sets url_origen and PATH for this file, then creates the
     * task, which copies both into its own fields so a following call can change them without
     * affecting it.
     */
    public void DownloadFromUrl(String fichero) {
        // Mini-diálogo de progreso

        pBarInflater = getLayoutInflater();
        pBarLayout = pBarInflater.inflate(R.layout.progress_bar, null);
        txtpBar0 = (TextView) pBarLayout.findViewById(R.id.tView0);
        pBar = (ProgressBar) pBarLayout.findViewById(R.id.pBar);
        txtpBar2 = (TextView) pBarLayout.findViewById(R.id.tView2);
        txtpBar4 = (TextView) pBarLayout.findViewById(R.id.tView4);
        pBar.setProgress(0);
        pBarAlertBuilder = new AlertDialog.Builder(this);
        pBarAlertBuilder.setTitle("Espere");
        pBarAlertBuilder.setView(pBarLayout);
        pBarAlertBuilder.setCancelable(false);
        // With code 2 the second call closes the first call's dialog, and both tasks then draw
        // into the newest views because the fields point there.
        if (pBarAlert != null) {
            pBarAlert.dismiss();
        }
        pBarAlert = pBarAlertBuilder.create();
        pBarAlert.show();
        String sIdent = Valores.generaIdent();

        // The ident from Valores.generaIdent and the vehicle id go in the query string.
        url_origen = "https://tracks.example/tracks/" + fichero + "?ident=" + sIdent + "&rid=" + Valores.vehiculo_id;
        PATH = Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS" + File.separator + "RecibidosTracks" + File.separator
                + fichero;
        pBar.setProgress(0);

        // tView4 acts as a cancel button; cancel() runs whichever OnCancelListener is set at that
        // moment.
        txtpBar4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pBarAlert != null) {
                    pBarAlert.cancel();
                }
            }
        });

        pBarAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface cdialog) {
                for (Call call : client.dispatcher().runningCalls()) {
                    if (call.request().tag().equals("downloadTest")) {
                        call.cancel();
                    }
                }
                if (pBarAlert != null) {
                    pBarAlert.dismiss();
                    pBarAlert = null;
                }
                pBarAlertBuilder = null;
                pBarLayout = null;
                pBarInflater = null;

                // Removes any partial file at PATH, the path of the most recent call.
                try {
                    File fichero = new File(PATH);
                    if (fichero.exists() && fichero.isFile()) {
                        fichero.delete();
                    }
                } catch (Exception ex) {

                }

            }

        });

        // execute() runs onPreExecute before it returns, so the listener set above is replaced by
        // the task's own listener straight away.
        downloadAsyncTask = new DownloadFileAsync();
        downloadAsyncTask.execute();


    }

    /**
     * Posts to the UI thread, so it can be called from any thread. On OK, salir finishes and ends
     * the process; otherwise it starts donde_ir when given and finishes.
     */
    public void showAlert(final String retorno, final Class donde_ir, final String motivo, final boolean salir) {


        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(DescargaTrack.this);
                dlgAlert.setTitle("ATENCIÓN");
                dlgAlert.setMessage(retorno).setCancelable(false).setPositiveButton("OK", (dialog, id) -> {
                    if(salir){
                        finish();
                        System.exit(0);
                    }else {
                        if (donde_ir != null) {
                            Intent pantalla = new Intent(DescargaTrack.this, donde_ir);
                            context.startActivity(pantalla);
                            finish();

                        } else {
                            finish();
                        }
                    }
                });

                AlertDialog alertDialog = dlgAlert.create();
                alertDialog.show();


            }
        });

    }

    /**
     * Background Async Task to download file
     */
    class DownloadFileAsync extends AsyncTask<Void, Long, Boolean> {

        // This download's own address and file, taken when it is created: with code 2 the second
        // DownloadFromUrl changes url_origen and PATH before this task runs.
        final String url = url_origen, destino = PATH;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("DescargaTrack", "DescargaTrack onPreExecute PATH:" + PATH);
            pBar.setProgress(0);

            // The dialog becomes cancellable, for example with the back button, once the task has
            // started.
            pBarAlert.setCancelable(true);


        // Replaces the listener from DownloadFromUrl: it cancels the task and removes the partial
        // file at destino.
        pBarAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface cdialog) {
                // cancel(true) interrupts the worker and makes isCancelled() true, so the read
                // loop returns false and onCancelled runs instead of onPostExecute.
                DownloadFileAsync.this.cancel(true);
                downloadAsyncTask = null;
                cdialog.dismiss();
                pBarAlert = null;
                pBarAlertBuilder = null;
                pBarLayout = null;
                pBarInflater = null;
                // Borramos el archivo
                try {
                    File fichero = new File(destino);
                    if (fichero.exists() && fichero.isFile()) {
                        fichero.delete();
                    }
                } catch (Exception ex) {

                }

            }

		});
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Log.d("DescargaTrack", "DescargaTrack doInBackground url_origen:" + url_origen);
		// Each task builds its own client, and its request carries the tag "downloadTest".
		OkHttpClient client = new OkHttpClient();
		
		Request requestHead = new Request.Builder()
		  .url(url)
		  .get()
		  .tag("downloadTest")
		  .build();
		Response response;
		long count=0;
		
		try {
			 response = client.newCall(requestHead).execute();
			
			Log.d("DescargaTrack", "DescargaTrack doInBackground response.code():"+response.code());
			// Only 200 and 201 stream the body; any other code closes the response and returns
			// false.
			if( response.code() == 200 || response.code() == 201 ){
				Headers allHeaders = response.headers();
				for(int i=0;i<allHeaders.size();i++){
					Log.d("DescargaTrack", "DescargaTrack 270:"+allHeaders.name(i)+": "+allHeaders.value(i));
				}
				int resp;
				InputStream isResponse=null;
				OutputStream output=null;
				try {
					
					isResponse = response.body().byteStream();
					byte[] buffer = new byte[4096];
					// OkHttp gives -1 here when the server sends no length.
					long totalBytes = response.body().contentLength();
					
					mediaFile = new File(destino);
					output=new FileOutputStream(mediaFile);
					boolean saved=true;
					// Shows 0% before the first chunk arrives.
					publishProgress(new Long[] { 0L, totalBytes });
					for (;;) {
						// Read into buffer; -1 ends the loop
						resp = isResponse.read(buffer);
						if (resp == -1) {
							break;
						}else{
							// Write buffer to file
							output.write(buffer, 0, resp);
							// Increment progress bar
							
							count += resp;
							publishProgress(new Long[] { count, totalBytes });
							
						}
						// Checked after each chunk of up to 4096 bytes, so a cancel stops the copy
						// within one read.
						if(isCancelled()){
							return false;
						}
						
						
					}
					output.flush();
					// Close connection to file.
					output.close();
					// A download counts as saved only when the bytes written equal Content-Length;
					// an unknown length of -1 never matches.
					if(count != totalBytes){
						saved = false;
					}
					return saved;
					
				} catch (IOException ignore) {
					Log.d("DescargaTrack", "DescargaTrack 304 IOException ignore:" + ignore);
					return false;
				} finally {
					// Close Stream.
					if (output != null) {
						output.close();
					}
					
					if (isResponse != null) {
			        	
			        	isResponse.close();
			        }
					
				} 
			}else{
				response.close();
				return false;
			}
			
			
		} catch (IOException e) {
			
			e.printStackTrace();
			Log.d("DescargaTrack", "DescargaTrack IOException e:"+e);
			return false;
		}
		
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		super.onProgressUpdate(progress);

		// Example: 2048 of 8192 bytes gives 204800/8192 = 25%; a total of 0 or -1 shows 0.
		int total=progress[1].intValue();
		int actual=progress[0].intValue();
		pBar.setMax(100);
		int alcanzado = total > 0 ? actual*100/total : 0;
		pBar.setProgress(alcanzado);
		txtpBar0.setText("Descargando archivo");
		txtpBar2.setText(alcanzado + "%");


	}

	@Override
	protected void onCancelled(Boolean aBoolean) {
		// Sends cancellation through onPostExecute with false, where isCancelled() selects the
		// cancel message.
		onPostExecute(false);
	}

	@Override
	protected void onPostExecute(Boolean aBoolean) {
		super.onPostExecute(aBoolean);
		Log.d("DescargaTrack","DescargaTrack onPostExecute aBoolean:"+aBoolean);
		

		// mediaFile is an activity field, set by whichever task last opened its output file.
		if(aBoolean == true && mediaFile != null && mediaFile.exists()){

			// With two files, the first success leaves 1 and keeps the dialog open; the second
			// brings the count to 0, closes the dialog and shows "Descarga finalizada.".
			Valores.estadoDescargas--;

			if(Valores.estadoDescargas <=0) {
				if (pBarAlert != null) {
					pBarAlert.dismiss();
					pBarAlert = null;
				}
				pBarAlertBuilder = null;
				pBarLayout = null;
				pBarInflater = null;


				showAlert("Descarga finalizada.", null, "", false);

			}
		}else{

			// Each failing or cancelled task shows its own alert, and that alert's OK finishes the
			// activity.
			if(isCancelled()){
				showAlert("Descarga cancelada.", null, "",false);
			}else {

				String fallo="";
				// Below Android 13 (TIRAMISU), the message points the user to storage read/write
				// permissions.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
					fallo = "No ha sido posible descargar, revise permisos de lectura/escritura de la aplicación.";
				}else{
					fallo = "No ha sido posible descargar.";
				}

				showAlert(fallo, null, "",false);
			}

			// A failure also counts down, so the pending count can still reach zero and close the
			// dialog.
			Valores.estadoDescargas--;

			if(Valores.estadoDescargas <=0) {
				if (pBarAlert != null) {
					pBarAlert.dismiss();
					pBarAlert = null;
				}
			}
		}


		
	}
}
	

	
}
