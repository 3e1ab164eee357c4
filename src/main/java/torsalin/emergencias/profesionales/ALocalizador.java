/*
 * Settings screen for the location tracker. It loads three choices from the "settingsCond.dat"
 * preferences into radio groups: tracker mode 0, 1 or 2, car or on foot, and beep. On save it
 * writes them back, sets the GPS tuning values in Valores, and stops, starts or restarts
 * LocationTrackingService. When Valores.modificado_loc is still set after those steps and the
 * service is running, the new state is posted to a server with OkHttp; failures and replies
 * starting with "ERROR" feed reenviaEstadoLoc, which retries on a delay through the handler kept
 * in Valores, up to a fixed count. A receiver for the "ToActivity" action jumps to the route, news
 * or incidents screens, while Back and both buttons return to Ajustes, and onResume and onDestroy
 * keep the app-running flag and current-activity reference in Valores in step.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
 * Holds the views, a click-debounce timestamp, the progress dialog of the first status request and
 * the retry counter; the tracking state itself lives in static Valores fields and in the
 * settingsCond.dat preferences.
 */
public class ALocalizador extends Activity {
    TextView tv1, tv2, tv3, tv4, tvAclaracion, tv5;
    RadioGroup rdgActivo, rdgtipo, rdgbeep;
    RadioButton rdbSi_activo, rdbNo_activo, rdbSE_activo, rdbCoche, rdbAPie, rdbbeep_si, rdbbeep_no;
    Button btn_lo_anterior, btn_lo_guardar;
    /**
     * SystemClock.elapsedRealtime of the last accepted click; starting at 0 lets the first click
     * through because time since boot is far above 800 ms.
     */
    private long tiempoPulsado = 0;

    /**
     * Progress dialog of enviaEstadoLoc; every callback outcome of that request cancels it, and
     * onDestroy dismisses it if it is still showing, while it stays null when no request was made.
     */
    AlertDialog dialogoCarga = null;

