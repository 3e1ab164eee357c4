/*
 * Runs the app's splash step. It restores the device identifier and saved settings from the
 * settingsCond.dat preferences into the static Valores fields, starts a Firebase token fetch, and
 * posts a "Permiso:" request carrying identifier, push id and version name to getAndConfCond.php.
 * procesa_resultado then parses the reply, saves what it learned back to preferences, and either
 * opens Principal, rebuilds the receiver list from cache when offline, sends the user to
 * CondicionesActivity, or shows an alert that closes the app. Valores and the preferences file are
 * the state every step reads and writes, so onCreate must load them before inicia_proceso builds
 * its request. Replies arrive on OkHttp threads and are posted to the UI thread before
 * procesa_resultado runs.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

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

public class Presentacion extends Activity {

    // DATOS PARA EL PUSH NOTIFICATION
    private Context context;
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Preference key for the push registration id. procesa_resultado writes app_id_pn_nuevo under
     * it on an OK reply and clears it on TorsaLinCond:NO; setRegistrationId and getRegistrationId
     * also use it.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Preference key that stores the app version code next to the registration id, so
     * getRegistrationId can tell whether the app changed since the id was saved.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    // FIN DATOS PARA EL PUSH NOTIFICATION

    // para locks de doble evento
    private long tiempoPulsado = 0;
    // FIN para locks de doble evento


    AlertDialog dialogoCarga = null;
    /**
     * Device API level, read when the activity object is built and handed to
     * Funciones.turnOnDataConnection.
     */
    int sdkVersion=android.os.Build.VERSION.SDK_INT;

    private boolean permisosComprobados=false;

    /**
     * Loads all persisted state into Valores and starts the asynchronous Firebase token fetch. It
     * then brings the location service in line with the settings and starts the configuration
     * request, either at once or through bucle_inicia_red when there is no data connection. The
     * order matters: the identifier and preferences must be in Valores before inicia_proceso
     * builds its command string from them.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title window feature has to be requested before setContentView; the framework
        // throws if content is already set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentacion);

        SharedPreferences settings = getSharedPreferences("settingsCond.dat", Activity.MODE_PRIVATE);

        // COMPRUEBA EL IMEI Y SE ALMACENA DE MANERA ÚNICA
        String imei_guardado=settings.getString("imei", "");
        // Reconciles the stored identifier with the one in memory. A stored value is used when
        // memory is empty, a value in memory is saved when nothing is stored, and a new one is
        // generated and saved when both are empty. When both are set, nothing changes, even if
        // they differ.
        if(!imei_guardado.equals("") && Valores.imei.equals(""))
            Valores.imei=imei_guardado;
        else
        if(imei_guardado.equals("") && !Valores.imei.equals("")){
            Editor ed1 = settings.edit();
            ed1.putString("imei", Valores.imei);
            ed1.commit();
        }
        else
        if(imei_guardado.equals("") && Valores.imei.equals("")){
            Valores.imei=Valores.generaIMEI(context);
            Editor ed1 = settings.edit();
            ed1.putString("imei", Valores.imei);
            ed1.commit();
        }

        // TOKEN DE FIREBASE PARA PUSH NOTIFICATIONS
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    // The Task delivers this callback later on the main thread, so it can run
                    // after onCreate has already started inicia_proceso. On failure, only the
                    // in-memory flag is cleared and nothing is saved.
                    @Override
                    public void onComplete(@androidx.annotation.NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.e("=Presentacion==", "ERROR: Fetching FCM registration token failed", task.getException());
                            Valores.firebaseTokenRegistrado=false;
                            return;
                        }

                        Valores.nuevoFirebaseToken = task.getResult();
                        Log.e("=Presentacion==", "NUEVO TOKEN FIREBASE GENERADO");
                        SharedPreferences settingsCond = getSharedPreferences("settingsCond.dat", Activity.MODE_PRIVATE);
                        Editor ed = settingsCond.edit();

                        // The saved flag and token are read first, but they are kept only when the
                        // fresh token turns out to be empty.
                        Valores.firebaseTokenRegistrado = settingsCond.getBoolean("firebaseTokenRegistrado", false);
                        Valores.firebaseToken = settingsCond.getString("firebaseToken", "");
                        // A non-empty fresh token is treated as unregistered. It replaces the
                        // stored token, is saved with the flag set to false, and is sent to the
                        // server by TareaRegistroFCM. The flag becomes true only later, when
                        // procesa_resultado accepts an OK reply.
                        if (!Valores.nuevoFirebaseToken.equals("")) {
                            Log.e("=Presentacion==", "140 - Registrando:" + Valores.nuevoFirebaseToken +" != "+Valores.firebaseToken);
                            Valores.firebaseTokenRegistrado = false;
                            Valores.firebaseToken = Valores.nuevoFirebaseToken;

                            ed.putBoolean("firebaseTokenRegistrado", Valores.firebaseTokenRegistrado);
                            ed.putString("firebaseToken", Valores.firebaseToken);
                            ed.putString("nuevoFirebaseToken", Valores.nuevoFirebaseToken);
                            ed.commit();
                            new TareaRegistroFCM().execute(Valores.imei);
                        } else {
                            // With an empty fresh token the server is not contacted; the flag
                            // simply follows whether a stored token exists.
                            if (Valores.firebaseToken.equals("")) {
                                ed.putBoolean("firebaseTokenRegistrado", false);
                                ed.commit();
                                Valores.firebaseTokenRegistrado = false;
                            } else {
                                ed.putBoolean("firebaseTokenRegistrado", true);
                                ed.commit();
                                Valores.firebaseTokenRegistrado = true;
                            }
                        }
                    }
                });
        // FIN TOKEN DE FIREBASE PARA PUSH NOTIFICATIONS

        Valores._context=context=getApplicationContext();

        // When Funciones reports no data connection, it asks Funciones to switch mobile data on,
        // passing the API level.
        if(!Funciones.hayDatos(getApplicationContext()))
            Funciones.turnOnDataConnection(true,context,sdkVersion);


        // RECUPERAMOS VARIABLES DE CONFIG
        SharedPreferences pref = getSharedPreferences("settingsCond.dat", Activity.MODE_PRIVATE);
        // One editor serves every write in the rest of onCreate; each block commits its own
        // changes.
        Editor ed = pref.edit();

        // Restores the saved configuration. On a first run the defaults apply: not logged in,
        // in-car mode, empty vehicle and receiver strings, and localizador_seg at -1 so the
        // migration step below can tell it was never written.
        Valores.logueado = pref.getBoolean("logueado", false);
        if(Valores.imei.equals(""))
            Valores.imei=pref.getString("imei", "");
        Valores.botActivados = pref.getInt("botActivados", 110000);
        Valores.localizador = pref.getInt("localizador_seg", -1);
        Valores.localizador_ruta = pref.getBoolean("localizador_ruta", false);
        Valores.en_coche = pref.getBoolean("en_coche", true);
        Valores.vehiculo_id = pref.getString("vehiculo_id", "");
        Valores.navegador = pref.getInt("navegador", 0);
        Valores.most_err_gm= pref.getBoolean("most_err_gm", false);
        Valores.paginaSos = pref.getString("paginaSos", "");
        Valores.receptores_seg = pref.getString("receptores_seg", "");
        /*
        * 0->No es oficial
        * 1->Es oficial
        * */
        Valores.es_oficial=0;
        // getInt throws ClassCastException when the key holds a boolean; the catch maps true to 1
        // and false to 0.
        try{
            Valores.es_oficial = pref.getInt("es_oficial", 0);
        }catch (ClassCastException ex){
            // versiones anteriores lo guardaban como boolean
            boolean es_of=pref.getBoolean("es_oficial",false);
            if(es_of){
                Valores.es_oficial=1;
            }else{
                Valores.es_oficial=0;
            }
            // The boolean entry is removed and committed first; the int is then written under the
            // same key in a second commit.
            ed.remove("es_oficial").commit();
            ed.putInt("es_oficial",Valores.es_oficial).commit();
        }


        Valores.permiso_accesos = pref.getBoolean("permiso_accesos", false);
        Valores.permiso_rrmm = pref.getBoolean("permiso_rrmm", false);
        Valores.permiso_agenda = pref.getBoolean("permiso_agenda", false);

        // A value of -1 means localizador_seg was never saved. It is seeded from the older
        // localizador key (default 0) and saved, so later runs skip this step.
        if(Valores.localizador==-1){
            Valores.localizador=pref.getInt("localizador", 0);
            ed.putInt("localizador_seg", Valores.localizador);
            ed.commit();
        }
        // FIN RECUPERAMOS VARIABLES DE CONFIG

        if(!Valores.logueado){
            // RECUPERAR CONFIGURACIÓN SI NO LOGUEADO
            boolean termina = false;
            // Not logged in: the configuration is restored through Funciones.recuperaConfiguracion
            // while a CustomAlert is shown.
            int resul_recup = -1;


            CustomAlert msgAlert = new CustomAlert(this,"Recuperando datos de acceso");
            msgAlert.show();

            resul_recup = Funciones.recuperaConfiguracion(context);

            // resul_recup is set once, before the loop. If it is non-zero, the loop ends after the
            // first 100 ms sleep. If it is 0, the loop ends once Valores.TIEMPO_ESPERA
            // milliseconds have passed since startTime, and then the alert is dismissed.
            final long startTime = System.currentTimeMillis();
            while (!termina) {
                try { Thread.sleep(100);} catch (java.lang.InterruptedException e) {}
                if (resul_recup != 0 || Valores.TIEMPO_ESPERA + startTime <= System.currentTimeMillis() ) {
                    termina = true;
                    msgAlert.dismiss();
                }
            }
            // FIN RECUPERAR CONFIGURACIÓN SI NO LOGUEADO
        }

        // For an official profile, localizador is forced to 1 and saved under the localizador key.
        // localizador_seg is left as it was.
        if(Valores.es_oficial==1){
            Valores.localizador=1;
            ed.putInt("localizador", Valores.localizador);
            ed.commit();
        }




        // The version name comes from the package manager; if the app's own package cannot be
        // found, the literal fallback is used.
        try {
            Valores.Vers = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Valores.Vers = "2.5.0";
        }
        // Version gets a trailing underscore unless the name is blank. For example, "3.1" becomes
        // "3.1_" and "" stays "". A name made only of spaces is also kept as it is, because trim
        // is used only in the test.
        String versionName = Valores.Vers;
        if (versionName.trim().equals(""))
            Valores.Version = versionName;
        else
            Valores.Version = versionName + "_";

        // VACIAR LISTAS DE RECEPTORES Y GRUPOS AL INICIAR APP
        if (Valores.datosreceptores.size() > 0)
            Valores.datosreceptores.clear();
        // Both lists live in Valores static fields, so they are emptied here before
        // procesa_resultado refills them from the reply or from the cached receptores_seg.
        // Otherwise a second launch in the same process would append every receiver again.
        if (Valores.grupos.size() > 0)
            Valores.grupos.clear();

        // In-car mode uses the larger values (interval 3000, distances 75) for GPS updates and
        // location filtering. Otherwise the smaller distances (10) and the interval 5000 are used.
        if (Valores.en_coche) {
            Valores.tiempo_gps = 3000;
            Valores.distancia_gps = 75;

            Valores.distancia_loc = 75;
            Valores.min_distancia = 75;
        } else {
            Valores.tiempo_gps = 5000;
            Valores.distancia_gps = 10;

            Valores.distancia_loc = 10;
            Valores.min_distancia = 10;
        }

        // Applies the official-profile override again after the mode settings, so localizador is 1
        // for official users whatever was read above.
        if (Valores.es_oficial==1) {
            Valores.localizador=1;
            ed.putInt("localizador", Valores.localizador);
            ed.commit();
        }

        // For a saved session, the location service is aligned with the settings before the server
        // is asked again. It is stopped when neither the locator (value 1) nor route tracking is
        // on, and started otherwise.
        if (Valores.logueado) {
            if(Valores.localizador != 1 && !Valores.localizador_ruta){
                // SI ESTÁ CORRIENDO EL SERVICIO GPS PARAMOS PORQUE SIGNIFICA QUE HABIA SIDO ACTIVADO
                if (Funciones.servicioGpsFuncionando((ActivityManager)getSystemService(ACTIVITY_SERVICE)))
                    stopService(new Intent(getBaseContext(), LocationTrackingService.class));

                // Official vehicles also report the stopped state by posting
                // "Detenida:<vehiculo_id>:1", for example "Detenida:V12:1" for vehicle V12. The
                // call does not wait: a failure is only logged, and the response is closed unread.
                if(Funciones.hayDatos(getBaseContext()) && Valores.es_oficial==1){
                    // CON EL LOCALIZADOR DESACTIVADO PONEMOS EL ESTADO EN DETENIDA PARA LAS ESTADÍSTICAS
                    String paramsCond = "Detenida:" + Valores.vehiculo_id+":1";
                    Log.e("Presentacion", "Presentacion NUEVA FORMA");
                    // Each request builds its own client, here with a 40 s connect timeout and 20
                    // s read and write timeouts.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(40, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(20, TimeUnit.SECONDS)
                            .build();

                    // Form fields: conductores carries the command string, and ident carries the
                    // value from Valores.generaIdent.
                    RequestBody formBody = new FormBody.Builder()
                            .add("conductores", paramsCond)
                            .add("ident", Valores.generaIdent())
                            .build();
                    Request request = new Request.Builder()
                            .url("https://api.example/admin/getAndRutaCond.php")
                            .post(formBody)
                            .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                            .build();

                    // enqueue returns at once, and the callback runs on an OkHttp worker thread;
                    // closing the response releases its connection.
                    client.newCall(request).enqueue( new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("Presentacion", "Presentacion 597 onFailure: "+e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response){
                            Log.e("Presentacion", "Presentacion 361 onResponse");
                            response.close();
                        }
                    });
                }
            }
            else{
                // From API 26 a background start of this service goes through
                // startForegroundService, and the service must then call startForeground within
                // the system's time limit.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getBaseContext(), LocationTrackingService.class));
                } else {   // Pre-O behavior.
                    startService(new Intent(getBaseContext(), LocationTrackingService.class));
                }
            }
        }

        // Last guard before the requests: a blank identifier is replaced by a generated one, which
        // is saved trimmed.
        if (Valores.imei.trim().equals("")) {
            Valores.imei= Valores.generaIMEI(context);

            ed.putString("imei", Valores.imei.trim());
            ed.commit();
        }
        // The access button gets the bundled Roboto Light font and is hidden; the flow below moves
        // on without it.
        final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Button acceder = (Button) findViewById(R.id.acceder);
        acceder.setTypeface(font);
        acceder.setVisibility(View.GONE);

        // With data, the configuration request starts at once; without it, bucle_inicia_red polls
        // once a second for a connection first.
        if (Funciones.hayDatos(getApplicationContext())) {
            inicia_proceso();
        } else {
            bucle_inicia_red();
        }
    }

    /**
     * Waits for a push id. It re-runs itself every second through a Handler, incrementing
     * Valores.contador_id_pn, until app_id_pn_nuevo holds something other than "" or "-1" (the
     * value getRegistrationId returns after a version change) or the counter passes
     * max_contador_id_pn. It then ends the same way onCreate does. The counter is not reset here,
     * so a later call resumes from its current value.
     */
    private void bucle_espera_id_pn() {
        if(Valores.contador_id_pn <= Valores.max_contador_id_pn){
            if(!Valores.app_id_pn_nuevo.equals("") && !Valores.app_id_pn_nuevo.equals("-1")){
                if (Funciones.hayDatos(getApplicationContext())) {
                    inicia_proceso();
                } else {
                    bucle_inicia_red();
                }
            }
            else{
                // new Handler() binds to the calling thread's Looper, so the retry runs on the
                // thread that called this method.
                Handler handler3 = new Handler();
                handler3.postDelayed(new Runnable() {
                    public void run() {
                        Valores.contador_id_pn++;
                        bucle_espera_id_pn();
                    }
                }, 1000);
            }
        }
        else{
            if (Funciones.hayDatos(getApplicationContext())) {
                inicia_proceso();
            } else {
                bucle_inicia_red();
            }
        }
    }
    /**
     * Each pass shows a short toast, waits one second on a Handler of the calling thread, and
     * checks again; once connected, it cancels the toast and calls inicia_proceso. Because the
     * counter is compared with <=, a counter starting at 0 allows contador_red_max + 1 passes.
     */
    private void bucle_inicia_red() { // reintenta cada segundo mientras no haya datos, hasta contador_red_max veces
        if (Valores.contador_red <= Valores.contador_red_max && !Funciones.hayDatos(getApplicationContext())) {
            Valores.contador_red++;
            Valores.deIniciando = Toast.makeText(Presentacion.this, "No hay datos, intentando iniciarlos.",
                    Toast.LENGTH_SHORT);
            Valores.deIniciando.show();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!Funciones.hayDatos(getApplicationContext())) {
                        Valores.deIniciando.cancel();
                        bucle_inicia_red();
                    } else {
                        Valores.deIniciando.cancel();
                        inicia_proceso();
                    }
                }
            }, 1000);
        } else {
            // Reached when the passes are used up, or when a connection already exists on entry.
            // It proceeds only when Valores.hay_datos is false; inicia_proceso then picks the
            // online or offline path on its own.
            if (!Valores.hay_datos) {
                Valores.deIniciando.cancel();
                inicia_proceso();
            }
        }
    }
    /**
     * Sends the configuration request from a new thread when data is available, and routes every
     * outcome to procesa_resultado or showAlert. Every failure route ends the same way: a
     * logged-in user continues offline with "NO DATOS", and anyone else gets an alert whose OK
     * closes the app.
     */
    private void inicia_proceso() {
        if (Funciones.hayDatos(getApplicationContext())) {
            dialogoCarga = Funciones.setProgressDialog(Presentacion.this, "Procesando...");
            Thread runCargando = new Thread(new Runnable() {
                public void run() {
                    // Looper.prepare gives this worker thread its own message queue. Looper.loop
                    // is never called, so the thread ends once the call has been enqueued.
                    Looper.prepare();

                    // SI EL TOKEN DE FIREBASE NO ESTÁ REGISTRADO SE USA COMO ID PN
                    if(!Valores.firebaseTokenRegistrado){
                        if(!Valores.firebaseToken.equals("")){
                            Valores.app_id_pn_nuevo=Valores.app_id_pn=Valores.firebaseToken;
                        }
                    }

                    // Command string in the form Permiso:<imei>;;<push id>;;<version name>. For
                    // example, identifier 123, id abc and version 3.1 give
                    // "Permiso:123;;abc;;3.1".
                    String paramsCond = Valores.imei + ";;" + Valores.app_id_pn_nuevo + ";;" + Valores.Vers;

                    paramsCond = "Permiso:" + paramsCond;

                    String url = "https://api.example/admin/getAndConfCond.php";
                    Log.e("Presentacion", "Presentacion NUEVA FORMA");
                    // The write timeout here is 40 s, twice the one used for the stop report in
                    // onCreate.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(40, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(40, TimeUnit.SECONDS)
                            .build();

                    RequestBody formBody = new FormBody.Builder()
                            .add("conductores", paramsCond)
                            .add("ident", Valores.generaIdent())
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                            .build();
                    // The worker thread only builds and enqueues the call. The outcome arrives in
                    // this callback on an OkHttp thread.
                    client.newCall(request).enqueue( new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("Presentacion", "Presentacion 608 onFailure: "+e.getMessage());
                            // The main-thread check only chooses between handling the outcome
                            // directly and posting it through runOnUiThread; both branches do the
                            // same work.
                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                dialogoCarga.cancel();

                                if (Valores.logueado)
                                    procesa_resultado("NO DATOS");
                                else
                                    showAlert("No hay respuesta válida del servidor.\nNo es posible iniciar la aplicación.\nVuelva a intentarlo con más cobertura de datos.", null, true);
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialogoCarga.cancel();

                                        if (Valores.logueado)
                                            procesa_resultado("NO DATOS");
                                        else
                                            showAlert("No hay respuesta válida del servidor.\nNo es posible iniciar la aplicación.\nVuelva a intentarlo con más cobertura de datos.", null, true);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response){
                            Log.e("Presentacion", "Presentacion 634 onResponse");
                            // mainThread records which thread delivered the response, so each
                            // later branch knows whether it must post to the UI thread.
                            boolean mainThread=false;
                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                Log.d("Presentacion", "Presentacion Main Thread en onResponse");
                                dialogoCarga.cancel();
                                mainThread=true;
                            } else {
                                Log.d("Presentacion", "Presentacion Not Main Thread en onResponse");
                                dialogoCarga.cancel();
                                mainThread=false;
                            }
                            try {
                                // Only a 200 that is not a redirect is parsed; any other status
                                // goes to the close-and-fail branch below.
                                if (response.isSuccessful() && response.code()==200 && !response.isRedirect()) {
                                    String responseString;
                                    // string() reads the whole body and closes it. A missing body
                                    // becomes "ERROR null", so it takes the error route just
                                    // below.
                                    if(response.body()!=null){
                                        responseString=response.body().string();
                                    } else {
                                        responseString="ERROR null";
                                    }

                                    Log.e("Presentacion", "Presentacion 646 response:"+responseString);
                                    // A body that starts with ERROR after trimming is handled
                                    // exactly like a network failure.
                                    if(responseString.trim().startsWith("ERROR")){
                                        if(!mainThread){
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (Valores.logueado)
                                                        procesa_resultado("NO DATOS");
                                                    else
                                                        showAlert("No hay respuesta válida del servidor.\nNo es posible iniciar la aplicación.\nVuelva a intentarlo con más cobertura de datos.", null, true);
                                                }
                                            });

                                        }else{
                                            if (Valores.logueado)
                                                procesa_resultado("NO DATOS");
                                            else
                                                showAlert("No hay respuesta válida del servidor.\nNo es posible iniciar la aplicación.\nVuelva a intentarlo con más cobertura de datos.", null, true);
                                        }
                                    }
                                    else{
                                        // The body is copied into a final local so the posted
                                        // Runnable can capture it; procesa_resultado parses the
                                        // trimmed text.
                                        if(!mainThread){
                                            final String resultado = responseString;
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    procesa_resultado(resultado.trim());
                                                }
                                            });
                                        }
                                        else{
                                            procesa_resultado(responseString.trim());
                                        }
                                    }
                                }
                                else{
                                    // The body is not read on this branch, so the response is
                                    // closed explicitly to free its connection.
                                    response.close();
                                    if(!mainThread){
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (Valores.logueado)
                                                    procesa_resultado("NO DATOS");
                                                else
                                                    showAlert("No hay respuesta válida del servidor.\nNo es posible iniciar la aplicación.\nVuelva a intentarlo con más cobertura de datos.", null, true);
                                            }
                                        });
                                    }
                                    else{
                                        if (Valores.logueado)
                                            procesa_resultado("NO DATOS");
                                        else
                                            showAlert("No hay respuesta válida del servidor.\nNo es posible iniciar la aplicación.\nVuelva a intentarlo con más cobertura de datos.", null, true);
                                    }
                                }
                            } catch (IOException e) {
                                // Reading the body can throw IOException part-way through; that
                                // case is handled like any other failed response.
                                Log.e("Presentacion", "Presentacion NUEVA FORMA 697 IOException e:"+e);
                                if(!mainThread){
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (Valores.logueado)
                                                procesa_resultado("NO DATOS");
                                            else
                                                showAlert("No hay respuesta válida del servidor.\nNo es posible iniciar la aplicación.\nVuelva a intentarlo con más cobertura de datos.", null, true);
                                        }
                                    });
                                }
                                else{
                                    if (Valores.logueado)
                                        procesa_resultado("NO DATOS");
                                    else
                                        showAlert("No hay respuesta válida del servidor.\nNo es posible iniciar la aplicación.\nVuelva a intentarlo con más cobertura de datos.", null, true);
                                }
                            }
                        }
                    });
                }
            });
            runCargando.start();
        } else {
            // No connection at all: a logged-in user continues offline, and anyone else sees an
            // alert about missing data whose OK closes the app.
            if (Valores.logueado)
                procesa_resultado("NO DATOS");
            else
                showAlert("No es posible conectar con el servidor, no hay conexión de datos.Vuelva a intentarlo.", null, true);
        }

    }

    /**
     * Parses the reply from getAndConfCond.php. The OK form, as read below, is
     * "<vehiculo_id>_TorsaLinCond:OK;;<botActivados>;;<p0>|<p1>|<p2>|<receptores>|<es_oficial>|<accesos>|<rrmm>|<agenda>".
     * For example: "V12_TorsaLinCond:OK;;110000;;a|b|c|7,Norte_1_Base A|1|1|0|0". Everything
     * after the OK marker is optional. No field may contain ";;", and only the receiver records
     * may contain "|" via their own separators. "NO DATOS" falls back to the cached receivers
     * offline, "TorsaLinCond:NO" logs the user out, and anything else ends in an exit alert.
     */
    private void procesa_resultado(String resultado) {
        Log.e("Presentacion", " 691 resultado: "+resultado);
        SharedPreferences pref = getSharedPreferences("settingsCond.dat", Activity.MODE_PRIVATE);
        Editor ed = pref.edit();

        String[] partes = null;

        // Success is detected by substring, so the marker can appear anywhere in the reply. The
        // order of the checks sets precedence: a reply containing both TorsaLinCond:OK and NO
        // DATOS counts as success.
        if (resultado.contains("TorsaLinCond:OK")) {
            if (resultado.contains("_TorsaLinCond:OK")) {
                // Splitting the whole reply on the marker leaves the vehicle id in partes[0].
                // "V12_TorsaLinCond:OK;;..." gives ["V12", ":OK;;..."]. An empty prefix keeps the
                // current vehiculo_id.
                partes = resultado.split("_TorsaLinCond");
                // If the marker occurs more than once, the split yields more than two pieces and
                // the vehicle id is left unchanged.
                if (partes.length == 2) {
                    // Valores.vehiculo_id si hay uno definido en el servidor
                    if (!partes[0].trim().equals(""))
                        Valores.vehiculo_id = partes[0].trim();
                }

                // When the server accepts the request and a token exists, the token is treated as
                // registered; inicia_proceso sent it as the push id while the flag was false. This
                // happens only when the marker has the underscore prefix.
                if(!Valores.firebaseTokenRegistrado && !Valores.firebaseToken.equals("")){
                    Valores.firebaseTokenRegistrado = true;
                }
            }

            // A second split on ";;" runs over the whole reply: partes[0] holds vehicle id and
            // marker, partes[1] the botActivados value, and partes[2] the "|" list. With
            // "V12_TorsaLinCond:OK;;110000;;a|b|c", partes[1] is "110000".
            if(resultado.contains(";;")){
                partes = resultado.split(";;");
                if(partes.length>=2){
                    if(!partes[1].trim().equals("")){
                        try{
                            // A non-numeric botActivados, or any NumberFormatException further
                            // down that is not caught closer, jumps to the catch at the end of
                            // this block. Values already assigned before the throw are kept.
                            Valores.botActivados = Integer.parseInt(partes[1].trim());

                            if(partes.length>=3){
                                if(!partes[2].trim().equals("")){
                                    String[] portsos=null;
                                    // split takes a regex, so the pipe has to be escaped. Trailing
                                    // empty fields are dropped: "a|b|c||" gives three elements.
                                    portsos = partes[2].trim().split("\\|");

                                    // paginaSos is rebuilt only when the first three fields are
                                    // present; with fewer fields the previous value stays.
                                    if(portsos.length>=3){
                                        Valores.paginaSos=portsos[0]+"|"+portsos[1]+"|"+portsos[2];
                                    }

                                    // Field 3 holds the receivers. It is saved as receptores_seg
                                    // before parsing, so the NO DATOS path can rebuild the list
                                    // offline. Records are separated by "#%#", so the field itself
                                    // cannot contain "|". Each record is "<id>,<text>", where the
                                    // text is "<group>_<priority>_<name>" or "<group>_<name>".
                                    if(portsos.length>3){
                                        if(!portsos[3].trim().equals("")){
                                            Valores.receptores_seg=portsos[3].trim();
                                            ed.putString("receptores_seg", Valores.receptores_seg);
                                            ed.commit();
                                            String[] pruebarec=null;
                                            pruebarec=Valores.receptores_seg.trim().split("#%#");
                                            int tam=pruebarec.length;
                                            if(tam>0){
                                                String grupo_anterior="";
                                                for(int iRec=0;iRec<tam;iRec++){
                                                    // Splitting on commas and rejoining every piece
                                                    // after the first keeps commas inside the text. For
                                                    // example, "7,Base A, Norte" gives id 7 and text
                                                    // "Base A, Norte".
                                                    String[] linea=pruebarec[iRec].split(",");
                                                    String texto_receptor="";
                                                    int id_receptor=0;
                                                    String nombre_grupo="";
                                                    String prioridad="";
                                                    try{
                                                        // If the trimmed id is not numeric, the catch parses
                                                        // the raw field again. A second failure propagates
                                                        // to the NumberFormatException handler around
                                                        // botActivados.
                                                        id_receptor = Integer.parseInt(linea[0].trim());
                                                    }catch(NumberFormatException ex){
                                                        id_receptor = Integer.valueOf(linea[0]);
                                                    }
                                                    for(int x=0;x<linea.length-1;x++){
                                                        if(x>0){
                                                            texto_receptor+=",";
                                                        }
                                                        texto_receptor+=linea[(x+1)];
                                                    }

                                                    // Text with an underscore is split into group and
                                                    // name, with a priority between them when there are
                                                    // three or more pieces. Only the first three pieces
                                                    // are read, so "Norte_1_Base_A" gives group Norte,
                                                    // priority 1, name Base. Without an underscore the
                                                    // name is linea[1] alone: "7,Base A,Sur" gives "Base
                                                    // A".
                                                    if(texto_receptor.trim().contains("_")){
                                                        String[] partes_texto = texto_receptor.split("_");
                                                        nombre_grupo = partes_texto[0].trim();
                                                        if(partes_texto.length>2){
                                                            prioridad= partes_texto[1].trim();
                                                            texto_receptor=partes_texto[2].trim();
                                                        }else{
                                                            texto_receptor=partes_texto[1].trim();
                                                        }
                                                    }else{
                                                        texto_receptor=linea[1].trim();
                                                    }
                                                    // A record is kept only with a positive id and a
                                                    // non-empty name, and an empty group becomes "Sin
                                                    // agrupar". A group entry is added whenever the
                                                    // group differs from the previous kept record's
                                                    // group, so groups A, A, B, A add A, B, A.
                                                    if(id_receptor>0 && !texto_receptor.equals("")){
                                                        if(nombre_grupo.trim().equals("")){
                                                            nombre_grupo="Sin agrupar";
                                                        }
                                                        Valores.datosreceptores.add(new DatosReceptores(nombre_grupo,id_receptor,texto_receptor,prioridad,false));
                                                        if(!grupo_anterior.trim().equals(nombre_grupo.trim())){
                                                            grupo_anterior=nombre_grupo.trim();
                                                            Valores.grupos.add(new DatosGrupos(nombre_grupo,false));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Field 4 sets es_oficial, and a non-number gives 0. A missing
                                    // or blank field keeps the value loaded in onCreate.
                                    if(portsos.length>4){
                                        if(!portsos[4].trim().equals("")){
                                            Valores.es_oficial=0;
                                            try{
                                                Valores.es_oficial=Integer.parseInt(portsos[4].trim());
                                            }catch(NumberFormatException ex){
                                                Valores.es_oficial=0;
                                            }
                                        }
                                    }

                                    // Fields 5, 6 and 7 map to accesos, rrmm and agenda. Each
                                    // permission is reset to false and becomes true only when its
                                    // field parses to exactly 1, so a missing, blank, non-numeric
                                    // or different value denies it. These resets happen only when
                                    // a "|" list is present; without one, the values loaded in
                                    // onCreate stay.
                                    Valores.permiso_accesos=false;
                                    if(portsos.length>5){
                                        if(!portsos[5].trim().equals("")){
                                            Valores.permiso_accesos=false;
                                            try{
                                                if(Integer.parseInt(portsos[5].trim())==1)
                                                    Valores.permiso_accesos=true;
                                            }catch(NumberFormatException ex){
                                                Valores.permiso_accesos=false;
                                            }
                                        }
                                    }

                                    Valores.permiso_rrmm=false;
                                    if(portsos.length>6){
                                        if(!portsos[6].trim().equals("")){
                                            Valores.permiso_rrmm=false;
                                            try{
                                                if(Integer.parseInt(portsos[6].trim())==1)
                                                    Valores.permiso_rrmm=true;
                                            }catch(NumberFormatException ex){
                                                Valores.permiso_rrmm=false;
                                            }
                                        }
                                    }
                                    Valores.permiso_agenda=false;
                                    if(portsos.length>7){
                                        if(!portsos[7].trim().equals("")){
                                            Valores.permiso_agenda=false;
                                            try{
                                                if(Integer.parseInt(portsos[7].trim())==1)
                                                    Valores.permiso_agenda=true;
                                            }catch(NumberFormatException ex){
                                                Valores.permiso_agenda=false;
                                            }
                                        }
                                    }
                                }
                            }
                        }catch(NumberFormatException ex){
                            // Fallback when a number in the reply cannot be parsed: botActivados
                            // gets this fixed value and all three permissions are denied. The
                            // session is still marked as logged in below.
                            Valores.botActivados = 1100000;
                            Valores.permiso_accesos=false;
                            Valores.permiso_rrmm=false;
                            Valores.permiso_agenda=false;
                        }
                    }
                }
            }

            // Any OK reply logs the user in and saves the resulting state, even when only the
            // marker was present and nothing was parsed.
            Valores.logueado = true;
            ed.putBoolean("logueado", Valores.logueado);
            ed.putInt("botActivados", Valores.botActivados);
            ed.putString("paginaSos", Valores.paginaSos);
            ed.putString("vehiculo_id", Valores.vehiculo_id);
            ed.putString(PROPERTY_REG_ID, Valores.app_id_pn_nuevo);
            ed.putInt("es_oficial",Valores.es_oficial);
            ed.putBoolean("permiso_accesos", Valores.permiso_accesos);
            ed.putBoolean("permiso_rrmm", Valores.permiso_rrmm);
            ed.putBoolean("permiso_agenda", Valores.permiso_agenda);
            ed.putBoolean("firebaseTokenRegistrado", Valores.firebaseTokenRegistrado);
            ed.putString("firebaseToken", Valores.firebaseToken);
            ed.putString("nuevoFirebaseToken", Valores.nuevoFirebaseToken);
            ed.commit();

            // GUARDAMOS CONFIGURACIÓN EN LA RAIZ
            Funciones.guardaConfiguracion(context);
            // GUARDAMOS CONFIGURACIÓN EN LA RAIZ

            if(Valores.es_oficial==1){
                // Official users get the locator set to 1. Everyone else gets back the choice
                // stored in localizador_seg (0 if never saved), copied into localizador.
                Valores.localizador=1;
                ed.putInt("localizador", Valores.localizador);
                ed.commit();
            }else{
                Valores.localizador=pref.getInt("localizador_seg", 0);
                ed.putInt("localizador", Valores.localizador);
                ed.commit();
            }

            boolean gpsCorriendo = Funciones.servicioGpsFuncionando((ActivityManager)this.getSystemService(ACTIVITY_SERVICE));
            // The service is started only when tracking is wanted and no instance is running. A
            // running instance is stopped in either case, whatever the settings.
            if((Valores.localizador!=1 && !Valores.localizador_ruta) || gpsCorriendo){
                if(gpsCorriendo){
                    // 0 is PackageManager.PERMISSION_GRANTED. Listeners are removed only when one
                    // of the location permissions is granted, and only for the manager and
                    // listener pairs that Valores holds.
                    if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0 ||
                            ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                        if (Valores.locMan != null && Valores.locationListener0 != null)
                            Valores.locMan.removeUpdates(Valores.locationListener0);
                        if (Valores.locMan1 != null && Valores.locationListener1 != null)
                            Valores.locMan1.removeUpdates(Valores.locationListener1);
                    }
                    stopService(new Intent(getBaseContext(), LocationTrackingService.class));
                }
            }
            else{
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getBaseContext(), LocationTrackingService.class));
                } else {
                    startService(new Intent(getBaseContext(), LocationTrackingService.class));
                }
            }
            // Principal replaces this activity; finish keeps the splash screen out of the back
            // stack.
            Intent intent = new Intent(this, Principal.class);
            startActivity(intent);
            finish();
        } else {
            // Offline route: the receiver list is rebuilt from the cached receptores_seg with the
            // same rules as above, except that a non-numeric id becomes 0 and its record is
            // skipped. Principal then opens with the stored settings.
            if (resultado.contains("NO DATOS")) {

                if(!Valores.receptores_seg.trim().equals("")){
                    String[] pruebarec=null;
                    pruebarec=Valores.receptores_seg.trim().split("#%#");
                    int tam=pruebarec.length;
                    if(tam>0){
                        String grupo_anterior="";
                        for(int iRec=0;iRec<tam;iRec++){
                            String[] linea=pruebarec[iRec].split(",");
                            String texto_receptor="";
                            int id_receptor=0;
                            String nombre_grupo="";
                            String prioridad="";
                            try{
                                id_receptor = Integer.parseInt(linea[0].trim());
                            }catch(NumberFormatException ex){
                                id_receptor = 0;
                            }
                            for(int x=0;x<linea.length-1;x++){
                                if(x>0){
                                    texto_receptor+=",";
                                }
                                texto_receptor+=linea[(x+1)];
                            }

                            if(texto_receptor.trim().contains("_")){
                                String[] partes_texto = texto_receptor.split("_");
                                nombre_grupo = partes_texto[0].trim();
                                if(partes_texto.length>2){
                                    prioridad= partes_texto[1].trim();
                                    texto_receptor=partes_texto[2].trim();
                                }else{
                                    texto_receptor=partes_texto[1].trim();
                                }
                            }else{
                                texto_receptor=linea[1].trim();
                            }
                            if(id_receptor>0 && !texto_receptor.equals("")){
                                if(nombre_grupo.trim().equals("")){
                                    nombre_grupo="Sin agrupar";
                                }
                                Valores.datosreceptores.add(new DatosReceptores(nombre_grupo,id_receptor,texto_receptor,prioridad,false));
                                if(!grupo_anterior.trim().equals(nombre_grupo.trim())){
                                    grupo_anterior=nombre_grupo.trim();
                                    Valores.grupos.add(new DatosGrupos(nombre_grupo,false));
                                }
                            }
                        }
                    }
                }

                Intent intent = new Intent(this, Principal.class);
                startActivity(intent);
                finish();
            } else {
                // The server rejected the identifier. The session flag and saved push id are
                // cleared, the root configuration is deleted, and the alert's OK leads to
                // CondicionesActivity.
                if (resultado.contains("TorsaLinCond:NO")) {
                    Valores.logueado = false;
                    ed.putBoolean("logueado", Valores.logueado);
                    ed.putString(PROPERTY_REG_ID, "");
                    ed.commit();

                    // ELIMINAMOS CONFIGURACIÓN EN LA RAIZ
                    Funciones.eliminaConfiguracion(context);
                    // ELIMINAMOS CONFIGURACIÓN EN LA RAIZ

                    Valores.de_opciones = false;

                    showAlert("Usuario no logueado.\nPulse OK para acceder", CondicionesActivity.class, false);

                    // Valores.layout is hidden and emptied right away, before the user answers the
                    // alert.
                    deshabilitaInicio();

                } else {
                    // Any other reply, including an empty one, ends in an alert whose OK stops the
                    // location services and closes the activity.
                    showAlert("No hay respuesta del servidor.Vuelva a intentarlo.", null, true);
                }
            }
        }
    }

    /**
     * Safe to call from any thread, because the work is posted to the UI thread. The dialog can
     * only be closed with OK. With salir true, OK stops whichever location services are running
     * and finishes the activity. Otherwise it opens donde_ir when one is given, and with neither
     * the dialog simply closes.
     */
    public void showAlert(final String retorno, final Class donde_ir, final boolean salir) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        Presentacion.this);
                builder.setTitle("ATENCIÓN");
                builder.setMessage(retorno)
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (salir) {
                                            boolean servicioGpsFuncionando = Funciones.servicioGpsFuncionando((ActivityManager) getSystemService(ACTIVITY_SERVICE));
                                            boolean servicio_pgps_funcionando = Funciones.servicioPGpsFuncionando((ActivityManager) getSystemService(ACTIVITY_SERVICE));

                                            if (servicioGpsFuncionando)
                                                stopService(new Intent(getBaseContext(), LocationTrackingService.class));
                                            if (servicio_pgps_funcionando)
                                                stopService(new Intent(getBaseContext(), PlayServicesLocationService.class));
                                            finish();
                                        } else {
                                            if (donde_ir != null) {
                                                Intent intent = new Intent(
                                                        Presentacion.this, donde_ir);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();

                // TITULO DEL ALERTDIALOG EN AZUL
                TextView textView = (TextView) alert.findViewById(alert.getContext().getResources().getIdentifier("android:id/alertTitle", null, null));
                // The title view is looked up by its framework id name and styled after show(),
                // once the dialog views exist. The divider may be absent, so it is null-checked.
                textView.setTextColor(0xFF0A71B3);
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                View titleDivider = alert.findViewById(alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                if (titleDivider != null)
                    titleDivider.setBackgroundColor(0xFF0A71B3);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // System.exit after finish ends the whole process, so all static state in Valores is
        // dropped; the next launch reloads it from preferences in onCreate.
        finish();
        System.exit(0);
    }

    public void onPulsado(View v) {
        // Debounce: a press counts only when more than 800 ms have passed since the last accepted
        // one, and only the access button leads anywhere.
        if (SystemClock.elapsedRealtime() - tiempoPulsado > 800) {
            tiempoPulsado = SystemClock.elapsedRealtime();
            if (v.getId() == R.id.acceder) {
                Intent intent = new Intent(Presentacion.this, CondicionesActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
    /**
     * From API 28 the long version code is read and cast to int, which keeps only its low 32 bits;
     * older releases use the int versionCode. Any failure returns -1.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                    (int) packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Saves a push token as registered together with the current version code, so
     * getRegistrationId accepts it until the app version changes.
     */
    private void setRegistrationId(Context context, String regId) {
        Valores.firebaseToken = regId;
        final SharedPreferences prefs = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int appVersion = getAppVersion(context);
        editor.putString(PROPERTY_REG_ID, Valores.firebaseToken);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putBoolean("firebaseTokenRegistrado", true);
        editor.putString("firebaseToken", Valores.firebaseToken);
        editor.commit();
    }

    /**
     * Returns "" when no id is saved, "-1" when the saved version code differs from the current
     * one, and the id otherwise. A missing code defaults to Integer.MIN_VALUE and so counts as a
     * mismatch. A non-empty saved id is copied into Valores.app_id_pn even when "-1" is returned.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0)
            return "";

        Valores.app_id_pn=registrationId;
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);

        if (registeredVersion != currentVersion) {
            return "-1";
        }
        return registrationId;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Hides the shared layout whenever this activity is destroyed, including after finish()
        // when moving on to Principal.
        deshabilitaInicio();
        super.onDestroy();
    }

    /**
     * Hides and empties Valores.layout, then clears muestra_dialogo_inicio. Any exception from the
     * layout, such as when it was never set, is swallowed, so the flag is still reset.
     */
    private void deshabilitaInicio() {
        try {
            Valores.layout.setVisibility(View.GONE);
            Valores.layout.removeAllViews();
        } catch (Exception e) {
        }

        Valores.muestra_dialogo_inicio = false;
    }

    /**
     * Registra en el servidor el token de Firebase.
     */
    private class TareaRegistroFCM extends AsyncTask<String, Integer, String> {

        /**
         * Runs on the AsyncTask worker thread and sends the same Permiso request as
         * inicia_proceso, with Valores.firebaseToken as the push id. The reply is only logged and
         * closed, so firebaseTokenRegistrado stays false until a later OK reply in
         * procesa_resultado sets it.
         */
        @Override
        protected String doInBackground(String... params) {
            String msg = "";
            try {
                msg = Valores.firebaseToken;
                if (Funciones.hayDatos(getApplicationContext())) {
                    String paramsCond = Valores.imei + ";;" + Valores.firebaseToken + ";;" + Valores.Vers;
                    paramsCond = "Permiso:" + paramsCond;
                    String url = "https://api.example/admin/getAndConfCond.php";
                    Log.e("Presentacion", "Presentacion NUEVA FORMA");
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(40, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(40, TimeUnit.SECONDS)
                            .build();

                    RequestBody formBody = new FormBody.Builder()
                            .add("conductores", paramsCond)
                            .add("ident", Valores.generaIdent())
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                            .build();
                    client.newCall(request).enqueue( new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("Presentacion", "Presentacion 1345 onFailure: "+e.getMessage());
                            }

                        @Override
                        public void onResponse(Call call, Response response){
                            Log.e("Presentacion", "Presentacion  1351 onResponse");
                            response.close();
                            }
                    });
                }
            } catch (Exception ex) {
                // enqueue does not block, so these catches only see failures while the request is
                // being built. showAlert posts to the UI thread, so it can be called from here;
                // any other Throwable is dropped.
                showAlert("No ha sido posible el registro para recibir notificaciones.\nSe volverá a intentar cuando reinicie la aplicación.", null, false);
            } catch (Throwable t) {
            }
            return msg;
        }
    }

}
