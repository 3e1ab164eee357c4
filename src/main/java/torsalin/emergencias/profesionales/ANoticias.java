/*
 * Screen where the user chooses whether to receive news, with the choice kept in the shared
 * preferences file "settingsCond.dat" and mirrored in static Valores fields. onCreate loads the
 * stored choice into a Sí/No radio group. onPulsado compares the pick with that stored value, and
 * only when they differ does inicia_proceso post the change to a server; the reply is handed to
 * procesa_resultado on the UI thread. Only a successful reply flips recibir_noticias, updates
 * botActivados and saves both before returning to Ajustes, while every failure shows an alert that
 * leads back there. A broadcast receiver, registered in onCreate and removed in onDestroy, can
 * jump to other screens when messages arrive, and onResume and onDestroy keep Valores' record of
 * the running activity up to date.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import androidx.core.content.ContextCompat;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ANoticias extends Activity {

    TextView tv1, tv2, tvAclaracion_an, tv5;
    RadioGroup rdgRecibir;
    RadioButton rdbSi_an, rdbNo_an;
    Button btn_an_anterior, btn_an_guardar;


    /**
     * Receives "ToActivity" broadcasts while the activity lives, from onCreate to onDestroy. The
     * "msj" extra is trimmed and matched by prefix, so "  Nueva noticia recibida. X" opens
     * Noticias. Each match starts another screen and finishes this one, and a radio choice that
     * has not been saved is dropped.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action != null){
                try{
                    if(action.equalsIgnoreCase("ToActivity"))  {
                        // getExtras() returns null for a broadcast with no extras. The
                        // NullPointerException that follows is swallowed by the catch below, so
                        // such a broadcast is ignored.
                        String msj = intent.getExtras().getString("msj");
                        if (msj != null && msj.trim().startsWith("Nueva ruta recibida.")) {
                            marcaBotRuta();
                        }
                        // A message can begin with only one of these three prefixes, so each
                        // broadcast opens at most one screen.
                        if (msj != null && msj.trim().startsWith("Nueva noticia recibida.")) {
                            marcaBotNoticia();
                        } else if (msj != null && msj.trim().startsWith("Nueva Incidencia recibida.")){
                            marcaBotIncidencias();
                        }
                    }
                }catch (NullPointerException e){}
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (activityReceiver != null){
            IntentFilter intentFilter = new IntentFilter("ToActivity");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, on every Android version.
            ContextCompat.registerReceiver(ANoticias.this, activityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        setContentView(R.layout.activity_a_noticias);

        Funciones.hayDatos(getApplicationContext());


        // Starts false on each creation. onPulsado sets it only when the pick differs from the
        // stored flag, and inicia_proceso clears it again.
        Valores.modificado_noticias = false;

        tv1 = (TextView)  findViewById(R.id.tv1);
        tv2 = (TextView)  findViewById(R.id.tv2);
        tvAclaracion_an = (TextView)  findViewById(R.id.tvAclaracionAN);
        tv5 = (TextView)  findViewById(R.id.tv5);

        rdgRecibir = (RadioGroup) findViewById(R.id.rdgRecibir);
        rdbSi_an = (RadioButton) findViewById(R.id.rdbSi_an);
        rdbNo_an = (RadioButton)findViewById(R.id.rdbNo_an);

        btn_an_anterior = (Button)findViewById(R.id.buttonAnteriorAN);
        btn_an_guardar = (Button) findViewById(R.id.buttonGuardarAN);

        // Loaded once from the app's assets and shared by the eight widgets below.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        tv1.setTypeface(myTypeface);
        tv2.setTypeface(myTypeface);
        tvAclaracion_an.setTypeface(myTypeface);
        tv5.setTypeface(myTypeface);
        rdbSi_an.setTypeface(myTypeface);
        rdbNo_an.setTypeface(myTypeface);
        btn_an_anterior.setTypeface(myTypeface);
        btn_an_guardar.setTypeface(myTypeface);

        int es_oficial = 0;
        SharedPreferences prefs =
                getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        // Both values come from the same file that procesa_resultado writes and onResume rereads.
        // recibir_noticias defaults to true when nothing has been saved, so a first run shows Sí.
        es_oficial = prefs.getInt("es_oficial", 0);
        Valores.recibir_noticias = prefs.getBoolean("recibir_noticias", true);
        /*
        * es_oficial != 0 --> no puede desactivar las noticias
        * es_oficial = 0 --> puede no recibir noticias
         */

        if (es_oficial == 0) {
            // Each branch clears the group and then checks one button, so one of Sí or No is
            // selected when the screen opens.
            if (Valores.recibir_noticias) {

                rdgRecibir.clearCheck();
                rdgRecibir.check(R.id.rdbSi_an);
            } else {
                rdgRecibir.clearCheck();
                rdgRecibir.check(R.id.rdbNo_an);
            }
        } else {
            // For official users Sí is forced and No is disabled. If the stored flag was false,
            // saving with this forced Sí still differs from it, so onPulsado marks a change and
            // sends a request.
            rdgRecibir.clearCheck();
            rdgRecibir.check(R.id.rdbSi_an);
            rdbNo_an.setEnabled(false);
        }
    }


    /**
     * Handles clicks on the back and save buttons, telling them apart by view id.
     */
    public void onPulsado(View v)
    {
        int id = v.getId();

        if (id == R.id.buttonAnteriorAN)
        {
                // Back returns to Ajustes without sending anything and without touching
                // botActivados.
                Valores.de_opciones = false;
                startActivity(new Intent(this, Ajustes.class));
                finish();
        }
        else if (id == R.id.buttonGuardarAN)
        {

                // Trace: the stored recibir_noticias is true and the user picks No.
                // modificado_noticias becomes true, entry 3 of the botActivados array goes from
                // "1" to "0", and inicia_proceso runs. Picking Sí over a stored true changes
                // nothing and goes straight back to Ajustes.
                int radioElegido = rdgRecibir.getCheckedRadioButtonId();
                if (radioElegido == R.id.rdbSi_an){
                    if (!Valores.recibir_noticias){
                        Valores.modificado_noticias = true;
                    }
                    // Entry 3 of the array Funciones.intToArray builds from botActivados is the
                    // one procesa_resultado keeps in step with recibir_noticias. It is rewritten
                    // only when it differs, then packed back with arrayToInt. A
                    // NullPointerException leaves botActivados unchanged.
                    String[] actv = Funciones.intToArray(Valores.botActivados);
                    try {
                        if (actv[3].trim().equals("0")) {
                            actv[3] = "1";
                            Valores.botActivados = Funciones.arrayToInt(actv);
                        }
                    }catch (NullPointerException e){}

                }
                else if (radioElegido == R.id.rdbNo_an){
                    if (Valores.recibir_noticias){
                        Valores.modificado_noticias = true;
                    }

                    String[] actv = Funciones.intToArray(Valores.botActivados);
                    try {
                        if (actv[3].trim().equals("1")) {
                            actv[3] = "0";
                            Valores.botActivados = Funciones.arrayToInt(actv);
                        }
                    }catch (NullPointerException e){}
                }


                // Cleared on every save path, the same way back clears it.
                Valores.de_opciones = false;

                // On a change the request is sent, and the screen stays open until the reply
                // arrives. Otherwise it returns to Ajustes at once. In both cases botActivados has
                // already been updated in memory, but only procesa_resultado saves it to
                // preferences.
                if (Valores.modificado_noticias){ //ha habido cambios
                    inicia_proceso();
                } else {
                    startActivity(new Intent(this, Ajustes.class));
                    finish();
                }
        }
    }


    /**
     * Sends the new choice to the server. It runs only after onPulsado found a difference, so
     * recibir_noticias still holds the old stored value here, and the value sent is based on it.
     */
    private void inicia_proceso() {

        // Cleared first, so the flag reads false again whatever the request's outcome.
        Valores.modificado_noticias = false;

        // With no data connection nothing is sent, and the else branch at the end of this method
        // shows an alert that leads back to Ajustes.
        boolean hayConexion = Funciones.hayDatos(getApplicationContext());
        if (hayConexion) {

            // The progress dialog stays up until one of the callbacks below dismisses it.
            final AlertDialog miDialog = Funciones.setProgressDialog(this, "Enviando datos ...");

            // A plain thread builds the request and hands it to OkHttp with enqueue. OkHttp
            // delivers the callbacks on its own threads, and this thread ends when run returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    String recibir_guardar = "";
                    // Example: a stored false (the user picked Sí) sends "1", and a stored true
                    // (the user picked No) sends "0". With vehiculo_id 42 and Sí, the conductores
                    // field is "Noticias:42;;1".
                    if (!Valores.recibir_noticias){
                        recibir_guardar = "1";
                    } else {
                        recibir_guardar = "0";
                    }
                    String conductores = "Noticias:" + Valores.vehiculo_id + ";;" + recibir_guardar;

                    Log.e("ANoticias", "ANoticias NUEVA FORMA");
                    final String url = "https://navegador.example/admin/getAndConfCond.php";
                    // A new client is built for each send, with 40 s connect and write timeouts
                    // and a 20 s read timeout. A timeout ends in onFailure.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(40L, TimeUnit.SECONDS)
                            .readTimeout(20L, TimeUnit.SECONDS)
                            .writeTimeout(40L, TimeUnit.SECONDS)
                            .build();

                    // Two form fields are posted. ident is produced by Valores.generaIdent each
                    // time this code runs.
                    FormBody formBody = new FormBody.Builder()
                            .add("conductores", conductores)
                            .add("ident", Valores.generaIdent())
                            .build();

                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  " +
                                    "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                            .build();

                    client.newCall(request).enqueue(new Callback() {
                                                        @Override
                                                        public void onFailure(Call call, final IOException e) {
                                                            Log.e("ANoticias", "ANoticias NUEVA FORMA 597 onFailure: "+e.getMessage());
                                                            // OkHttp normally calls back on a worker thread, so
                                                            // the runOnUiThread branch is the usual path. Both
                                                            // branches dismiss the dialog and report on the UI
                                                            // thread, which the dialog and the startActivity
                                                            // calls in procesa_resultado need.
                                                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                                                // UI Thread
                                                                Log.d("ANoticias", "ANoticias Main Thread en onFailure");


                                                                if (miDialog != null)
                                                                    miDialog.dismiss();

                                                                procesa_resultado("");

                                                            } else {
                                                                Log.d("ANoticias", "ANoticias Not Main Thread en onFailure");
                                                                // Not UI Thread
                                                                runOnUiThread(new Runnable() {
                                                                    public void run() {

                                                                        if (miDialog != null)
                                                                            miDialog.dismiss();

                                                                        procesa_resultado("");

                                                                    }
                                                                });
                                                            }
                                                        }

                                                        @Override
                                                        public void onResponse(Call call, Response response) {

                                                            // The thread is checked once here, so every branch
                                                            // below can either act directly or post to the UI
                                                            // thread.
                                                            boolean hiloPrincipal = false;
                                                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                                                // UI Thread
                                                                hiloPrincipal = true;
                                                                Log.d("ANoticias", "ANoticias Main Thread en onResponse");
                                                            } else {
                                                                // Not UI Thread
                                                                Log.d("ANoticias", "ANoticias Not Main Thread en onResponse");
                                                            }

                                                            try {
                                                                // A non-2xx status, a 2xx status other than 200, and
                                                                // a redirect status are all failures, and each
                                                                // passes an empty string.
                                                                if (!response.isSuccessful())
                                                                {

                                                                    if (!hiloPrincipal) {
                                                                        runOnUiThread(new Runnable() {
                                                                            public void run() {

                                                                                if (miDialog != null) miDialog.dismiss();

                                                                                procesa_resultado("");

                                                                            }
                                                                        });
                                                                    } else {
                                                                        if (miDialog != null) miDialog.dismiss();

                                                                        procesa_resultado("");
                                                                    }

                                                                }
                                                                else if (response.code() != 200){

                                                                    if (!hiloPrincipal) {
                                                                        runOnUiThread(new Runnable() {
                                                                            public void run() {

                                                                                if (miDialog != null) miDialog.dismiss();

                                                                                procesa_resultado("");

                                                                            }
                                                                        });
                                                                    } else {
                                                                        if (miDialog != null) miDialog.dismiss();

                                                                        procesa_resultado("");
                                                                    }

                                                                }
                                                                else if (response.isRedirect()){
                                                                    if (!hiloPrincipal) {
                                                                        runOnUiThread(new Runnable() {
                                                                            public void run() {

                                                                                if (miDialog != null) miDialog.dismiss();

                                                                                procesa_resultado("");

                                                                            }
                                                                        });
                                                                    } else {
                                                                        if (miDialog != null) miDialog.dismiss();

                                                                        procesa_resultado("");
                                                                    }
                                                                }
                                                                else {
                                                                    // Only a 200 reply gets this far. A null body
                                                                    // becomes "ERROR null", which the check below treats
                                                                    // like an error reply from the server.
                                                                    String retorno = "";
                                                                    if (response.body() != null) {
                                                                        retorno = response.body().string();
                                                                    } else retorno = "ERROR null";

                                                                    Log.e("ANoticias", "ANoticias NUEVA FORMA 646 response:" + retorno);
                                                                    retorno = retorno.trim();

                                                                    // A reply starting with "ERROR" is a failure. Any
                                                                    // other reply is passed on, and procesa_resultado
                                                                    // then judges success by looking for
                                                                    // "TorsaLinCond:OK" anywhere in it.
                                                                    if (retorno.startsWith("ERROR")) {
                                                                        if (!hiloPrincipal) {
                                                                            runOnUiThread(new Runnable() {
                                                                                public void run() {

                                                                                    if (miDialog != null) miDialog.dismiss();

                                                                                    procesa_resultado("");

                                                                                }
                                                                            });
                                                                        } else {
                                                                            if (miDialog != null) miDialog.dismiss();

                                                                            procesa_resultado("");
                                                                        }

                                                                    }
                                                                    else {

                                                                        // retorno is reassigned above, so it is not
                                                                        // effectively final. The anonymous Runnable
                                                                        // therefore needs this final copy.
                                                                        final String finalRetorno = retorno;
                                                                        if (!hiloPrincipal) {
                                                                            runOnUiThread(new Runnable() {
                                                                                public void run() {

                                                                                    if (miDialog != null) miDialog.dismiss();

                                                                                    procesa_resultado(finalRetorno);

                                                                                }
                                                                            });

                                                                        } else
                                                                        {

                                                                            if (miDialog != null) miDialog.dismiss();

                                                                            procesa_resultado(finalRetorno);

                                                                        }
                                                                    }
                                                                }
                                                            } catch (IOException e) {
                                                                // string() can throw while reading the body, and
                                                                // that also ends as a failure.
                                                                Log.e("ANoticias", "ANoticias 697 IOException e:"+e);
                                                                if (!hiloPrincipal) {
                                                                    runOnUiThread(new Runnable() {
                                                                        public void run() {

                                                                            if (miDialog != null) miDialog.dismiss();

                                                                            procesa_resultado("");

                                                                        }
                                                                    });
                                                                } else {
                                                                    if (miDialog != null) miDialog.dismiss();

                                                                    procesa_resultado("");

                                                                }
                                                            } finally {
                                                                // Closes the body on every path, including after
                                                                // string() has already read it.
                                                                if (response.body() != null) response.body().close();
                                                            }
                                                        }
                                                    }

                    );

                }

            }).start();


        } else {

            String retorno = "No es posible conectar con el servidor, no hay conexión de datos." +
                    "Vuelva a intentarlo.";

            // salir is false and the target is Ajustes, so OK opens Ajustes and closes this
            // screen.
            showAlert(retorno, Ajustes.class, null, false);

        }
    }



    public void procesa_resultado(String procesa_r) {

        // Only a reply containing "TorsaLinCond:OK" counts as success; every failure path passes
        // "" and ends in the alert below.
        if (procesa_r.trim().contains("TorsaLinCond:OK")){

            // The flag is toggled rather than read from the radio group. This method only succeeds
            // after a change was sent, so flipping the old stored value gives the chosen one.
            // Example: stored true with No chosen gives false.
            Valores.recibir_noticias = !Valores.recibir_noticias;
            // Entry 3 of botActivados is set from the new flag, the same entry onPulsado adjusted
            // before the request.
            String[] actv = Funciones.intToArray(Valores.botActivados);
            try {
                if (Valores.recibir_noticias) {
                    actv[3] = "1";
                } else {
                    actv[3] = "0";
                }
                Valores.botActivados = Funciones.arrayToInt(actv);
            }catch (NullPointerException e){}

            SharedPreferences allPreferences;
            allPreferences = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = allPreferences.edit();
            editor.putBoolean("recibir_noticias", Valores.recibir_noticias);
            // Principal reads the section flags from here when it starts again.
            editor.putInt("botActivados", Valores.botActivados);
            // commit writes synchronously, so both values are saved before Ajustes opens.
            editor.commit();

            startActivity(new Intent(this, Ajustes.class));
            finish();

        } else {
            // On failure nothing is saved. recibir_noticias keeps its old value, while
            // botActivados keeps what onPulsado set in memory.
            String retorno = "No ha sido posible modificar esta opción.\nVuelva a intentarlo con más cobertura de datos.";
            showAlert(retorno, Ajustes.class, null, false);
        }


    }

    /**
     * Posts to the UI thread, so this can be called from any thread. The dialog cannot be
     * cancelled, and OK finishes the activity when salir is true; otherwise, if donde_ir is not
     * null, it opens that screen and then finishes. Nothing is shown once the screen is closing or
     * gone, for example when back was pressed before the reply.
     */
    public void showAlert(final String retorno, final Class donde_ir,
                          final String donde_donde, final boolean salir)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) return;

                AlertDialog.Builder builder = new AlertDialog.Builder(ANoticias.this);
                builder.setTitle("ATENCIÓN");
                builder.setMessage(retorno)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Both calls in this class pass salir as false and Ajustes as the
                                // target, so OK opens Ajustes and finishes this activity.
                                if (salir)   {
                                    finish();
                                }
                                else if (donde_ir != null){
                                    Intent i = new Intent(ANoticias.this, donde_ir);
                                    startActivity(i);
                                    finish();
                                }

                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }



    /**
     * Resets retraso_act_b_web to retraso_ini_b_web and sets navega, pulsadoRuta and bucle_web in
     * Valores. It then opens Principal and finishes this screen.
     */
    private void marcaBotRuta()
    {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;

        Valores.navega = true;

        Valores.pulsadoRuta = true;
        Valores.bucle_web = true;

        startActivity(new Intent(this, Principal.class));
        finish();


    }



    /**
     * Like marcaBotIncidencias below, it clears one Valores flag, opens the target screen and
     * finishes this one.
     */
    private void marcaBotNoticia()
    {
        Valores.clickNoticia = false;

        startActivity(new Intent(this, Noticias.class));
        finish();
    }


    private void marcaBotIncidencias()
    {
        Valores.clickIncidencia = false;
        startActivity(new Intent(this, IncidenciasTipos.class));
        finish();
    }



    /**
     * Back behaves like the Anterior button: same flag reset, return to Ajustes, nothing sent.
     */
    @Override
    public void onBackPressed()
    {
        Valores.de_opciones = false;
        startActivity(new Intent(this, Ajustes.class));
        finish();
    }


    @Override
    protected void onResume() {

        // Marks the app as running, both in Valores and in the preferences file, then records this
        // instance as the current activity so onDestroy can tell whether it is still the one
        // recorded.
        Valores.funcionando = true;
        SharedPreferences sharedPreferences =
                getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putBoolean("app_funcionando", Valores.funcionando);
        ed.commit();

        Valores.activity_funcionando = this;
        Valores.activity_nombre = "ANoticias";

        SharedPreferences prefs =
                getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        // Rereads the stored choice on each resume, so onPulsado compares against the saved value
        // even if the radio group still shows the pick set in onCreate.
        Valores.recibir_noticias = prefs.getBoolean("recibir_noticias", true);

        super.onResume();

    }

    @Override
    protected void onDestroy() {

        // Cleared only if this instance is still the recorded one. When this screen finishes after
        // starting another, the new activity may already have recorded itself in onResume, and its
        // entries are then left alone.
        if (Valores.activity_funcionando == this) {
            Valores.funcionando = false;
            SharedPreferences sharedPreferences =
                    getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putBoolean("app_funcionando", Valores.funcionando);
            ed.commit();

            Valores.activity_funcionando = null;
            Valores.activity_nombre = "";
        }


        if (activityReceiver != null) {
            // Removes the receiver registered in onCreate, so broadcasts no longer reach this
            // activity once it is destroyed.
            unregisterReceiver(activityReceiver);
        }

        super.onDestroy();
    }


}