    /**
     * Reacts only to the "ToActivity" action; the trimmed text of the "msj" extra picks the target
     * screen by its prefix, and each target starts another activity and finishes this one.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                try {
                    if (action.equalsIgnoreCase("ToActivity")) {
                        // getExtras() returns null for an intent without extras; the
                        // NullPointerException that follows is caught below, so such broadcasts
                        // are ignored.
                        String datos = intent.getExtras().getString("msj");
                        if (datos != null) {
                            // The three prefixes differ, so at most one of the three handlers runs
                            // for any one message.
                            if (datos.trim().startsWith("Nueva ruta recibida.")) {
                                marcaBotRuta();
                            }
                        }
                        if (datos != null) {
                            if (datos.trim().startsWith("Nueva noticia recibida.")) {
                                marcaBotNoticia();
                            } else if (datos.trim().startsWith("Nueva Incidencia recibida.")) {
                                marcaBotIncidencias();
                            }
                        }
                    }
                } catch (NullPointerException e) {
                }
            }
        }
    };

    /**
     * Retries scheduled by reenviaEstadoLoc in the current chain; it is set back to 0 when it
     * reaches max_cont_envios.
     */
    int cont_envios = 0;
    /**
     * Bound on the retry chain: the call that raises cont_envios from 9 to 10 still posts a retry,
     * and the next call finds 10, clears the loop flag and resets the counter, so at most 10
     * retries follow one failed save.
     */
    int max_cont_envios = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Elimina la barra de título
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The receiver field is set at construction, and onDestroy unregisters it under the same
        // test, so each created instance pairs one registration with one unregistration.
        if (activityReceiver != null) {
            IntentFilter intentFilter = new IntentFilter("ToActivity");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, on every Android version.
            ContextCompat.registerReceiver(ALocalizador.this, activityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_localizador);
        Funciones.hayDatos(getApplicationContext());
        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        tv3 = (TextView) findViewById(R.id.tv3);
        tv4 = (TextView) findViewById(R.id.tv4);
        tvAclaracion = (TextView) findViewById(R.id.tvAclaracion);
        tv5 = (TextView) findViewById(R.id.tv5);
        rdgActivo = (RadioGroup) findViewById(R.id.rdgActivo);
        rdgtipo = (RadioGroup) findViewById(R.id.rdgtipo);
        rdgbeep = (RadioGroup) findViewById(R.id.rdgbeep);
        rdbSi_activo = (RadioButton) findViewById(R.id.rdbSi_activo);
        rdbNo_activo = (RadioButton) findViewById(R.id.rdbNo_activo);
        rdbSE_activo = (RadioButton) findViewById(R.id.rdbSE_activo);
        rdbCoche = (RadioButton) findViewById(R.id.rdbCoche);
        rdbAPie = (RadioButton) findViewById(R.id.rdbAPie);
        rdbbeep_si = (RadioButton) findViewById(R.id.rdbbeep_si);
        rdbbeep_no = (RadioButton) findViewById(R.id.rdbbeep_no);
        btn_lo_anterior = (Button) findViewById(R.id.buttonLAnterior);
        btn_lo_guardar = (Button) findViewById(R.id.buttonLGuardar);
        // The light Roboto face is loaded from assets once and applied to every label, radio
        // button and button of the screen.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        tv1.setTypeface(font);
        tv2.setTypeface(font);
        tv3.setTypeface(font);
        tv4.setTypeface(font);
        tvAclaracion.setTypeface(font);
        tv5.setTypeface(font);
        rdbSi_activo.setTypeface(font);
        rdbNo_activo.setTypeface(font);
        rdbSE_activo.setTypeface(font);
        rdbCoche.setTypeface(font);
        rdbAPie.setTypeface(font);
        rdbbeep_si.setTypeface(font);
        rdbbeep_no.setTypeface(font);
        btn_lo_anterior.setTypeface(font);
        btn_lo_guardar.setTypeface(font);
        // Same preferences file that onPulsado, enviaEstadoLoc, onResume and onDestroy write to.
        SharedPreferences preferences = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        // Unless es_oficial is 1 the user may pick any of the three modes, restored from
        // "localizador_seg": 1 selects Si, 0 or a missing key selects No, and any other value such
        // as 2 selects SE.
        if (Valores.es_oficial != 1) {
            rdbNo_activo.setEnabled(true);
            rdbSE_activo.setEnabled(true);
            if (preferences.getInt("localizador_seg", 0) == 1) {
                rdgActivo.clearCheck();
                rdgActivo.check(R.id.rdbSi_activo);
            } else if (preferences.getInt("localizador_seg", 0) == 0) {
                rdgActivo.clearCheck();
                rdgActivo.check(R.id.rdbNo_activo);
            } else {
                rdgActivo.clearCheck();
                rdgActivo.check(R.id.rdbSE_activo);
            }
        } else {
            // With es_oficial equal to 1 the tracker is shown as Si and the other two choices are
            // disabled, matching the save path, which always writes 1 for this case.
            rdgActivo.clearCheck();
            rdgActivo.check(R.id.rdbSi_activo);
            rdbNo_activo.setEnabled(false);
            rdbSE_activo.setEnabled(false);
        }
        // Travel mode defaults to car when "en_coche" is missing, while beep defaults to off.
        if (preferences.getBoolean("en_coche", true)) {
            rdgtipo.clearCheck();
            rdgtipo.check(R.id.rdbCoche);
        } else {
            rdgtipo.clearCheck();
            rdgtipo.check(R.id.rdbAPie);
        }
        if (preferences.getBoolean("beep", false)) {
            rdgbeep.clearCheck();
            rdgbeep.check(R.id.rdbbeep_si);
        } else {
            rdgbeep.clearCheck();
            rdgbeep.check(R.id.rdbbeep_no);
        }
    }

