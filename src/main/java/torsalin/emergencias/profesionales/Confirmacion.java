/*
 * Shows an incoming message with its title and, when stored settings and an availability id allow,
 * posts a confirmation to a server and reports the result in a dialog. onCreate reads the intent
 * extras and the settings. It builds the view only if the stored paginaSos splits into exactly
 * three parts, then shows a waiting dialog and schedules envia after Valores.TIEMPO_ESPERA_LENTO.
 * envia sends the form asynchronously with OkHttp, and each branch of its callbacks dismisses the
 * waiting dialog held in customAlert and calls showAlert. Only a body of exactly "Recibido" gives
 * the success text, and onDestroy also dismisses the same dialog.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Confirmacion extends Activity {
    Resources rs;
    public Intent callIntent;
    private TextView titulotv, tvConfirmacionG;
    private Button buttonSalirConfirmacion;
    
    /**
     * Elapsed-realtime milliseconds of the last accepted tap in onPulsado; starting at 0 lets the
     * first tap through.
     */
    private long tiempoPulsado = 0;
    
    /**
     * Taken from the first part of paginaSos and loaded as an image URL into the logo view by
     * crea_vista.
     */
    private String logotipo;
    private String empresa_id;

    /**
     * Waiting dialog shown while the confirmation is sent. Every dismiss sets it back to null, so
     * the null checks stop a second dismiss, and the check in onCreate stops a second dialog from
     * being created over it.
     */
    private CustomAlert customAlert = null;
    
    /**
     * Empty defaults stand when the matching extra is absent.
     */
    String mensaje = "";
    String titulo = "";
    String disponibilidad_id = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            if (extras.containsKey("mensaje")) {
                mensaje = extras.getString("mensaje");
            }
            if (extras.containsKey("titulo")) {
                // The leading space separates the title from the text already in the layout's
                // title view, which crea_vista appends it to.
                titulo = " " + extras.getString("titulo");
            }
            if (extras.containsKey("disponibilidad_id")) {
                // Also stored with a leading space; the blank check below trims it, so an id that
                // is missing or only spaces stops the send.
                disponibilidad_id = " " + extras.getString("disponibilidad_id");
            }
        }

        // paginaSos and vehiculo_id are copied into static fields of Valores, and envia later
        // reads vehiculo_id from there for the form.
        SharedPreferences prefs = getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
        Valores.paginaSos = prefs.getString("paginaSos", "");
        Valores.vehiculo_id = prefs.getString("vehiculo_id", "");

        // An empty or differently shaped paginaSos skips both view building and sending. "a|b"
        // gives 2 parts and "a|b|c|d" gives 4. String.split also drops trailing empty parts, so
        // "logo|12|" gives 2 and is rejected too. The third part is not used here.
        if (!Valores.paginaSos.equals("")) {
            String[] codigos = Valores.paginaSos.split("\\|");
            if (codigos.length == 3) {
                logotipo = codigos[0];
                empresa_id = codigos[1];

                crea_vista();

                // Sending needs both a non-blank company id and a non-blank availability id;
                // without them only the view is shown.
                if(!empresa_id.trim().equals("") && !disponibilidad_id.trim().equals("")) {
                    if (customAlert == null) {
                        customAlert = new CustomAlert(Confirmacion.this, "Enviando datos...");
                        customAlert.show();
                    }

                    // Created on the main thread in onCreate, this Handler runs envia on the main
                    // thread after the delay, so the screen and waiting dialog are up before the
                    // request is built.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            envia();
                        }
                    }, Valores.TIEMPO_ESPERA_LENTO);
                }
            }
        }
    }
    
    /**
     * Sets the layout and looks up the views, so it must run before anything touches titulotv,
     * tvConfirmacionG or the button. onCreate calls it only after logotipo is set, which the logo
     * needs.
     */
    private void crea_vista() {
        // recogemos el layout que vamos a usar y lo "inflamos"
        LayoutInflater inflater = LayoutInflater.from(this);
        View nuestraVista = inflater.inflate(R.layout.activity_confirmacion, null);
        setContentView(nuestraVista);

        Typeface miFuente = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        ImageView imagenv = (ImageView) findViewById(R.id.logo2);
        UrlImageViewHelper.setUrlDrawable(imagenv, logotipo);

        titulotv = (TextView) findViewById(R.id.titulo);
        tvConfirmacionG = (TextView) findViewById(R.id.tvConfirmacionG);
        buttonSalirConfirmacion = (Button) findViewById(R.id.buttonSalirConfirmacion);

        // y asignamos la fuente al título
        titulotv.setTypeface(miFuente);
        // Appends rather than replaces: a layout title of "Aviso" with titulo " Incendio" shows
        // "Aviso Incendio".
        titulotv.setText(titulotv.getText().toString() + titulo);

        // y asignamos la fuente a los mensajes
        tvConfirmacionG.setTypeface(miFuente);
        tvConfirmacionG.setText(mensaje);

        buttonSalirConfirmacion.setTypeface(miFuente);
    }

    /**
     * Ignores taps within 800 ms of the last accepted one. With the last tap at 10000 ms, a tap at
     * 10500 ms is dropped (500 < 800), while one at 10900 ms passes (900 > 800) and becomes the
     * new mark. The time is recorded before the switch, so an accepted tap on any view resets the
     * window.
     */
    public void onPulsado(View target) {
        if (SystemClock.elapsedRealtime() - tiempoPulsado > 800)
        {
            tiempoPulsado = SystemClock.elapsedRealtime();
            switch(target.getId()){
                case R.id.buttonSalirConfirmacion:
                    finish();
                    break;
            }
        }
    }

    /**
     * Runs on the main thread from the delayed Runnable. When Funciones.hayDatos returns false, it
     * makes no request and reports failure at once. Otherwise the call is queued, and this method
     * returns before any reply arrives.
     */
    private void envia() {
        boolean hayDatos = Funciones.hayDatos(getApplicationContext());
        if (hayDatos) {
            Log.e("Confirmacion", "Confirmacion NUEVA FORMA envia");

            // A new client is built for each send, with 40 s connect and write timeouts and a 20 s
            // read timeout; a timeout ends in onFailure.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(40, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(40, TimeUnit.SECONDS)
                    .build();

            // vehiculo_id comes from the static field loaded in onCreate. confirmacion_tipo is
            // fixed, and ident is taken from Valores.generaIdent when this runs.
            FormBody formBody = new FormBody.Builder()
                    .add("vehiculo_id", Valores.vehiculo_id)
                    .add("disponibilidad_id", disponibilidad_id)
                    .add("confirmacion_tipo", "Inco")
                    .add("ident", Valores.generaIdent())
                    .build();

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url("https://empresa.example/admin/getAndroidDisp.php")
                    .post(formBody)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                    .build();

            // enqueue returns at once, and OkHttp later calls onFailure or onResponse on one of
            // its own threads.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("Confirmacion", "Confirmacion 597 onFailure: " + e.getMessage());

                    // The thread check chooses between touching customAlert directly and posting
                    // through runOnUiThread, so the field is only read and cleared on the UI
                    // thread, the same thread onDestroy uses.
                    Looper looper = Looper.getMainLooper();
                    if (looper.getThread() == Thread.currentThread()) {
                        Log.d("Confirmacion", "Confirmacion Main Thread en onFailure");

                        if(customAlert != null) {
                            customAlert.dismiss();
                            customAlert = null;
                        }
                        showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                    }
                    else {
                        Log.d("Confirmacion", "Confirmacion Not Main Thread en onFailure");

                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (customAlert != null) {
                                    customAlert.dismiss();
                                    customAlert = null;
                                }
                                showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Computed once, so each branch below can choose between acting directly and
                    // posting to the UI thread.
                    boolean iniMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
                    if(iniMainThread) Log.d("Confirmacion", "Confirmacion Main Thread en onResponse");
                    else Log.d("Confirmacion", "Confirmacion Not Main Thread en onResponse");

                    try {
                        // Three checks apply in turn: a 2xx status, exactly 200, and not a
                        // redirect. Any other status, such as 204 or 500, gives the failure
                        // message.
                        if (response.isSuccessful()) {
                            int responseCode = response.code();
                            if (responseCode == 200) {
                                if (!response.isRedirect()) {
                                    String cadena;
                                    // A missing body is mapped to a string starting with ERROR, so
                                    // it takes the error branch below.
                                    if(response.body() != null) {
                                        // string() reads the whole body and can throw IOException,
                                        // which the catch below turns into the failure message.
                                        cadena = response.body().string();
                                    }
                                    else {
                                        cadena = "ERROR null";
                                    }

                                    // Trimmed once and captured as final for the Runnables, so a
                                    // body of "Recibido\n" still counts as success.
                                    final String jsonString = cadena.trim();
                                    Log.e("Confirmacion", "Confirmacion 646 response:" + cadena);

                                    // Any body starting with ERROR, including the null-body case,
                                    // gives the failure message.
                                    if (jsonString.trim().startsWith("ERROR")) {
                                        if (!iniMainThread) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (customAlert != null) {
                                                        customAlert.dismiss();
                                                        customAlert = null;
                                                    }
                                                    showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                                                }
                                            });
                                        } else {
                                            if (customAlert != null) {
                                                customAlert.dismiss();
                                                customAlert = null;
                                            }
                                            showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                                        }
                                    }
                                    else {
                                        if(!iniMainThread) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if(customAlert != null) {
                                                        customAlert.dismiss();
                                                        customAlert = null;
                                                    }

                                                    // The match is exact and case-sensitive: "Recibido"
                                                    // gives the success text, while "recibido" or "OK"
                                                    // gives the failure text.
                                                    if(!jsonString.equals("Recibido")) {
                                                        showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                                                    }
                                                    else {
                                                        showAlert("Confirmación recibida");
                                                    }
                                                }
                                            });
                                        }
                                        else {
                                            if(customAlert != null) {
                                                customAlert.dismiss();
                                                customAlert = null;
                                            }

                                            if(!jsonString.equals("Recibido")) {
                                                showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                                            }
                                            else {
                                                showAlert("Confirmación recibida");
                                            }
                                        }
                                    }
                                }
                                else {
                                    if(!iniMainThread) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                if(customAlert != null) {
                                                    customAlert.dismiss();
                                                    customAlert = null;
                                                }
                                                showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                                            }
                                        });
                                    }
                                    else {
                                        if(customAlert != null) {
                                            customAlert.dismiss();
                                            customAlert = null;
                                        }
                                        showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                                    }
                                }
                            }
                            else {
                                if(!iniMainThread) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if(customAlert != null) {
                                                customAlert.dismiss();
                                                customAlert = null;
                                            }
                                            showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                                        }
                                    });
                                }
                                else {
                                    if(customAlert != null) {
                                        customAlert.dismiss();
                                        customAlert = null;
                                    }
                                    showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                                }
                            }
                        }
                        else {
                            if(!iniMainThread) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if(customAlert != null) {
                                            customAlert.dismiss();
                                            customAlert = null;
                                        }
                                        showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                                    }
                                });
                            }
                            else {
                                if(customAlert != null) {
                                    customAlert.dismiss();
                                    customAlert = null;
                                }
                                showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                            }
                        }
                    } catch (IOException e) {
                        // Reached when reading the body fails; it reports the same failure text as
                        // the other paths.
                        Log.e("Confirmacion", "Confirmacion 697 IOException e:" + e);

                        if(!iniMainThread) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if(customAlert != null) {
                                        customAlert.dismiss();
                                        customAlert = null;
                                    }
                                    showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                                }
                            });
                        }
                        else {
                            if(customAlert != null) {
                                customAlert.dismiss();
                                customAlert = null;
                            }
                            showAlert("Comunique por teléfono a su central la recepción de este mensaje");
                        }
                    } finally {
                        // Closes the response on every path, including after an IOException from
                        // reading the body, so its connection is released.
                        response.close();
                    }
                }
            });
        }
        else  {
            // No request is made on this path, and envia is already on the main thread, so the
            // dialog is handled directly.
            if(customAlert != null) {
                customAlert.dismiss();
                customAlert = null;
            }
            showAlert("Comunique por teléfono a su central la recepción de este mensaje");
        }
    }

    /**
     * Posts to the UI thread itself, so it can be called from any thread. The dialog can't be
     * dismissed with back or an outside tap. OK only closes the dialog, and the activity stays
     * open. Nothing is shown once the screen is closing or gone, for example after a rotation.
     */
    public void showAlert(final String mensaje) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (isFinishing() || isDestroyed()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(Confirmacion.this);
                builder.setTitle("ATENCIÓN");
                builder.setMessage(mensaje)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    // Para permitir salir con el botón de atrás
    @Override
    public void onBackPressed() {
        // A result that arrives after this finish is dropped by the isFinishing check in
        // showAlert.
        finish();
    }

    @Override
    protected void onDestroy() {
        // A send still pending goes on, but its waiting dialog goes with this screen.
        if (customAlert != null) {
            customAlert.dismiss();
            customAlert = null;
        }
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
}
