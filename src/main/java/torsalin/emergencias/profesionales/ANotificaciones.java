/*
 * Shows the notification settings (receive incidents, sound, siren, device siren), loads them from
 * the settingsCond.dat preferences and saves them back when the save button is tapped. onCreate
 * fills the radio groups from preferences. When es_oficial is non-zero, it instead forces every
 * option to yes and disables the sound and siren No buttons. onPulsado writes the choices and,
 * only if the receive-incidents choice changed, shows a waiting alert and later calls
 * inicia_proceso. inicia_proceso posts the new value to the server, and procesa_resultado either
 * returns to Ajustes or restores the value the screen opened with. A broadcast receiver can leave
 * this screen whenever a matching message arrives.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class ANotificaciones extends Activity {

    TextView tvIncidencias;
    TextView tv1, tv2, tv2_0, tv2_1, tv3, tv4, tv5, tv6, mensaje;
    RadioGroup rdgIncidencias, rdgSonido, rdgSirena, rdgSirenaDisp, rdgLuz, rdgVibracion;
    RadioButton rdbSi_incidencias, rdbNo_incidencias,
                   rdbSi_sonido, rdbNo_sonido,
                   rdbSi_sirena, rdbNo_sirena,
                   rdbSi_sirena_disp, rdbNo_sirena_disp,
                   rdbNo_vibracion, rdbSi_vibracion,
                   rdbSi_luz, rdbNo_luz;
    Button btn_anterior, btn_guardar;

    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime. Starting at 0 lets the
     * first tap through, since time since boot is far above 800 ms by then.
     */
    private long tiempoPulsado = 0;
    /**
     * Waiting alert shown while the request is pending; null means none is showing. Each result
     * path dismisses it and resets it to null, and onPulsado only creates one while it is null, so
     * repeated saves don't stack alerts.
     */
    private CustomAlert customAlert = null;
    /**
     * Receive-incidents value to send, "1" or "0". onCreate sets it from preferences, the save
     * button sets it from the radio group, and the rollback paths reset it.
     */
    String recibe_incidencias = "1";
    /**
     * Value the screen opened with. It is only set in onCreate, so the rollback paths can restore
     * the stored preference to it.
     */
    String ant_recibe_incidencias = "1";

    long startTime, timeInMilliseconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this precedes the
        // layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Registering it not exported means only broadcasts from this app reach it, on every
        // Android version. It is unregistered in onDestroy.
        if (activityReceiver != null) {
            IntentFilter filter = new IntentFilter("ToActivity");
            ContextCompat.registerReceiver(ANotificaciones.this, activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        setContentView(R.layout.activity_a_notificaciones);

        Funciones.hayDatos(getApplicationContext());

        tvIncidencias = (TextView) findViewById(R.id.tvIncidencias);
        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        tv2_0 = (TextView) findViewById(R.id.tv2_0);
        tv2_1 = (TextView) findViewById(R.id.tv2_1);
        tv5 = (TextView) findViewById(R.id.tv5);
        tv6 = (TextView) findViewById(R.id.tv6);

        rdgIncidencias = (RadioGroup) findViewById(R.id.rdgIncidencias);
        rdgSonido = (RadioGroup) findViewById(R.id.rdgSonido);
        rdgSirena = (RadioGroup) findViewById(R.id.rdgSirena);
        rdgSirenaDisp = (RadioGroup) findViewById(R.id.rdgSirenaDisp);
        rdbSi_incidencias = (RadioButton) findViewById(R.id.rdbSi_incidencias);
        rdbNo_incidencias = (RadioButton) findViewById(R.id.rdbNo_incidencias);
        rdbSi_sonido = (RadioButton) findViewById(R.id.rdbSi_sonido);
        rdbNo_sonido = (RadioButton) findViewById(R.id.rdbNo_sonido);
        rdbSi_sirena = (RadioButton) findViewById(R.id.rdbSi_sirena);
        rdbNo_sirena = (RadioButton) findViewById(R.id.rdbNo_sirena);
        rdbSi_sirena_disp = (RadioButton) findViewById(R.id.rdbSi_sirena_disp);
        rdbNo_sirena_disp = (RadioButton) findViewById(R.id.rdbNo_sirena_disp);
        btn_anterior = (Button) findViewById(R.id.buttonANAnterior);
        btn_guardar = (Button) findViewById(R.id.buttonANGuardar);

        // One Typeface instance is shared by every text view, radio button and button found above.
        // createFromAsset throws if the asset path is missing.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        tvIncidencias.setTypeface(tf);
        tv1.setTypeface(tf);
        tv2.setTypeface(tf);
        tv2_0.setTypeface(tf);
        tv2_1.setTypeface(tf);
        tv5.setTypeface(tf);
        tv6.setTypeface(tf);
        rdbSi_incidencias.setTypeface(tf);
        rdbNo_incidencias.setTypeface(tf);
        rdbSi_sonido.setTypeface(tf);
        rdbNo_sonido.setTypeface(tf);
        rdbSi_sirena.setTypeface(tf);
        rdbNo_sirena.setTypeface(tf);
        rdbSi_sirena_disp.setTypeface(tf);
        rdbNo_sirena_disp.setTypeface(tf);
        btn_anterior.setTypeface(tf);
        btn_guardar.setTypeface(tf);

        // Each stored flag defaults to true when absent, so a fresh install shows every option as
        // yes. es_oficial defaults to 0, the editable mode.
        SharedPreferences prefs = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        int es_oficial = prefs.getInt("es_oficial", 0);
        if (es_oficial == 0) {
            if (prefs.getBoolean("recibir_incidencias", true)) {
                rdgIncidencias.clearCheck();
                rdgIncidencias.check(R.id.rdbSi_incidencias);
                // Both copies start equal, so onPulsado sees no change unless the user flips this
                // group.
                recibe_incidencias = "1";
                ant_recibe_incidencias = "1";
            } else {
                rdgIncidencias.clearCheck();
                rdgIncidencias.check(R.id.rdbNo_incidencias);
                recibe_incidencias = "0";
                ant_recibe_incidencias = "0";
            }

            if (prefs.getBoolean("n_sonido", true)) {
                rdgSonido.clearCheck();
                rdgSonido.check(R.id.rdbSi_sonido);
            } else {
                rdgSonido.clearCheck();
                rdgSonido.check(R.id.rdbNo_sonido);
            }

            if (prefs.getBoolean("usar_sirena", true)) {
                rdgSirena.clearCheck();
                rdgSirena.check(R.id.rdbSi_sirena);
            } else {
                rdgSirena.clearCheck();
                rdgSirena.check(R.id.rdbNo_sirena);
            }

            if (prefs.getBoolean("usar_sirena_disp", true)) {
                rdgSirenaDisp.clearCheck();
                rdgSirenaDisp.check(R.id.rdbSi_sirena_disp);
            } else {
                rdgSirenaDisp.clearCheck();
                rdgSirenaDisp.check(R.id.rdbNo_sirena_disp);
            }
        } else {
            // SI ES USO OFICIAL NO SE PUEDE CAMBIAR OPCIONES DE SONIDO. ESTÁN DESHABILITADAS
            rdgIncidencias.clearCheck();
            // In this mode recibe_incidencias keeps its default "1". onPulsado stores no radio
            // choice when es_oficial is non-zero, so nothing chosen here is saved or sent.
            rdgIncidencias.check(R.id.rdbSi_incidencias);

            rdgSonido.clearCheck();
            rdgSonido.check(R.id.rdbSi_sonido);
            rdbNo_sonido.setEnabled(false);

            rdgSirena.clearCheck();
            rdgSirena.check(R.id.rdbSi_sirena);
            rdbNo_sirena.setEnabled(false);

            rdgSirenaDisp.clearCheck();
            rdgSirenaDisp.check(R.id.rdbSi_sirena_disp);
            rdbNo_sirena_disp.setEnabled(false);
        }
    }

    /**
     * Shows a non-cancelable dialog with the given message, posted through runOnUiThread so any
     * thread can call it. When sal is true, OK opens Ajustes and finishes this screen; otherwise
     * OK only closes the dialog.
     */
    public void showAlert(String retorno, final boolean sal)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ANotificaciones.this);
                builder.setTitle("ATENCIÓN");
                builder.setMessage(retorno)
                  .setCancelable(false)
                  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (sal) {
                            Intent salir = new Intent(ANotificaciones.this, Ajustes.class);
                            ANotificaciones.this.startActivity(salir);
                            ANotificaciones.this.finish();
                        }
                    }
                  });

                builder.create().show();
            }
        });
    }

    /**
     * Handles taps on both buttons, told apart by view id. es_oficial is read fresh from
     * preferences on each accepted tap.
     */
    public void onPulsado(View v) {
        // Evitar pulsar muchas veces si no da tiempo a reaccionar
        if (SystemClock.elapsedRealtime() - tiempoPulsado > 800) {
            // Example: taps at 10 000 ms and 10 500 ms since boot. The second sees 500, not over
            // 800, and returns. A tap at 10 900 sees 900 and is accepted, moving the window
            // forward.
            tiempoPulsado = SystemClock.elapsedRealtime();
        } else {
            return;
        }
        SharedPreferences settings = getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        int es_oficial = settings.getInt("es_oficial", 0);

        switch (v.getId()) {

            // Leaves without saving: clears Valores.de_opciones, opens Ajustes and finishes, the
            // same as onBackPressed.
            case R.id.buttonANAnterior:
                Valores.de_opciones = false;
                startActivity(new Intent(this, Ajustes.class));
                finish();
                break;

            case R.id.buttonANGuardar:
                // Counts changes that need the server. Only the receive-incidents flag adds to it.
                int rdAtz = 0;

                int selectedId_incidencias = rdgIncidencias.getCheckedRadioButtonId();
                int selectedId_sonido = rdgSonido.getCheckedRadioButtonId();
                int selectedId_sirena = rdgSirena.getCheckedRadioButtonId();
                int selectedId_sirena_disp = rdgSirenaDisp.getCheckedRadioButtonId();

                // Radio choices are only written in the editable mode. In the official mode only
                // the two fixed flags below are stored.
                if (es_oficial == 0) {
                    // Anything other than the No button counts as yes, including no selection,
                    // where getCheckedRadioButtonId returns -1.
                    if (selectedId_incidencias == R.id.rdbNo_incidencias) {
                        editor.putBoolean("recibir_incidencias", false);
                        recibe_incidencias = "0";
                    } else {
                        editor.putBoolean("recibir_incidencias", true);
                        recibe_incidencias = "1";
                    }

                    if (selectedId_sonido == R.id.rdbNo_sonido)
                        editor.putBoolean("n_sonido", false);
                    else
                        editor.putBoolean("n_sonido", true);

                    if (selectedId_sirena == R.id.rdbNo_sirena)
                        editor.putBoolean("usar_sirena", false);
                    else
                        editor.putBoolean("usar_sirena", true);

                    if (selectedId_sirena_disp == R.id.rdbNo_sirena_disp)
                        editor.putBoolean("usar_sirena_disp", false);
                    else
                        editor.putBoolean("usar_sirena_disp", true);
                }

                // Vibration and light are stored as true in both modes; this screen binds no
                // controls for them.
                editor.putBoolean("n_vibracion", true);
                editor.putBoolean("n_luz", true);
                // commit writes synchronously, so the new recibir_incidencias is already stored
                // before any request starts. The failure paths in inicia_proceso and
                // procesa_resultado undo it.
                editor.commit();

                // Example: the screen opened with "1" and the user picked No, so
                // recibe_incidencias is "0" and differs, rdAtz becomes 1 and the server path runs.
                // With the same value the screen returns to Ajustes at once.
                if (!ant_recibe_incidencias.equals(recibe_incidencias)) rdAtz++;

                if (rdAtz != 0) {
                    // Shows the waiting alert unless one is already showing from an earlier save.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (customAlert == null) {
                                customAlert = new CustomAlert(ANotificaciones.this, "Enviado datos...");
                                customAlert.show();
                            }
                        }
                    });
                    // A Handler built without arguments uses the calling thread's looper, so
                    // inicia_proceso runs there after Valores.TIEMPO_ESPERA_LENTO milliseconds.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            inicia_proceso();
                        }
                    }, Valores.TIEMPO_ESPERA_LENTO);
                } else {
                    Valores.de_opciones = false;
                    startActivity(new Intent(this, Ajustes.class));
                    finish();
                }
                break;
        }
    }

    /**
     * Sends the receive-incidents change when Funciones.hayDatos reports a connection, first
     * disabling both buttons so no second save or exit starts while the call is pending. Otherwise
     * it rolls the stored flag back and shows an alert that leads to Ajustes.
     */
    private void inicia_proceso() {
        if(Funciones.hayDatos(getApplicationContext())) {
            Button mBtnAtras = (Button) findViewById(R.id.buttonANAnterior);
            Button mBtnGuardar = (Button) findViewById(R.id.buttonANGuardar);
            mBtnAtras.setEnabled(false);
            mBtnGuardar.setEnabled(false);

            // Payload is the fixed prefix, the vehicle id, two semicolons and the new value. For
            // example, vehicle 42 opting out gives "Notificaciones:42;;0".
            String conductores = "Notificaciones:" + Valores.vehiculo_id + ";;" + recibe_incidencias;

            // A new client per call, with 40 s to connect, 20 s between reads and 40 s for writes.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(40, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(40, TimeUnit.SECONDS)
                    .build();
            FormBody formBody = new FormBody.Builder()
                    .add("conductores", conductores)
                    .add("ident", Valores.generaIdent())
                    .build();
            // Sent as a form POST with a fixed browser-like User-Agent header.
            Request request = new Request.Builder()
                    .url("https://api.example/admin/getAndConfCond.php")
                    .post(formBody)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                    .build();

            // enqueue returns at once. OkHttp later calls one of onFailure or onResponse on its
            // own thread, and every branch runs the alert and result handling on the UI thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // Si la ejecución está en el hilo principal lo devuelve al lugar
                    // correspondiente
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        if (customAlert != null) {
                            customAlert.dismiss();
                            customAlert = null;
                        }
                        procesa_resultado("");
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (customAlert != null) {
                                    customAlert.dismiss();
                                    customAlert = null;
                                }
                                procesa_resultado("");
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    // Records whether the callback already runs on the main thread, so each branch
                    // below either runs directly or is posted with runOnUiThread.
                    boolean main = false;
                    // Si la ejecución está en el hilo principal lo devuelve al lugar
                    // correspondiente
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        main = true;
                    }
                    try {
                        // Only a 200 that is not a redirect is read; any other status goes to the
                        // failure branch. A null body becomes "ERROR null" so it takes the error
                        // branch.
                        if (response.isSuccessful() && response.code() == 200 && !response.isRedirect()) {
                            final String myResponse =
                                    (response.body() != null) ? response.body().string() : "ERROR null";
                            // A trimmed reply starting with ERROR is reported as "" so
                            // procesa_resultado rolls back. Any other reply is passed on trimmed
                            // and checked there for the OK marker.
                            if (myResponse.trim().startsWith("ERROR")) {
                                if (!main) {
                                    ANotificaciones.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (customAlert != null) {
                                                customAlert.dismiss();
                                                customAlert = null;
                                            }
                                            procesa_resultado("");
                                        }
                                    });
                                } else {
                                    if (customAlert != null) {
                                        customAlert.dismiss();
                                        customAlert = null;
                                    }
                                    procesa_resultado("");
                                }
                            } else {
                                if (!main) {
                                    ANotificaciones.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (customAlert != null) {
                                                customAlert.dismiss();
                                                customAlert = null;
                                            }
                                            procesa_resultado(myResponse.trim());
                                        }
                                    });
                                } else {
                                    if (customAlert != null) {
                                        customAlert.dismiss();
                                        customAlert = null;
                                    }
                                    procesa_resultado(myResponse.trim());
                                }
                            }
                        } else {
                            if (!main) {
                                ANotificaciones.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (customAlert != null) {
                                            customAlert.dismiss();
                                            customAlert = null;
                                        }
                                        procesa_resultado("");
                                    }
                                });
                            } else {
                                if (customAlert != null) {
                                    customAlert.dismiss();
                                    customAlert = null;
                                }
                                procesa_resultado("");
                            }
                        }
                    } catch (IOException e) {
                        if (!main) {
                            ANotificaciones.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (customAlert != null) {
                                        customAlert.dismiss();
                                        customAlert = null;
                                    }
                                    procesa_resultado("");
                                }
                            });
                        } else {
                            if (customAlert != null) {
                                customAlert.dismiss();
                                customAlert = null;
                            }
                            procesa_resultado("");
                        }
                    } finally {
                        // Closes the response on every branch, releasing its connection.
                        response.close();
                    }
                }
            });
        } else {
            // No connection: the alert from onPulsado is dismissed before the rollback and
            // message.
            if(customAlert != null) {
                customAlert.dismiss();
                customAlert = null;
            }

            SharedPreferences settings = getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Restores the stored flag and the pending value to what the screen opened with,
            // undoing the commit done in onPulsado.
            if (ant_recibe_incidencias == "1") {
                editor.putBoolean("recibir_incidencias", true);
                recibe_incidencias = "1";
            } else {
                editor.putBoolean("recibir_incidencias", false);
                recibe_incidencias = "0";
            }
            editor.commit();

            // sal is true, so OK leads back to Ajustes; both buttons here are still enabled, since
            // this branch skips disabling them.
            showAlert("No es posible conectar con el servidor, no hay conexión de datos." +
                    "Vuelva a intentarlo.", true);
        }
    }

    public void procesa_resultado(String result) {
        // Success only when the reply contains "TorsaLinCond:OK". Every failure path passes "",
        // which lands here. That rolls recibir_incidencias back to the value the screen opened
        // with, because the new value was committed before the request.
        if (result.trim().contains("TorsaLinCond:OK")) {
            // The toast is shown and then the screen leaves for Ajustes; Valores.de_opciones is
            // left as it was, unlike the back paths.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ANotificaciones.this, "DATOS RECIBIDOS", Toast.LENGTH_LONG).show();
                }
            });
            startActivity(new Intent(this, Ajustes.class));
            finish();
        } else {
            SharedPreferences settings = getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            if (ant_recibe_incidencias=="1") {
                editor.putBoolean("recibir_incidencias", true);
                recibe_incidencias = "1";
            } else {
                editor.putBoolean("recibir_incidencias", false);
                recibe_incidencias = "0";
            }
            editor.commit();

            // sal is true, so OK returns to Ajustes instead of staying here for a retry; the
            // buttons disabled in inicia_proceso are not re-enabled.
            showAlert("No ha sido posible modificar Recibir Incidencias.\nVuelva a intentarlo con más cobertura de datos.", true);
        }
    }

    /**
     * Reacts to "ToActivity" broadcasts by reading the msj extra and leaving for the screen its
     * trimmed text announces. The route check stands on its own, while the news and incident
     * checks exclude each other.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msj;
            String action = intent.getAction();

            if (action != null && action.equalsIgnoreCase("ToActivity")) {
                msj = intent.getExtras().getString("msj");
                if (msj != null && msj.trim().startsWith("Nueva ruta recibida."))
                    marcaBotRuta();

                if (msj != null && msj.trim().startsWith("Nueva noticia recibida."))
                    marcaBotNoticia();
                else if (msj != null && msj.trim().startsWith("Nueva Incidencia recibida."))
                    marcaBotIncidencias();
            }
        }

    };

    /**
     * Resets retraso_act_b_web to retraso_ini_b_web and sets the navigation, route and loop flags
     * in Valores before opening Principal and finishing.
     */
    private void marcaBotRuta() {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.navega = true;
        Valores.pulsadoRuta = true;
        Valores.bucle_web = true;
        Intent irAPrincipal = new Intent(this, Principal.class);
        startActivity(irAPrincipal);
        finish();
    }

    /**
     * Clears Valores.clickNoticia, then opens Noticias and finishes this screen.
     */
    private void marcaBotNoticia() {
        Valores.clickNoticia = false;
        Intent newIntentNoti = new Intent(this, Noticias.class);
        startActivity(newIntentNoti);
        finish();
    }

    /**
     * Clears Valores.clickIncidencia, then opens IncidenciasTipos and finishes this screen.
     */
    private void marcaBotIncidencias() {
        Valores.clickIncidencia = false;
        Intent newIntentInc = new Intent(this, IncidenciasTipos.class);
        startActivity(newIntentInc);
        finish();
    }

    /**
     * Back leaves without saving, the same as the back button: clears Valores.de_opciones, opens
     * Ajustes and finishes.
     */
    @Override
    public void onBackPressed() {
        Valores.de_opciones = false;
        startActivity(new Intent(this, Ajustes.class));
        finish();
    }

    @Override
    protected void onResume() {
        // Marks the app as running, both in Valores and in the stored app_funcionando flag. It
        // also records this activity as the current one, which onDestroy checks before clearing.
        Valores.funcionando = true;
        SharedPreferences settings = getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();

        Valores.activity_funcionando = this;
        Valores.activity_nombre = "ANotificaciones";
        super.onResume();
    }

    /**
     * Clears what onResume set, while this is still the current activity, and unregisters the
     * receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        // If a newer screen already replaced the record, its state is left alone.
        if (Valores.activity_funcionando == this) {
            Valores.funcionando = false;
            SharedPreferences settings = getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("app_funcionando", Valores.funcionando);
            editor.commit();

            Valores.activity_funcionando = null;
            Valores.activity_nombre = "";
        }
        if (activityReceiver != null) unregisterReceiver(activityReceiver);
        super.onDestroy();
    }

    /**
     * Builds and shows a non-cancelable dialog with an indeterminate progress bar and a message
     * beside it, returning it for the caller to dismiss. An empty message becomes "Conectando
     * ...".
     */
    public AlertDialog setProgressDialog(String mensaje) {
        LinearLayout llPadding = new LinearLayout(this);
        llPadding.setOrientation(LinearLayout.HORIZONTAL);
        llPadding.setPadding(30, 30, 30, 30);
        llPadding.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;
        llPadding.setLayoutParams(llParam);

        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, 30, 0);
        // The bar shares the container's params; llParam is then replaced so the text view gets
        // its own centered params.
        progressBar.setLayoutParams(llParam);

        llParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;
        TextView tvText1 = new TextView(this);

        if (mensaje.equals("")) mensaje = "Conectando ...";
        // The tag lets the text view be found later with findViewWithTag.
        tvText1.setTag("_txt_dialog_");
        tvText1.setText(mensaje);
        tvText1.setTextColor(Color.parseColor("#000000"));
        tvText1.setTextSize(20);
        tvText1.setLayoutParams(llParam);

        llPadding.addView(progressBar);
        llPadding.addView(tvText1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(llPadding);

        AlertDialog dialog = builder.create();
        dialog.show();
        // The window exists only after show. Its width and height are set to wrap content so the
        // dialog shrinks to the bar and text.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
        }
        return dialog;
    }
}