    /**
     * Builds and shows a dialog that cannot be dismissed by Back or by touching outside, on the UI
     * thread so it can be called from a network callback; with sal true, OK opens Ajustes and
     * finishes this activity, otherwise OK only closes the dialog.
     */
    public void showAlert(final String retorno, final boolean sal) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ALocalizador.this);
                alertDialogBuilder.setTitle("ATENCIÓN");
                alertDialogBuilder.setMessage(retorno)
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (sal) {
                                            Intent i = new Intent(ALocalizador.this, Ajustes.class);
                                            startActivity(i);
                                            finish();
                                        }
                                    }
                                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    public void onPulsado(View v) {
        // Clicks within 800 ms of the last accepted one are dropped: with an accepted click at
        // 10000 ms, a click at 10500 gives 500, is ignored and leaves tiempoPulsado at 10000,
        // while one at 10900 gives 900 and passes.
        if (SystemClock.elapsedRealtime() - tiempoPulsado > 800) { //Si han pasado más de 800 ms
            tiempoPulsado = SystemClock.elapsedRealtime();   //recogemos el timepo para medir el siguiente click
            // One editor serves every write below, and each commit stores synchronously, so the
            // values are on disk before the service is touched.
            SharedPreferences pref = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            switch (v.getId()) {
                case R.id.buttonLAnterior:
                    // The Anterior button leaves without saving anything and returns to Ajustes.
                    Valores.de_opciones = false;
                    Intent intent = new Intent(this, Ajustes.class);
                    startActivity(intent);
                    finish();
                    break;
                case R.id.buttonLGuardar:
                    int tipoA = rdgActivo.getCheckedRadioButtonId();
                    int tipoB = rdgtipo.getCheckedRadioButtonId();
                    int tipoS = rdgbeep.getCheckedRadioButtonId();
                    // Service state is read once, before any change, so the branches below decide
                    // on the state at click time; the check before sending the status reads it
                    // again.
                    boolean funcionando = Funciones.servicioGpsFuncionando((ActivityManager) getSystemService(ACTIVITY_SERVICE));
                    // Car mode resets the send counters and sets the GPS values to 3000 and 75;
                    // modificado_loc is set only when the stored value changes, and since the key
                    // defaults to false here, a first save with car selected counts as a change.
                    if (tipoB == R.id.rdbCoche) {
                        Valores.cont_envios = 0;
                        Valores.fecha_u_envio = 0;
                        if (!pref.getBoolean("en_coche", false)) {
                            Valores.modificado_loc = true;
                        }
                        ed.putBoolean("en_coche", true);
                        ed.commit();
                        Valores.tiempo_gps = 3000;
                        Valores.distancia_gps = 75;
                        Valores.distancia_loc = 75;
                        Valores.min_distancia = 75;
                    } else if (tipoB == R.id.rdbAPie) {
                        Valores.cont_envios = 0;
                        Valores.fecha_u_envio = 0;
                        if (pref.getBoolean("en_coche", false)) {
                            Valores.modificado_loc = true;
                        }
                        ed.putBoolean("en_coche", false);
                        ed.commit();
                        Valores.tiempo_gps = 5000;
                        Valores.distancia_gps = 10;
                        Valores.distancia_loc = 10;
                        Valores.min_distancia = 10;
                    }
                    // Beep choice goes to Valores.sonarBeep for the running app and to "beep",
                    // which onCreate reads back to check the matching radio button.
                    if (tipoS == R.id.rdbbeep_si) {
                        Valores.sonarBeep = true;
                        ed.putBoolean("beep", Valores.sonarBeep);
                        ed.commit();
                    } else if (tipoS == R.id.rdbbeep_no) {
                        Valores.sonarBeep = false;
                        ed.putBoolean("beep", Valores.sonarBeep);
                        ed.commit();
                    }

                    // Non-official flow: "localizador" and "localizador_seg" are both written with
                    // the chosen mode.
                    if (Valores.es_oficial != 1) {
                        // Mode 0: when the service runs, each listener is removed only if both its
                        // manager and listener exist, then the service is stopped; no status is
                        // posted afterwards because the send requires a mode above 0.
                        if (tipoA == R.id.rdbNo_activo) {
                            ed.putInt("localizador", 0);
                            ed.putInt("localizador_seg", 0);
                            ed.commit();
                            Valores.localizador = 0;
                            while (pref.getInt("localizador", 0) != 0) ;
                            if (funcionando) {
                                if ((Valores.locMan != null) && (Valores.locationListener0 != null)) {
                                    //noinspection MissingPermission
                                    Valores.locMan.removeUpdates(Valores.locationListener0);
                                }
                                if ((Valores.locMan1 != null) && (Valores.locationListener1 != null)) {
                                    //noinspection MissingPermission
                                    Valores.locMan1.removeUpdates(Valores.locationListener1);
                                }
                                Valores.modificado_loc = false;
                                stopService(new Intent(getBaseContext(), LocationTrackingService.class));
                            }
                        } else if (tipoA == R.id.rdbSi_activo) {
                            ed.putInt("localizador", 1);
                            ed.putInt("localizador_seg", 1);
                            ed.commit();
                            Valores.localizador = 1;
                            // Clearing modificado_loc here means this restart path skips the
                            // status post below, while the start-from-stopped path keeps the flag
                            // as it was.
                            if (funcionando && Valores.modificado_loc) {
                                Valores.modificado_loc = false;
                                if ((Valores.locMan != null) && (Valores.locationListener0 != null)) {
                                    //noinspection MissingPermission
                                    Valores.locMan.removeUpdates(Valores.locationListener0);
                                }
                                if ((Valores.locMan1 != null) && (Valores.locationListener1 != null)) {
                                    //noinspection MissingPermission
                                    Valores.locMan1.removeUpdates(Valores.locationListener1);
                                }
                                stopService(new Intent(getBaseContext(), LocationTrackingService.class));
                                // A Handler created with no argument uses this thread's looper,
                                // here the UI thread, so the delayed start runs there even after
                                // this activity has finished.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        startService(new Intent(getBaseContext(), LocationTrackingService.class));
                                    }
                                }, 1000);
                            } else {
                                if (!funcionando) {
                                    startService(new Intent(getBaseContext(), LocationTrackingService.class));
                                }
                            }
                        } else if (tipoA == R.id.rdbSE_activo) {
                            ed.putInt("localizador", 2);
                            ed.putInt("localizador_seg", 2);
                            ed.commit();
                            Valores.localizador = 2;
                            if (funcionando && Valores.modificado_loc && Valores.localizador_ruta) {
                                Valores.modificado_loc = false;
                                if ((Valores.locMan != null) && (Valores.locationListener0 != null)) {
                                    //noinspection MissingPermission
                                    Valores.locMan.removeUpdates(Valores.locationListener0);
                                }
                                if ((Valores.locMan1 != null) && (Valores.locationListener1 != null)) {
                                    //noinspection MissingPermission
                                    Valores.locMan1.removeUpdates(Valores.locationListener1);
                                }
                                stopService(new Intent(getBaseContext(), LocationTrackingService.class));
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        startService(new Intent(getBaseContext(), LocationTrackingService.class));
                                    }
                                }, 1000);
                            } else if (funcionando && !Valores.localizador_ruta) {
                                Valores.modificado_loc = false;
                                if ((Valores.locMan != null) && (Valores.locationListener0 != null)) {
                                    //noinspection MissingPermission
                                    Valores.locMan.removeUpdates(Valores.locationListener0);
                                }
                                if ((Valores.locMan1 != null) && (Valores.locationListener1 != null)) {
                                    //noinspection MissingPermission
                                    Valores.locMan1.removeUpdates(Valores.locationListener1);
                                }
                                stopService(new Intent(getBaseContext(), LocationTrackingService.class));
                            }
                        }
                    } else {
                        // Official flow writes only "localizador", leaving "localizador_seg" as it
                        // was; every path here leaves modificado_loc false, so the status post
                        // below is skipped.
                        ed.putInt("localizador", 1);
                        ed.commit();
                        Valores.localizador = 1;
                        // A stopped service is started; a running one is restarted after 1000 ms
                        // only when the travel mode changed.
                        if (!funcionando) {
                            Valores.modificado_loc = false;
                            startService(new Intent(getBaseContext(), LocationTrackingService.class));
                        } else {
                            if (Valores.modificado_loc) {
                                Valores.modificado_loc = false;
                                stopService(new Intent(getBaseContext(), LocationTrackingService.class));
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        startService(new Intent(getBaseContext(), LocationTrackingService.class));
                                    }
                                }, 1000);
                            }
                        }
                    }
                    // Example of a send: Si saved in the non-official flow with a changed travel
                    // mode and the service stopped; the service is started, modificado_loc stays
                    // true, and the status goes out if the service already shows as running here.
                    if (Valores.modificado_loc && Valores.localizador > 0) {
                        if (Funciones.servicioGpsFuncionando((ActivityManager) getSystemService(ACTIVITY_SERVICE))) {
                            enviaEstadoLoc();
                        }
                    }
                    // Whether or not a request was started, the screen returns to Ajustes and
                    // finishes.
                    Valores.de_opciones = false;
                    intent = new Intent(this, Ajustes.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    }

    /**
     * Sends "2" for on foot or "1" for car, replaced by "0" when the tracker is off and
     * Valores.navegando_a_ruta is false; nothing is sent when vehiculo_id is blank or
     * Funciones.hayDatos returns false.
     */
    private void enviaEstadoLoc() {
        SharedPreferences preferences = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        // Valores.en_coche and vehiculo_id are refreshed from preferences, so the request uses the
        // travel mode just committed by onPulsado.
        Valores.en_coche = preferences.getBoolean("en_coche", true);
        Valores.vehiculo_id = preferences.getString("vehiculo_id", "");
        if (!Valores.vehiculo_id.trim().equals("")) {
            String localizador;
            if (!Valores.en_coche) {
                localizador = "2";
            } else {
                localizador = "1";
            }
            if (Valores.localizador == 0 && !Valores.navegando_a_ruta) {
                localizador = "0";
            }
            if (Funciones.hayDatos(getApplicationContext())) {
                // The dialog is shown before the asynchronous call, and each outcome below cancels
                // it.
                dialogoCarga = Funciones.setProgressDialog(ALocalizador.this, "Procesando...");
                // Final copy so the anonymous callbacks can pass the same code on to
                // reenviaEstadoLoc.
                final String estadoL = localizador;
                Log.e("ALocalizador", "ALocalizador NUEVA FORMA");
                // A new client is built for each request, with 40 s connect and write timeouts and
                // a 20 s read timeout.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(40, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(40, TimeUnit.SECONDS)
                        .build();   //Cliente HTTP
                // Form fields of the status post; the ident value is produced anew by
                // Valores.generaIdent on each request.
                FormBody formBody = new FormBody.Builder()
                        .add("tipo", "locNGPSpro")
                        .add("localizador", estadoL)
                        .add("vehiculo_id", Valores.vehiculo_id.trim())
                        .add("ident", Valores.generaIdent())
                        .build();
                Request request = new Request.Builder()
                        .url("https://api.example/admin/getLocProAndroid.php")
                        .post(formBody)
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                        .build();
                // enqueue returns at once; OkHttp normally runs the callbacks on its own worker
                // thread, so each branch below checks for the main looper and otherwise moves the
                // work to runOnUiThread before it touches the dialog, Valores or the retry
                // handler.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        Log.e("ALocalizador", "ALocalizador 597 onFailure: " + e.getMessage());
                        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                            Log.d("ALocalizador", "ALocalizador Main Thread en onFailure");
                            Valores.bucle_localizador = true;
                            dialogoCarga.cancel();
                            reenviaEstadoLoc(estadoL);
                        } else {
                            Log.d("ALocalizador", "ALocalizador Not Main Thread en onFailure");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Valores.bucle_localizador = true;
                                    dialogoCarga.cancel();
                                    reenviaEstadoLoc(estadoL);
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        boolean hilo_ppal = true;
                        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                            Log.d("ALocalizador", "ALocalizador Main Thread en onResponse");
                        } else {
                            Log.d("ALocalizador", "ALocalizador Not Main Thread en onResponse");
                            hilo_ppal = false;
                        }
                        try {
                            // isSuccessful covers codes 200 to 299, so with the extra tests only
                            // exactly 200 that is not a redirect counts as answered.
                            if (response.isSuccessful() && response.code() == 200 && !response.isRedirect()) {
                                final String retorno;
                                if (response.body() != null) {
                                    // string() reads the whole body and closes it; a read failure
                                    // throws the IOException handled at the end.
                                    retorno = response.body().string();
                                } else {
                                    // A missing body is treated like an "ERROR" reply and so leads
                                    // to a retry.
                                    retorno = "ERROR null";
                                }
                                //noinspection ConstantConditions
                                String result = retorno.trim();
                                Log.e("ALocalizador", "ALocalizador 646 response:" + retorno);
                                // Any trimmed reply starting with "ERROR", including the
                                // missing-body case, cancels the dialog and starts the retry
                                // chain.
                                if (result.trim().startsWith("ERROR")) {
                                    if (!hilo_ppal) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                dialogoCarga.cancel();
                                                Valores.bucle_localizador = true;
                                                reenviaEstadoLoc(estadoL);
                                            }
                                        });
                                    } else {
                                        dialogoCarga.cancel();
                                        Valores.bucle_localizador = true;
                                        reenviaEstadoLoc(estadoL);
                                    }
                                } else {
                                    // Any other reply is a success: the retry loop is switched
                                    // off, the dialog closed, and a previous toast cancelled
                                    // before "Datos guardados." is shown at the top centre.
                                    if (!hilo_ppal) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Valores.bucle_localizador = false;
                                                dialogoCarga.cancel();
                                                if (Valores.toast_envios != null) {
                                                    Valores.toast_envios.cancel();
                                                }
                                                Valores.toast_envios = Toast.makeText(getApplicationContext(), "Datos guardados.", Toast.LENGTH_SHORT);
                                                Valores.toast_envios.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                                                Valores.toast_envios.show();
                                            }
                                        });
                                    } else {
                                        Valores.bucle_localizador = false;
                                        dialogoCarga.cancel();
                                        if (Valores.toast_envios != null) {
                                            Valores.toast_envios.cancel();
                                        }
                                        Valores.toast_envios = Toast.makeText(getApplicationContext(), "Datos guardados.", Toast.LENGTH_SHORT);
                                        Valores.toast_envios.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                                        Valores.toast_envios.show();
                                    }
                                }
                            } else {
                                // The body is not read on this path, so the response is closed
                                // here before the retry is scheduled.
                                response.close();
                                if (!hilo_ppal) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Valores.bucle_localizador = true;
                                            dialogoCarga.cancel();
                                            reenviaEstadoLoc(estadoL);
                                        }
                                    });
                                } else {
                                    Valores.bucle_localizador = true;
                                    dialogoCarga.cancel();
                                    reenviaEstadoLoc(estadoL);
                                }
                            }
                        } catch (IOException e) {
                            // Reading the body failed; the same retry as for a failed call
                            // follows.
                            Log.e("AccesosFirma", "AcesosFirma 697 IOException e:" + e);
                            if (!hilo_ppal) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Valores.bucle_localizador = true;
                                        dialogoCarga.cancel();
                                        reenviaEstadoLoc(estadoL);
                                    }
                                });
                            } else {
                                Valores.bucle_localizador = true;
                                dialogoCarga.cancel();
                                reenviaEstadoLoc(estadoL);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Schedules a single resend of the status code after Valores.retraso_nor_b_estado ms while
     * Valores.bucle_localizador is set and the code is not empty; the callbacks call back into
     * this method, so a failing server gives a chain of delayed retries bounded by
     * max_cont_envios.
     */
    public void reenviaEstadoLoc(String datos) {
        // Tras el número máximo de reenvíos se deja de reintentar
        if (cont_envios >= max_cont_envios) {
            Valores.bucle_localizador = false;
            cont_envios = 0;
        }
        if (Valores.bucle_localizador && !datos.equals("")) {
            cont_envios++;
            // Any task still pending on the Valores handler is removed before a new one is posted,
            // so at most one retry is queued through these fields.
            if (Valores.handler1 != null) {
                Valores.handler1.removeCallbacks(Valores.Task1);
                Valores.handler1 = null;
            }
            final String cadena = datos;
            // Every call reaches here on the UI thread, either through runOnUiThread or a
            // main-thread branch, so the retry runs on the main looper.
            Valores.handler1 = new Handler();
            Valores.Task1 = new Runnable() {
                public void run() {
                    // Without data connectivity nothing is sent, yet the attempt counts:
                    // reenviaEstadoLoc is called again and raises cont_envios, so with no
                    // connection the chain still ends after the maximum.
                    if (Funciones.hayDatos(getApplicationContext())) {
                        Log.e("ALocalizador", "ALocalizador NUEVA FORMA");
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(40, TimeUnit.SECONDS)
                                .readTimeout(20, TimeUnit.SECONDS)
                                .writeTimeout(40, TimeUnit.SECONDS)
                                .build();   //Cliente HTTP
                        FormBody formBody = new FormBody.Builder()
                                .add("tipo", "locNGPSpro")
                                .add("localizador", cadena)
                                .add("vehiculo_id", Valores.vehiculo_id.trim())
                                .add("ident", Valores.generaIdent())
                                .build();
                        Request request = new Request.Builder()
                                .url("https://api.example/admin/getLocProAndroid.php")
                                .post(formBody)
                                .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                                .build();
                        // Same request as in enviaEstadoLoc, but no dialog or toast is involved; a
                        // success only clears the retry flag.
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException e) {
                                Log.e("ALocalizador", "ALocalizador 597 onFailure: " + e.getMessage());
                                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                    Log.d("ALocalizador", "ALocalizador Main Thread en onFailure");
                                    Valores.bucle_localizador = true;
                                    reenviaEstadoLoc(cadena);
                                } else {
                                    Log.d("ALocalizador", "ALocalizador Not Main Thread en onFailure");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Valores.bucle_localizador = true;
                                            reenviaEstadoLoc(cadena);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                boolean hilo_ppal = true;
                                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                    Log.d("ALocalizador", "ALocalizador Main Thread en onResponse");
                                } else {
                                    Log.d("ALocalizador", "ALocalizador Not Main Thread en onResponse");
                                    hilo_ppal = false;
                                }
                                try {
                                    // Only exactly 200 without redirect counts as answered, as in
                                    // enviaEstadoLoc.
                                    if (response.isSuccessful() && response.code() == 200 && !response.isRedirect()) {
                                        final String retorno;
                                        if (response.body() != null) {
                                            retorno = response.body().string();
                                        } else {
                                            retorno = "ERROR null";
                                        }
                                        //noinspection ConstantConditions
                                        String result = retorno.trim();
                                        Log.e("ALocalizador", "ALocalizador 646 response:" + retorno);
                                        // An "ERROR" reply, including a missing body, schedules
                                        // the next retry.
                                        if (result.trim().startsWith("ERROR")) {
                                            if (!hilo_ppal) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Valores.bucle_localizador = true;
                                                        reenviaEstadoLoc(cadena);
                                                    }
                                                });
                                            } else {
                                                Valores.bucle_localizador = true;
                                                reenviaEstadoLoc(cadena);
                                            }
                                        } else {
                                            // Clearing the flag ends the chain: a later call with
                                            // the flag false schedules nothing.
                                            if (!hilo_ppal) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Valores.bucle_localizador = false;
                                                    }
                                                });
                                            } else {
                                                Valores.bucle_localizador = false;
                                            }
                                        }
                                    } else {
                                        // The unread body is closed before the next retry is
                                        // scheduled.
                                        response.close();
                                        if (!hilo_ppal) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Valores.bucle_localizador = true;
                                                    reenviaEstadoLoc(cadena);
                                                }
                                            });
                                        } else {
                                            Valores.bucle_localizador = true;
                                            reenviaEstadoLoc(cadena);
                                        }
                                    }
                                } catch (IOException e) {
                                    // A body read failure is retried like a failed call.
                                    Log.e("ALocalizador", "ALocalizador 697 IOException e:" + e);
                                    if (!hilo_ppal) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Valores.bucle_localizador = true;
                                                reenviaEstadoLoc(cadena);
                                            }
                                        });
                                    } else {
                                        Valores.bucle_localizador = true;
                                        reenviaEstadoLoc(cadena);
                                    }
                                }
                            }
                        });
                    } else {
                        // Offline: the next attempt is scheduled again after the delay.
                        Valores.bucle_localizador = true;
                        reenviaEstadoLoc(cadena);
                    }
                }
            };
            // The delay comes from Valores.retraso_nor_b_estado and applies equally to the first
            // retry and every later one.
            Valores.handler1.postDelayed(Valores.Task1, Valores.retraso_nor_b_estado);
        }
    }

    /**
     * Resets the web retry delay to its initial value and sets the route navigation flags in
     * Valores before opening Principal, then finishes this screen.
     */
    private void marcaBotRuta() {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.navega = true;
        Valores.pulsadoRuta = true;
        Valores.bucle_web = true;
        Intent inten = new Intent(this, Principal.class);
        startActivity(inten);
        finish();
    }

    /**
     * Clears Valores.clickNoticia, opens Noticias and finishes this screen.
     */
    private void marcaBotNoticia() {
        Valores.clickNoticia = false;
        Intent inten = new Intent(this, Noticias.class);
        startActivity(inten);
        finish();
    }

    /**
     * Clears Valores.clickIncidencia, opens IncidenciasTipos and finishes this screen.
     */
    private void marcaBotIncidencias() {
        Valores.clickIncidencia = false;
        Intent inten = new Intent(this, IncidenciasTipos.class);
        startActivity(inten);
        finish();
    }

    /**
     * Back acts like the Anterior button, without the 800 ms click filter and without saving.
     */
    @Override
    public void onBackPressed() {
        Valores.de_opciones = false;
        Intent intent = new Intent(this, Ajustes.class);
        startActivity(intent);
        finish();
    }

    /**
     * Marks the app as in the foreground, both in Valores and in "app_funcionando", and registers
     * this activity as the current one. The preference is written with commit, so it is on disk
     * before this returns. onDestroy undoes all three while this is still the current activity.
     */
    @Override
    protected void onResume() {
        Valores.funcionando = true;
        SharedPreferences pref = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();
        Valores.activity_funcionando = this;
        Valores.activity_nombre = "ALocalizador";
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // If the next screen's onResume ran before this onDestroy, activity_funcionando already
        // points to it and this block is skipped, so its running flag stays set.
        if (Valores.activity_funcionando == this) {
            Valores.funcionando = false;
            SharedPreferences pref = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("app_funcionando", Valores.funcionando);
            editor.commit();
            Valores.activity_funcionando = null;
            Valores.activity_nombre = "";
        }
        // A dialog still showing when the activity is destroyed, for example while a request is in
        // flight, would leak its window, so it is dismissed here.
        if (dialogoCarga != null && dialogoCarga.isShowing()) {
            dialogoCarga.dismiss();
        }
        // Matches the registration in onCreate, so broadcasts no longer reach this activity after
        // it is destroyed.
        if (activityReceiver != null) unregisterReceiver(activityReceiver);
        super.onDestroy();
    }
}
