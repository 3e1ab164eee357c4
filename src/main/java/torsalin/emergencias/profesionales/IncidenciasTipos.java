package torsalin.emergencias.profesionales;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class IncidenciasTipos extends Activity {

    /**
     * Loaded from the asset folder in onCreate and applied to the title, the back button and every
     * row built later, so it must be set before any rendering runs.
     */
    Typeface font;
    TableLayout tl;
    Button buttonSalir;

    /**
     * Application context kept statically so OkHttp callbacks and the download task can reach
     * preferences, broadcasts and toasts; it is assigned in onCreate, so nothing that uses it may
     * run before that.
     */
    private static Context context;

    String[][] todos_tipos_incidencias, todas_incidencias;

    /**
     * Progress dialogs for the category request and the incident request; each is dismissed and
     * nulled when its request ends or the screen is left, and a new one is created rather than the
     * old one reused.
     */
    private CustomAlert customAlertSecciones = null;
    private CustomAlert customAlertIncidencias = null;


    // Alert para el visor de documentos
    private AlertDialog NavegaDialog = null;

    // para la barra de progreso
    LayoutInflater pBarInflater = null;
    /**
     * Views of the download progress dialog, filled in by DownloadFromUrl and nulled again when
     * the download ends or is cancelled; onProgressUpdate writes to pBar, txtpBar0 and txtpBar2
     * while they are set.
     */
    View pBarLayout = null;
    TextView txtpBar0 = null, txtpBar2 = null, txtpBar4= null;
    ProgressBar pBar = null;
    AlertDialog.Builder pBarAlertBuilder = null;
    AlertDialog pBarAlert = null;
    /**
     * Assigned by doInBackground when the output file is opened and read by onPostExecute to
     * decide whether a finished download exists.
     */
    File mediaFile;
    /**
     * Source URL and local destination of the current download, set by DownloadFromUrl before the
     * task starts and read by the task and by the cancel listeners, which delete a partial file at
     * PATH_D.
     */
    String url_origen="";
    String PATH_D ="";
    /**
     * Kept so the cancel listener installed in onPreExecute can cancel the running task and drop
     * it.
     */
    DownloadFileAsync downloadAsyncTask = null;
    OkHttpClient client;

    /**
     * Reacts to in-app broadcasts with action ToActivity by reading the msj extra and leaving this
     * screen for the one its prefix names: route messages open Principal, news messages open
     * Noticias and incident messages open a fresh IncidenciasTipos.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action != null && action.equalsIgnoreCase("ToActivity")) {
                // Obtenemos el mensaje de la notificación recibida
                Bundle bundle = intent.getExtras();
                String msj = bundle.getString("msj");
                // The route check stands apart from the chain below, but a message can start with
                // only one of these prefixes, so at most one branch navigates.
                if(msj != null && msj.trim().startsWith("Nueva ruta recibida.")) {
                    marcaBotRuta();
                }
                if(msj != null && msj.trim().startsWith("Nueva noticia recibida.")) {
                    marcaBotNoticia();
                } else if(msj != null && msj.trim().startsWith("Nueva Incidencia recibida.")) {
                    marcaBotIncidencias();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below; the framework throws if a window feature is
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
        if (activityReceiver != null) {
            IntentFilter intentFilter = new IntentFilter("ToActivity");
            ContextCompat.registerReceiver(this, activityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // Resets the id bookkeeping for this screen: procesa_incidencias raises ultima_noticia_id
        // to the largest id it sees, and muestra_incidencias replaces primera_noticia_id only
        // while it still holds -1.
        Valores.primera_noticia_id = "-1";
        Valores.ultima_noticia_id = "0";
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.activity_incidencias_tipos, null);
        setContentView(textEntryView);
        font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        tl = (TableLayout)findViewById(R.id.tabla_incidencias_tipo);
        TextView titulo = findViewById(R.id.titulo);
        IncidenciasTipos.context = getApplicationContext();
        buttonSalir = findViewById(R.id.buttonAnteriorN);
        font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        titulo.setTypeface(font);
        buttonSalir.setTypeface(font);
        // pedir_nuevas starts true here; the incident path clears it, and procesa_incidencias uses
        // it to choose which empty-result message to show.
        Valores.pedir_nuevas = true;
        // Empty rather than null because push copies from it without a null check; categories from
        // the reply are appended to this array.
        todos_tipos_incidencias = new String[0][0];
        Valores.ultima_noticia_id = "0";
        if(customAlertSecciones != null) {
            customAlertSecciones = null;
        }
        // Stays on screen until procesa_tipoInci, a missing permission, an ERROR reply on a
        // finishing activity or the no-data path dismisses it.
        customAlertSecciones = new CustomAlert(IncidenciasTipos.this, "Solicitando secciones al servidor...");
        customAlertSecciones.show();
        // Después de un breve retraso ejecutamos una función
        final android.os.Handler handler = new android.os.Handler();
        // The pause lets the layout and the progress dialog appear before iniciaTodo runs;
        // TIEMPO_ESPERA_LENTO is the same pause used before most steps in this class.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                iniciaTodo();
            }
        }, Valores.TIEMPO_ESPERA_LENTO);
    }
    /**
     * Gates the first request on storage access: below Android 13 READ_EXTERNAL_STORAGE must be
     * granted, and from Android 13 on the check is skipped. Without the permission the progress
     * dialog is removed and an explanation dialog asks for it with request code 115, and
     * onRequestPermissionsResult continues the flow. On the granted path the first
     * muestra_tipos_incidenciass call sees the empty array from onCreate, so it only records the
     * running flag before marcaBotMasTipos starts the request loop.
     */
    private void iniciaTodo() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Si no tenemos permiso de READ_EXTERNAL_STORAGE
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Miramos si el usuario rechazó el permiso
                if (ActivityCompat.shouldShowRequestPermissionRationale(IncidenciasTipos.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Mostramos mensaje de explicación de manera asíncrona
                    if(customAlertSecciones != null) {
                        customAlertSecciones.cancel();
                        customAlertSecciones = null;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenciasTipos.this);
                            builder.setTitle("ATENCIÓN");
                            // Non-cancelable, so the only way out is OK, which opens the system
                            // permission prompt with request code 115.
                            builder.setMessage("Es necesario dar permiso de acceso al almacenamiento del teléfono para poder mostrar las incidencias.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            ActivityCompat.requestPermissions(IncidenciasTipos.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 115);
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                } else {
                    // Pedimos permiso de forma normal
                    customAlertSecciones.cancel();
                    customAlertSecciones = null;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenciasTipos.this);
                            builder.setTitle("ATENCIÓN");
                            builder.setMessage("Es IMPRESCINDIBLE dar permiso de lectura en el almacenamiento del teléfono para poder recibir y mostrar las Incidencias.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            ActivityCompat.requestPermissions(IncidenciasTipos.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 115);
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            } else {// Ya tenemos permiso
                muestra_tipos_incidenciass();
                marcaBotMasTipos();
            }
        } else {
            muestra_tipos_incidenciass();
            marcaBotMasTipos();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for code 115 continues; a refusal leaves the screen with no rows, no
        // progress dialog and no request loop, since iniciaTodo already dismissed the dialog.
        if (requestCode == 115 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            muestra_tipos_incidenciass();
            marcaBotMasTipos();
        }
    }
    /**
     * Checks once, TIEMPO_ESPERA minus 7400 ms after sending, unless a reply has set
     * Valores.recibido by then, as Noticias does.
     */
    private void esperaRecibido(final android.os.Handler handler) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nos aseguramos que si se ha pulsado el bot de buscar más en web volvemos a su estado original
                if (!Valores.recibido && Valores.bucle_noticias && Valores.retraso_act_b_web != Valores.retraso_ini_b_web) {
                    // Switching the loop off makes later retries end at the bucle_noticias check;
                    // a reply that still arrives with the marker is processed normally.
                    Valores.bucle_noticias = false;
                    Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                    Valores.nuevasNoticias = "";
                    String cadena = "ATENCIÓN: No hay conexión de datos. No es posible recibir Incidencias. Vuelva a intentarlo con más cobertura de datos.";
                    muestra_resultado(cadena);
                }
            }
        }, Valores.TIEMPO_ESPERA - 7400);
    }

    public void onPulsado(View btn) {
        // Only the buttonAnteriorN id is handled; any other view passed in is ignored. Clearing
        // the loop flags keeps a pending request from scheduling another attempt after the screen
        // is gone.
        if (btn.getId() == R.id.buttonAnteriorN) {
            if (Valores.mToast != null) {
                Valores.mToast.cancel();
                Valores.mToast = null;
            }
            Valores.navega = false;
            Valores.bucle_noticias = false;
            Valores.pulsadoRuta = false;
            Intent i = new Intent(IncidenciasTipos.this, IncidenciasMenu.class);
            startActivity(i);
            finish();
        }
    }
    private void marcaBotMasTipos() {
        // Arms the category loop because bucle_pedir_masTipos sends only while bucle_noticias is
        // true and nuevasNoticias is empty; the delay restarts from its initial value.
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.bucle_noticias = true;
        Valores.nuevasNoticias = "";
        bucle_pedir_masTipos();
    }
    private void desMarcaBotMasTipos() {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.clickHistorial = false;
        Valores.bucle_noticias = false;
    }
    /**
     * Schedules one category request after retraso_act_b_web and, through its callbacks, the next
     * attempt, until a reply with the INCI marker arrives or the loop is switched off. A non-empty
     * nuevasNoticias also blocks it, so a waiting payload is not replaced by a new request. When
     * the loop is off it only clears pedir_nuevas. The Handler is built without a Looper argument,
     * so this must be called on a thread with a Looper, which is why the callbacks below move to
     * the UI thread before calling back in.
     */
    public void bucle_pedir_masTipos() {
        if (Valores.bucle_noticias && Valores.nuevasNoticias.equals("")) {
            if (Valores.mToast != null) {
                Valores.mToast.cancel();
                Valores.mToast = null;
            }
            // Después de un breve retraso ejecutamos una función
            final android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When Funciones.hayDatos returns false no request is sent; the else branch
                    // shows a message and returns to IncidenciasMenu after a pause.
                    if (Funciones.hayDatos(getApplicationContext())) {
                        // Usando la nueva forma
                        Log.e("IncidenciasTipos", "IncidenciasTipos NUEVA FORMA bucle_pedir_masTipos");
                        // A new client per attempt, with long connect and write timeouts; the 20 s
                        // read timeout bounds how long a started reply may stall.
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(40, TimeUnit.SECONDS) // Aumenta el tiempo de conexión inicial
                                .readTimeout(20, TimeUnit.SECONDS)    // Aumenta el tiempo de espera para lectura de datos
                                .writeTimeout(40, TimeUnit.SECONDS)   // Aumenta el tiempo para escribir datos al servidor
                                .build();
                        // The reply to the tipos_incidencias field, carrying the vehicle id, is
                        // parsed as the category list; ident is a fresh value from
                        // Valores.generaIdent on each attempt.
                        FormBody formBody = new FormBody.Builder()
                                .add("tipos_incidencias", Valores.vehiculo_id)
                                .add("ident", Valores.generaIdent())
                                .build();
                        Request request = new Request.Builder()
                                .url("https://servidor.example/admin/getTelfProIncidencias.php")
                                .post(formBody)
                                .header("User-Agent","Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                                .build();
                        // enqueue returns at once and runs the callback on an OkHttp worker
                        // thread, which is why each callback checks the thread before touching
                        // views or handlers.
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException e) {
                                Log.e("IncidenciasTipos", "IncidenciasTipos 597 onFailure: " + e.getMessage());
                                // Transport failures retry with the delay unchanged; the retry
                                // goes through the UI thread because bucle_pedir_masTipos creates
                                // its Handler on the calling thread.
                                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                    Log.d("IncidenciasTipos", "IncidenciasTipos Main Thread en onFailure");
                                    if (!isFinishing()) {
                                        bucle_pedir_masTipos();
                                    }
                                } else {
                                    Log.d("IncidenciasTipos", "IncidenciasTipos Not Main Thread en onFailure");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isFinishing()) {
                                                bucle_pedir_masTipos();
                                            }
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onResponse(Call call, final Response response) {
                                final boolean en_hilo_principal;
                                // Verificar si se está ejecutando en el hilo principal de UI
                                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                    Log.d("IncidenciasTipos", "IncidenciasTipos Main Thread en onResponse");
                                    en_hilo_principal = true;
                                } else {
                                    Log.d("IncidenciasTipos", "IncidenciasTipos Not Main Thread en onResponse");
                                    en_hilo_principal = false;
                                }
                                try {
                                    // Only a plain 200 that is not a redirect counts as a reply;
                                    // any other status takes the branch at the end, which retries
                                    // with the slower delay.
                                    if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK && !response.isRedirect()) {
                                        // Leer todo el cuerpo de la respuesta como una cadena
                                        String responseString;
                                        if (response.body() != null) {
                                            // string() reads the whole body and may throw
                                            // IOException, which the catch below treats as a
                                            // failed attempt; a missing body is handled as an
                                            // ERROR reply.
                                            responseString = response.body().string();
                                        } else {
                                            responseString = "ERROR null";
                                        }
                                        // Procesar la respuesta aquí, ahora que es una cadena válida
                                        final String respuesta = responseString.trim();
                                        Log.e("IncidenciasTipos", "IncidenciasTipos 646 response:" + responseString);
                                        // ERROR replies switch to retraso_nor_b_web and try again;
                                        // when the activity is finishing the loop ends and the
                                        // category dialog is closed instead.
                                        if (respuesta.startsWith("ERROR")) {
                                            if (!en_hilo_principal) {
                                                // Continuamos sobre el hilo de la app
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                        if (!isFinishing()) {
                                                            bucle_pedir_masTipos();
                                                        } else {
                                                            if(customAlertSecciones != null) {
                                                                customAlertSecciones.dismiss();
                                                                customAlertSecciones = null;
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                if (!isFinishing()) {
                                                    bucle_pedir_masTipos();
                                                } else {
                                                    if(customAlertSecciones != null) {
                                                        customAlertSecciones.dismiss();
                                                        customAlertSecciones = null;
                                                    }
                                                }
                                            }
                                        } else {
                                            if (!en_hilo_principal) {
                                                // Continuamos sobre el hilo de la app
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Replies carry a prefix, the marker and a payload
                                                        // after INCI: and one space; e.g. TorsaLinCond:INCI:
                                                        // NADA splits into [TorsaLinCond:, NADA]. NADA means
                                                        // no categories, BAJA logs the device out, and
                                                        // anything else is decoded from Base64 into UTF-8
                                                        // text for procesa_tipoInci.
                                                        if (respuesta.contains("TorsaLinCond:INCI:")) {
                                                            String[] tempi = respuesta.split("INCI: ");
                                                            if (tempi.length > 1 && !tempi[1].trim().equals("")) {
                                                                // Each outcome here stops the loop, restores the
                                                                // initial delay and sets recibido, so the pending
                                                                // esperaRecibido check stays silent.
                                                                if (tempi[1].trim().equals("NADA")) {
                                                                    Valores.bucle_noticias = false;
                                                                    Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                    Valores.nuevasNoticias = "";
                                                                    Valores.recibido = true;
                                                                    procesa_tipoInci();
                                                                } else if (tempi[1].trim().equals("BAJA")) {
                                                                    // commit writes logueado=false synchronously before
                                                                    // Funciones.eliminaConfiguracion clears the stored
                                                                    // configuration; the alert then sends the user to
                                                                    // Presentacion once they press OK.
                                                                    SharedPreferences.Editor editor = context.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE).edit();
                                                                    Valores.pedir_nuevas = false;
                                                                    Valores.bucle_noticias = false;
                                                                    Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                    Valores.logueado = false;
                                                                    Valores.nuevasNoticias = "";
                                                                    editor.putBoolean("logueado", Valores.logueado);
                                                                    editor.commit();
                                                                    Funciones.eliminaConfiguracion(context);
                                                                    Valores.recibido = true;
                                                                    showAlert("No tiene permiso de acceso", Presentacion.class, false);
                                                                } else if (!tempi[1].trim().equals("")) {
                                                                    // The decoded bytes become the payload buffer that
                                                                    // procesa_tipoInci reads and empties.
                                                                    byte[] valueDecoded = Base64.decode(tempi[1].trim(), Base64.DEFAULT);
                                                                    try {
                                                                        Valores.bucle_noticias = false;
                                                                        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                        Valores.nuevasNoticias = new String(valueDecoded, "UTF-8");
                                                                        Valores.recibido = true;
                                                                        procesa_tipoInci();
                                                                    } catch (UnsupportedEncodingException e) {
                                                                        Valores.bucle_noticias = false;
                                                                        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                        Valores.nuevasNoticias = "";
                                                                        Valores.recibido = true;
                                                                        procesa_tipoInci();
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            // A successful reply without the marker is retried
                                                            // with the slower delay.
                                                            Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                            bucle_pedir_masTipos();
                                                        }
                                                    }
                                                });
                                            } else {// ESTAMOS EN EL HILO DE LA APP
                                                // Same handling as the block above, run directly
                                                // because the callback is already on the UI thread.
                                                if (respuesta.contains("TorsaLinCond:INCI:")) {
                                                    String[] tempi = respuesta.split("INCI: ");
                                                    if (tempi.length > 1 && !tempi[1].trim().equals("")) {
                                                        if (tempi[1].trim().equals("NADA")) {
                                                            Valores.bucle_noticias = false;
                                                            Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                            Valores.nuevasNoticias = "";
                                                            Valores.recibido = true;
                                                            procesa_tipoInci();
                                                        } else if (tempi[1].trim().equals("BAJA")) {
                                                            SharedPreferences.Editor editor = context.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE).edit();
                                                            Valores.pedir_nuevas = false;
                                                            Valores.bucle_noticias = false;
                                                            Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                            Valores.logueado = false;
                                                            Valores.nuevasNoticias = "";
                                                            editor.putBoolean("logueado", Valores.logueado);
                                                            editor.commit();
                                                            Funciones.eliminaConfiguracion(context);
                                                            Valores.recibido = true;
                                                            showAlert("No tiene permiso de acceso", Presentacion.class, false);
                                                        } else if (!tempi[1].trim().equals("")) {
                                                            byte[] valueDecoded = Base64.decode(tempi[1].trim(), Base64.DEFAULT);
                                                            try {
                                                                Valores.bucle_noticias = false;
                                                                Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                Valores.nuevasNoticias = new String(valueDecoded, "UTF-8");
                                                                Valores.recibido = true;
                                                                procesa_tipoInci();
                                                            } catch (UnsupportedEncodingException e) {
                                                                Valores.bucle_noticias = false;
                                                                Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                Valores.nuevasNoticias = "";
                                                                Valores.recibido = true;
                                                                procesa_tipoInci();
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                    bucle_pedir_masTipos();
                                                }
                                            }
                                        }
                                    } else {
                                        // Non-200 or redirected replies retry with the slower
                                        // delay unless the activity is finishing.
                                        if (!en_hilo_principal) {
                                            // Continuamos sobre el hilo de la app
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                    if (!isFinishing()) {
                                                        bucle_pedir_masTipos();
                                                    }
                                                }
                                            });
                                        } else {
                                            Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                            if (!isFinishing()) {
                                                bucle_pedir_masTipos();
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    // Raised while reading the body; handled like a failed status,
                                    // with the slower delay and a retry.
                                    Log.e("IncidenciasTipos", "IncidenciasTipos 697 IOException e:" + e);
                                    // Verificar si se está ejecutando en el hilo principal de UI
                                    if (!en_hilo_principal) {
                                        // Continuamos sobre el hilo de la app
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                if (!isFinishing()) {
                                                    bucle_pedir_masTipos();
                                                }
                                            }
                                        });
                                    } else {
                                        Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                        if (!isFinishing()) {
                                            bucle_pedir_masTipos();
                                        }
                                    }
                                }
                            }
                        });
                        // Arms the single timeout check for this attempt; every retry runs this
                        // method again and arms its own.
                        esperaRecibido(handler);
                    } else {
                        // No request is sent; after the message and a pause, both progress dialogs
                        // are closed, the loop flags cleared and the screen returns to
                        // IncidenciasMenu.
                        Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                        String cadena = "ATENCIÓN: No hay conexión de datos. No es posible recibir Incidencias.";
                        muestra_resultado(cadena);
                        // Después de un breve retraso ejecutamos una función
                        final android.os.Handler handler = new android.os.Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Valores.mToast != null) {
                                    Valores.mToast.cancel();
                                    Valores.mToast = null;
                                }
                                if(customAlertSecciones != null) {
                                    customAlertSecciones.dismiss();
                                    customAlertSecciones = null;
                                }
                                if(customAlertIncidencias != null) {
                                    customAlertIncidencias.dismiss();
                                    customAlertIncidencias = null;
                                }
                                Valores.navega = false;
                                Valores.bucle_noticias = false;
                                Valores.pulsadoRuta = false;
                                Intent i = new Intent(IncidenciasTipos.this, IncidenciasMenu.class);
                                startActivity(i);
                                finish();
                            }
                        }, Valores.TIEMPO_ESPERA_LENTO);
                    }
                }
            }, Valores.retraso_act_b_web);
        } else {
            // Reached when the loop is off or a payload is still waiting; nothing is sent.
            Valores.pedir_nuevas = false;
        }
    }
    /**
     * Consumes the payload buffer filled by the category loop: items are split on #%# and each
     * must hold exactly two #$#-separated fields, code then name, while others are skipped. For
     * example 7#$#Uno#%#9#$#Dos appends [7, Uno] and [9, Dos]. Rows are drawn after a pause, and
     * an empty buffer only shows a toast. The buffer is cleared first so bucle_pedir_masTipos may
     * send again.
     */
    public void procesa_tipoInci() {
        final String cadena_incidencias = Valores.nuevasNoticias;
        Valores.nuevasNoticias = "";
        if (!cadena_incidencias.trim().equals("")) {
            String[] items = cadena_incidencias.trim().split("#%#");
            for (int j = 0; j < items.length; j++) {
                // The $ is escaped because split takes a regular expression, where $ is an end
                // anchor.
                String[] datos = items[j].trim().split("#\\$#");
                if (datos != null && datos.length == 2) {
                    todos_tipos_incidencias = push(todos_tipos_incidencias, datos[0], datos[1]);
                }
            }
            // Después de un breve retraso ejecutamos una función
            final android.os.Handler handler = new android.os.Handler();
            // Rendering waits one more pause; the category dialog below is closed before this
            // runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    muestra_tipos_incidenciass();
                }
            }, Valores.TIEMPO_ESPERA_LENTO);
        } else {
            if (Valores.mToast != null) {
                Valores.mToast.cancel();
                Valores.mToast = null;
            }
            if (Valores.pedir_nuevas) {
                String cadena = "No hay Incidencias";
                Valores.mToast = Toast.makeText(this, cadena, Toast.LENGTH_SHORT);
            } else {
                String cadena = "No hay Incidencias";
                Valores.mToast = Toast.makeText(this, cadena, Toast.LENGTH_SHORT);
            }
            // pedir_nuevas is cleared once the empty result has been reported.
            Valores.mToast.show();
            Valores.pedir_nuevas = false;
        }
        // Closed on both paths, whether or not rows were found.
        if(customAlertSecciones != null) {
            customAlertSecciones.dismiss();
            customAlertSecciones = null;
        }
    }
    /**
     * Records the running flag in settingsCond.dat, then appends one row per category to the
     * table; it does not clear the table first, so each call adds every entry again. Each row
     * keeps the category code in a hidden view and has its own inner table for incidents, and
     * tapping the name toggles that category after a pause. When Valores.tipo_inci_id names one of
     * the codes, that category opens on its own once all rows exist, and the id is then cleared.
     */
    private void muestra_tipos_incidenciass() {
        Valores.funcionando = true;
        SharedPreferences.Editor editor = this.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE).edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();
        TextView txtNombre;
        int x = todos_tipos_incidencias.length;
        if (x > 0) {
            int j = 0;
            LinearLayout cuerpo = null;
            LinearLayout cuerpoAbrir = null;
            TextView txtId;
            TableLayout tabla = null;
            TableLayout tablaAbrir = null;
            do {
                // Each row's views are captured in final locals so its click listener toggles the
                // row it was built with, not the last one built.
                final String cod = todos_tipos_incidencias[j][0];
                final String seccion = todos_tipos_incidencias[j][1];
                TableRow tr = (TableRow) LayoutInflater.from(this).inflate(R.layout.fila_incidencias_tipos, null);
                tabla = tr.findViewById(R.id.tabla_incidencias);
                cuerpo = tr.findViewById(R.id.cuerpoBoton);
                txtNombre = tr.findViewById(R.id.txt1);
                txtNombre.setTypeface(font);
                txtId = tr.findViewById(R.id.txt2);
                txtId.setText(cod);
                // The code stays in a hidden view and the click listener reads it back from there
                // rather than from cod.
                txtId.setVisibility(View.GONE);
                txtNombre.setText(seccion);
                txtNombre.setMovementMethod(LinkMovementMethod.getInstance());
                txtNombre.setVisibility(View.VISIBLE);
                txtNombre.setClickable(true);
                // Remembers the row whose code equals the preselected id, both sides trimmed; if
                // several rows match, the last one wins.
                if(!Valores.tipo_inci_id.trim().equals("") && Valores.tipo_inci_id.trim().equals(cod.trim())) {
                    tablaAbrir = tabla;
                    cuerpoAbrir = cuerpo;
                }
                tl.addView(tr);
                final LinearLayout cuerpoBoton = cuerpo;
                final TextView txtIdTipo = txtId;
                final TableLayout tl_incidencias = tabla;
                txtNombre.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Después de un breve retraso ejecutamos una función
                        final android.os.Handler handler = new android.os.Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cargaIncidencias(txtIdTipo.getText().toString(),cuerpoBoton, tl_incidencias);
                            }
                        }, Valores.TIEMPO_ESPERA_LENTO);
                    }
                });
            } while (++j < x);
            Long t = System.currentTimeMillis();
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (j < x && t + Valores.TIEMPO_ESPERA > System.currentTimeMillis());
            // Opens the preselected category only if its row was found; clearing tipo_inci_id
            // afterwards keeps a later rendering from opening it again.
            if(!Valores.tipo_inci_id.trim().equals("") && cuerpoAbrir != null && tablaAbrir != null) {
                cargaIncidencias(Valores.tipo_inci_id.trim(), cuerpoAbrir, tablaAbrir);
                Valores.tipo_inci_id = "";
            }
        }
    }
    /**
     * Toggles one category row, using a child TextView of cuerpoBoton with id txtPulsado as its
     * state: 0 for closed, 1 for open; a row without such a child does nothing. Opening sets the
     * pressed border and starts the incident request for id into tl_incidencias. Closing restores
     * the normal border and removes the drawn incident rows, while their entries stay in
     * todas_incidencias, so reopening fetches and appends again.
     */
    private void cargaIncidencias(String id, LinearLayout cuerpoBoton, TableLayout tl_incidencias) {
        int count = cuerpoBoton.getChildCount();
        for (int o = 0; o < count; o++) {
            View v = cuerpoBoton.getChildAt(o);
            if (v instanceof TextView) {
                TextView tView = (TextView) v;
                if (tView.getId() == R.id.txtPulsado) {
                    if (tView.getText().toString().trim().equals("0")) {
                        cuerpoBoton.setBackgroundResource(R.drawable.borde_pulsado);
                        marcaBotMasInci(id, tl_incidencias);
                        tView.setText("1");
                    } else {
                        cuerpoBoton.setBackgroundResource(R.drawable.borde_boton);
                        tView.setText("0");
                        tl_incidencias.removeAllViews();
                        for (int k = 0; k < tl_incidencias.getChildCount(); k++) {
                            tl_incidencias.removeView((TableRow) tl_incidencias.getChildAt(k));
                        }
                    }
                }
            }
        }
    }
    /**
     * Builds a non-cancelable message on the UI thread, so callers on worker threads may call it
     * directly. OK ends the whole process when salir is set, otherwise opens donde_ir and finishes
     * this screen when it is given, and with neither it only closes the dialog.
     */
    public void showAlert(final String retorno, final Class donde_ir, final boolean salir) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(IncidenciasTipos.this);
                builder.setTitle("ATENCIÓN");
                builder.setMessage(retorno)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if(salir) {
                                    IncidenciasTipos.this.finish();
                                    // System.exit ends the whole process, not only this activity.
                                    System.exit(0);
                                } else if(donde_ir != null) {
                                    Intent i = new Intent(IncidenciasTipos.this, donde_ir);
                                    IncidenciasTipos.this.startActivity(i);
                                    IncidenciasTipos.this.finish();
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
    /**
     * A plain short toast; it is not stored in Valores.mToast, so the cancel calls elsewhere do
     * not reach it.
     */
    public void muestra_resultado(String Mensaje) {
        Toast.makeText(this, Mensaje, Toast.LENGTH_SHORT).show();
    }
    /**
     * Returns a new array one row longer holding the old row references plus {push1, push2} at the
     * end; e.g. 2 rows in gives 3 out with row 2 new. Unlike pushIncidencias it needs a non-null
     * array, which onCreate provides.
     */
    private static String[][] push(String[][] array, String push1, String push2) {
        String[][] longerArray = new String[array.length+1][2];
        System.arraycopy(array, 0, longerArray, 0, array.length);
        longerArray[array.length][0] = push1;
        longerArray[array.length][1] = push2;
        return longerArray;
    }
    /**
     * Arms the incident loop for category cod the way marcaBotMasTipos arms the category loop,
     * also clearing pedir_nuevas, then shows the incident dialog. The first attempt is only
     * posted, not run, so the dialog is on screen before any reply can arrive.
     */
    private void marcaBotMasInci(String cod, TableLayout lay) {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.bucle_noticias = true;
        Valores.nuevasNoticias = "";
        Valores.pedir_nuevas = false;
        bucle_pedir_masInci(cod, lay);
        if(customAlertIncidencias != null) {
            customAlertIncidencias.dismiss();
            customAlertIncidencias = null;
        }
        customAlertIncidencias = new CustomAlert(IncidenciasTipos.this, "Solicitando incidencias al servidor...");
        customAlertIncidencias.show();
    }
    /**
     * Runs first on each non-marker or marker reply in pedir_masInci, leaving bucle_noticias false
     * unless a later branch there sets it again to keep retrying.
     */
    private void desMarcaBotMasInci() {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.clickHistorial = false;
        Valores.bucle_noticias = false;
    }
    /**
     * Posts pedir_masInci on the main looper after TIEMPO_ESPERA_LENTO, and pedir_masInci waits
     * another retraso_act_b_web before sending, so each attempt starts after the sum of both
     * pauses. The explicit main Looper lets OkHttp callbacks call this directly from their worker
     * threads, as onFailure and the ERROR branch do. Nothing is sent while the loop is off or a
     * payload is waiting.
     */
    public void bucle_pedir_masInci(String cod, TableLayout lay) {
        if (Valores.bucle_noticias && Valores.nuevasNoticias.equals("")) {
            if (Valores.mToast != null) {
                Valores.mToast.cancel();
                Valores.mToast = null;
            }
            // Después de un breve retraso ejecutamos una función en el hilo principal
            final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            final String cod_pedido = cod;
            final TableLayout tlInci = lay;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pedir_masInci(cod_pedido, tlInci);
                }
            }, Valores.TIEMPO_ESPERA_LENTO);
        } else {
            Valores.pedir_nuevas = false;
        }
    }
    /**
     * Sends one incident request for category cod and decides from the reply whether to retry,
     * draw or stop. Its Handler is created on the calling thread, which is the main thread because
     * bucle_pedir_masInci posts this call there.
     */
    private void pedir_masInci(String cod, TableLayout lay) {
        final android.os.Handler handler = new android.os.Handler();
        final String cod_pedido = cod;
        final TableLayout tlInci = lay;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Funciones.hayDatos(getApplicationContext())) {
                    // Usando la nueva forma
                    Log.e("IncidenciasTipos", "IncidenciasTipos NUEVA FORMA pedir_masInci");
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(40, TimeUnit.SECONDS) // Aumenta el tiempo de conexión inicial
                            .readTimeout(20, TimeUnit.SECONDS)    // Aumenta el tiempo de espera para lectura de datos
                            .writeTimeout(40, TimeUnit.SECONDS)   // Aumenta el tiempo para escribir datos al servidor
                            .build();
                    // The category travels together with the vehicle id as vehiculo_id:cod, e.g.
                    // 12 and 5 give 12:5, to the same script used for categories.
                    FormBody formBody = new FormBody.Builder()
                            .add("id_tipo_incidencias", Valores.vehiculo_id + ":" + cod_pedido)
                            .add("ident", Valores.generaIdent())
                            .build();
                    Request request = new Request.Builder()
                            .url("https://servidor.example/admin/getTelfProIncidencias.php")
                            .post(formBody)
                            .header("User-Agent","Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                            .build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            Log.e("IncidenciasTipos", "IncidenciasTipos 1203 onFailure: " + e.getMessage());
                            // Runs on an OkHttp thread; the retry goes out with the slower delay
                            // and reaches the main thread through bucle_pedir_masInci.
                            Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                            if (!isFinishing()) {
                                bucle_pedir_masInci(cod_pedido, tlInci);
                            }
                        }
                        @Override
                        public void onResponse(Call call, final Response response) {
                            final boolean en_hilo_principal;
                            // Verificar si se está ejecutando en el hilo principal de UI
                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                Log.d("IncidenciasTipos", "IncidenciasTipos Main Thread en onResponse");
                                en_hilo_principal = true;
                            } else {
                                Log.d("IncidenciasTipos", "IncidenciasTipos Not Main Thread en onResponse");
                                en_hilo_principal = false;
                            }
                            try {
                                if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK && !response.isRedirect()) {
                                    // Leer todo el cuerpo de la respuesta como una cadena
                                    String responseString;
                                    if (response.body() != null) {
                                        responseString = response.body().string();
                                    } else {
                                        responseString = "ERROR null";
                                    }
                                    // Procesar la respuesta aquí, ahora que es una cadena válida
                                    final String respuesta = responseString.trim();
                                    Log.e("AccesosFirma", "AcesosFirma 646 response:" + responseString);
                                    // ERROR replies retry from this worker thread;
                                    // desMarcaBotMasInci clears the loop flag, so it is set again
                                    // right after, or the retry would send nothing.
                                    if (respuesta.startsWith("ERROR")) {
                                        desMarcaBotMasInci();
                                        Valores.bucle_noticias = true;
                                        Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                        bucle_pedir_masInci(cod_pedido, tlInci);
                                    } else {
                                        if (!en_hilo_principal) {
                                            // Continuamos sobre el hilo de la app
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    desMarcaBotMasInci();
                                                    // Same marker format as the category reply, but a
                                                    // decoded payload holds three-field incident items,
                                                    // handed to procesa_incidencias with this row's
                                                    // inner table.
                                                    if (respuesta.contains("TorsaLinCond:INCI:")) {
                                                        String[] temp = respuesta.split("INCI: ");
                                                        if (temp.length > 1 && !temp[1].trim().equals("")) {
                                                            if (temp[1].trim().equals("NADA")) {
                                                                Valores.bucle_noticias = false;
                                                                Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                Valores.nuevasNoticias = "";
                                                                Valores.recibido = true;
                                                                procesa_incidencias(tlInci);
                                                            } else if (temp[1].trim().equals("BAJA")) {
                                                                SharedPreferences.Editor editor = context.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE).edit();
                                                                Valores.pedir_nuevas = false;
                                                                Valores.bucle_noticias = false;
                                                                Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                Valores.logueado = false;
                                                                Valores.nuevasNoticias = "";
                                                                editor.putBoolean("logueado", Valores.logueado);
                                                                editor.commit();
                                                                Funciones.eliminaConfiguracion(context);
                                                                Valores.recibido = true;
                                                                showAlert("No tiene permiso de acceso", Presentacion.class, false);
                                                            } else if (!temp[1].trim().equals("")) {
                                                                byte[] valueDecoded = Base64.decode(temp[1].trim(), Base64.DEFAULT);
                                                                try {
                                                                    Valores.bucle_noticias = false;
                                                                    Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                    Valores.nuevasNoticias = new String(valueDecoded, "UTF-8");
                                                                    Valores.recibido = true;
                                                                    procesa_incidencias(tlInci);
                                                                } catch (UnsupportedEncodingException e) {
                                                                    Valores.bucle_noticias = false;
                                                                    Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                    Valores.nuevasNoticias = "";
                                                                    Valores.recibido = true;
                                                                    procesa_incidencias(tlInci);
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // Without the marker the loop is switched back on,
                                                        // since desMarcaBotMasInci has just cleared it, and
                                                        // the request is retried with the slower delay.
                                                        Valores.bucle_noticias = true;
                                                        Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                        bucle_pedir_masInci(cod_pedido, tlInci);
                                                    }
                                                }
                                            });
                                        } else {// ESTAMOS EN EL HILO DE LA APP
                                            // Same handling as the block above, run directly
                                            // because the callback is already on the UI thread.
                                            desMarcaBotMasInci();
                                            if (respuesta.contains("TorsaLinCond:INCI:")) {
                                                String[] temp = respuesta.split("INCI: ");
                                                if (temp.length > 1 && !temp[1].trim().equals("")) {
                                                    if (temp[1].trim().equals("NADA")) {
                                                        Valores.bucle_noticias = false;
                                                        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                        Valores.nuevasNoticias = "";
                                                        Valores.recibido = true;
                                                        procesa_incidencias(tlInci);
                                                    } else if (temp[1].trim().equals("BAJA")) {
                                                        SharedPreferences.Editor editor = context.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE).edit();
                                                        Valores.pedir_nuevas = false;
                                                        Valores.bucle_noticias = false;
                                                        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                        Valores.logueado = false;
                                                        Valores.nuevasNoticias = "";
                                                        editor.putBoolean("logueado", Valores.logueado);
                                                        editor.commit();
                                                        Funciones.eliminaConfiguracion(context);
                                                        Valores.recibido = true;
                                                        showAlert("No tiene permiso de acceso", Presentacion.class, false);
                                                    } else if (!temp[1].trim().equals("")) {
                                                        byte[] valueDecoded = Base64.decode(temp[1].trim(), Base64.DEFAULT);
                                                        try {
                                                            Valores.bucle_noticias = false;
                                                            Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                            Valores.nuevasNoticias = new String(valueDecoded, "UTF-8");
                                                            Valores.recibido = true;
                                                            procesa_incidencias(tlInci);
                                                        } catch (UnsupportedEncodingException e) {
                                                            Valores.bucle_noticias = false;
                                                            Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                            Valores.nuevasNoticias = "";
                                                            Valores.recibido = true;
                                                            procesa_incidencias(tlInci);
                                                        }
                                                    }
                                                }
                                            } else {
                                                Valores.bucle_noticias = true;
                                                Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                bucle_pedir_masInci(cod_pedido, tlInci);
                                            }
                                        }
                                    }
                                } else {
                                    // Non-200 or redirected replies retry with the slower delay
                                    // unless the activity is finishing.
                                    Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                    if (!isFinishing()) {
                                        bucle_pedir_masInci(cod_pedido, tlInci);
                                    }
                                }
                            } catch (IOException e) {
                                // Raised while reading the body; handled like a failed status.
                                Log.e("AccesosFirma", "AcesosFirma 697 IOException e:" + e);
                                Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                if (!isFinishing()) {
                                    bucle_pedir_masInci(cod_pedido, tlInci);
                                }
                            }
                        }
                    });
                    // Arms the single timeout check for this attempt.
                    esperaRecibido(handler);
                } else {
                    // No request is sent; after the message and a pause, both dialogs are closed,
                    // the loop flags cleared and the screen returns to IncidenciasMenu.
                    Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                    String cadena = "ATENCIÓN: No hay conexión de datos. No es posible recibir Incidencias.";
                    muestra_resultado(cadena);
                    // Después de un breve retraso ejecutamos una función
                    final android.os.Handler handler = new android.os.Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Valores.mToast != null) {
                                Valores.mToast.cancel();
                                Valores.mToast = null;
                            }
                            if(customAlertSecciones != null) {
                                customAlertSecciones.dismiss();
                                customAlertSecciones = null;
                            }
                            if(customAlertIncidencias != null) {
                                customAlertIncidencias.dismiss();
                                customAlertIncidencias = null;
                            }
                            Valores.navega = false;
                            Valores.bucle_noticias = false;
                            Valores.pulsadoRuta = false;
                            Intent i = new Intent(IncidenciasTipos.this, IncidenciasMenu.class);
                            startActivity(i);
                            finish();
                        }
                    }, Valores.TIEMPO_ESPERA_LENTO);
                }
            }
        }, Valores.retraso_act_b_web);
    }
    /**
     * Consumes the incident payload: items split on #%# must hold exactly three #$# fields, text
     * then title then id, and are appended to todas_incidencias as {id, text, title}. While
     * parsing, ultima_noticia_id is raised to the largest numeric id seen. muestra_incidencias
     * then draws only the appended rows into lay. An empty buffer shows a toast instead, and the
     * incident dialog is closed on both paths.
     */
    public void procesa_incidencias(TableLayout lay) {
        final String cadena_incidencias = Valores.nuevasNoticias;
        Valores.nuevasNoticias = "";
        if (!cadena_incidencias.trim().equals("")) {
            String[] items = cadena_incidencias.trim().split("#%#");
            String[] datos;
            int numería = 0;
            for (int j = 0; j < items.length; j++) {
                datos = items[j].trim().split("#\\$#");
                if (datos != null && datos.length == 3) {
                    int intUltima_noticia_id = 0;
                    int intDatos2 = 0;
                    try {
                        // Ids that are not integers count as 0 on either side; e.g. stored 42 with
                        // item 17 keeps 42, while item 50 replaces it.
                        intUltima_noticia_id = Integer.parseInt(Valores.ultima_noticia_id);
                    } catch (NumberFormatException nfe) {}
                    try {
                        intDatos2 = Integer.parseInt(datos[2]);
                    } catch (NumberFormatException nfe) {}
                    Valores.ultima_noticia_id = (intUltima_noticia_id < intDatos2 ? datos[2] : Valores.ultima_noticia_id );
                    todas_incidencias = pushIncidencias(todas_incidencias, datos[2], datos[0], datos[1]);
                    // Counts only well-formed items, so it equals the number of rows just
                    // appended.
                    numería++;
                }
            }
            muestra_incidencias(numería, lay);
        } else {
            if (Valores.mToast != null) {
                Valores.mToast.cancel();
                Valores.mToast = null;
            }
            // On the path started by marcaBotMasInci pedir_nuevas was set to false, so the second
            // text is the one shown there.
            if (Valores.pedir_nuevas) {
                String cadena = "No hay incidencias nuevas";
                Valores.mToast = Toast.makeText(this, cadena, Toast.LENGTH_SHORT);
            } else {
                String cadena = "No hay incidencias anteriores";
                Valores.mToast = Toast.makeText(this, cadena, Toast.LENGTH_SHORT);
            }
            Valores.mToast.show();
            Valores.pedir_nuevas = false;
        }
        if(customAlertIncidencias != null) {
            customAlertIncidencias.dismiss();
            customAlertIncidencias = null;
        }
    }
    /**
     * Append that tolerates null: a null or empty array gives a one-row result. Otherwise the
     * existing row references are copied and {push1, push2, push3} goes last; e.g. 4 rows in gives
     * 5 out with row 4 new.
     */
    private static String[][] pushIncidencias(String[][] array, String push1, String push2, String push3) {
        int sizeArray = array == null ? 0 : array.length > 0 ? array.length : 0;
        String[][] longerArray = new String[sizeArray+1][3];
        if(sizeArray > 0) {
            System.arraycopy(array, 0, longerArray, 0, array.length);
        }
        longerArray[sizeArray][0] = push1;
        longerArray[sizeArray][1] = push2;
        longerArray[sizeArray][2] = push3;
        return longerArray;
    }
    /**
     * Draws the last numNuevas entries of todas_incidencias into lay, starting at length minus
     * numNuevas; e.g. 4 stored plus 3 new gives length 7 and draws indices 4, 5 and 6. With
     * numNuevas 0 the whole array is drawn from index 0. Each row shows a title, a body, an
     * optional author line, optional coordinates with a map button and an optional thumbnail that
     * downloads or opens its attachment.
     */
    private void muestra_incidencias(int numNuevas, TableLayout lay) {
        int x = todas_incidencias.length;
        int k = 0;
        int xLen = x;
        int kLen = k;
        if(numNuevas > 0) {
            kLen = (x - numNuevas);
            xLen = numNuevas;
        }
        TableRow[] rows;
        TextView tV, tvAdjAbrir, tVCoord;
        rows = new TableRow[xLen];
        if (xLen > 0) {
            k = 0;
            do {
                final String noticiaId = todas_incidencias[kLen][0];
                // Takes the first drawn id only while it still holds -1, the value set in
                // onCreate, so later batches leave it unchanged.
                Valores.primera_noticia_id = (!Valores.primera_noticia_id.trim().equals("") && Valores.primera_noticia_id.trim().equals("-1") ? noticiaId : Valores.primera_noticia_id);
                final String noticiaText = todas_incidencias[kLen][1];
                final String noticiaTitle = todas_incidencias[kLen][2];
                rows[k] = (TableRow) LayoutInflater.from(this).inflate(R.layout.fila_incidencias, null);
                // tV first fills the title view and is then reused for the body view txt001, which
                // every later step writes to.
                tV = rows[k].findViewById(R.id.txt000);
                tV.setText(Html.fromHtml(noticiaTitle));
                tV.setTypeface(font);
                tV = rows[k].findViewById(R.id.txt001);
                tV.setTypeface(font);
                tVCoord = rows[k].findViewById(R.id.txtCoordenadas);
                Button btnVerMapa = rows[k].findViewById(R.id.buttonVerEnMapa);
                tvAdjAbrir = rows[k].findViewById(R.id.txt003);
                tvAdjAbrir.setTypeface(font);
                // The author line stays hidden unless an author span is found below.
                tvAdjAbrir.setVisibility(View.GONE);
                final RelativeLayout rl = rows[k].findViewById(R.id.imagelayout001);
                final ImageView iv = rows[k].findViewById(R.id.iv001);
                final TextView wMark = rows[k].findViewById(R.id.wm001);
                wMark.setTypeface(font);
                wMark.setTypeface(wMark.getTypeface(), Typeface.BOLD);
                // 1 - Verificamos el autor del mensaje
                String msje = noticiaText.trim(), autor = "";
                // The author is the text between the creador span tag and the next </span>, shown
                // only when the span is closed by </span> followed by a period; e.g. Text<span
                // class='_creador_'>X</span>. gives author X and body Text. Whatever follows the
                // span is dropped from the body either way.
                if(msje.trim().contains("<span class='_creador_'>")) {
                    String[] temp = msje.trim().split("<span class='_creador_'>");
                    if(temp[1].contains("</span>.")) {
                        // OBTENEMOS EL AUTOR
                        autor = temp[1].split("</span>")[0];
                        tvAdjAbrir.setText(Html.fromHtml(autor));
                        tvAdjAbrir.setMovementMethod(LinkMovementMethod.getInstance());
                        tvAdjAbrir.setTypeface(font);
                        tvAdjAbrir.setVisibility(View.VISIBLE);
                    }
                    msje = temp[0];
                }
                // 2 - Verificamos si tenemos <br /><br /> aislado, le quitamos uno
                if (msje.trim().contains("<br />")) {
                    // split drops trailing empty pieces, so this join removes trailing <br /> runs
                    // but keeps inner ones; e.g. a<br /><br />b<br /> becomes a<br /><br />b here
                    // and a<br />b after the replacements below.
                    msje = TextUtils.join("<br />", msje.trim().split("<br />"));
                }
                // Triples are replaced before doubles; replace works left to right without
                // overlap, so four in a row also end as one.
                msje = msje.replace("<br /><br /><br />", "<br />");
                msje = msje.replace("<br /><br />", "<br />");
                // 3º verificamos si tenemos miniatura e información adicional a la imagen
                String urlAdj1 = "";
                String toolTip1 = "", toolTip2 = "";
                // A thumbnail anchor ends the body: text before it stays as msje, and the img src
                // inside it becomes urlAdj1, e.g. <a class='_thumbnail_' href='F'><img
                // src='T'/></a> gives T.
                if(msje.trim().contains("class='_thumbnail_'")) {
                    String[] temp = msje.trim().split("<a class='_thumbnail_' href='");
                    msje = temp[0];
                    urlAdj1 = temp[1].trim().split("'><img src='")[1].trim().split("'/></a>")[0].trim();
                    if(temp[1].trim().contains("<a class='_adjunto_' href='")) {
                        String[] temp2 = temp[1].trim().split("<a class='_adjunto_' href='");
                        if(temp2.length == 2) {
                            String[] temp3 = temp2[1].trim().split("'>");
                            toolTip1 = temp3[0];
                        } else if(temp2.length > 2) {
                            String[] temp3 = temp2[1].trim().split("'>");
                            String[] temp4 = temp2[2].trim().split("'>");
                            toolTip1 = temp3[0];
                            toolTip2 = temp4[0];
                        }
                    }
                }
                // An empty body leaves the body view as inflated, and coordinates are not looked
                // for.
                if(!msje.trim().equals("")) {
                    // PROCESAMOS LA COORD - LA QUITAMOS DEL TEXTO
                    if (msje.trim().contains("C44RD2N1D1S:")) {
                        // Text after the C44RD2N1D1S: marker, with <br /> tags removed, is shown
                        // and used as the map query; text before it stays as the body.
                        final String[] ext = msje.trim().split("C44RD2N1D1S:");
                        msje = ext[0];
                        if (!ext[1].trim().equals("")) {
                            ext[1] = ext[1].trim();
                            ext[1] = ext[1].replace("<br />", "");
                            tVCoord.setText(ext[1].trim());
                            final String coordenadas = ext[1];
                            btnVerMapa.setVisibility(View.VISIBLE);
                            btnVerMapa.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Valores.limpiaNavegadores();
                                    // The coordinates become the q query of a geo: URI, e.g.
                                    // 40.4,-3.7 gives geo:0,0?q=40.4,-3.7, which a map app can
                                    // resolve.
                                    String geo = String.format(Locale.ENGLISH, "geo:0,0?q=%s", coordenadas);
                                    Uri gmmIntentUri = Uri.parse(geo);
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                    // NEW_TASK together with CLEAR_TASK starts the map app in a
                                    // fresh task of its own.
                                    mapIntent.addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    IncidenciasTipos.this.startActivity(mapIntent);
                                }
                            });
                        }
                    }
                    tV.setText(Html.fromHtml(msje.trim()));
                    tV.setMovementMethod(LinkMovementMethod.getInstance());
                    tV.setTypeface(font);
                    tV.setVisibility(View.VISIBLE);
                }
                if(!urlAdj1.trim().equals("")) {
                    rl.setVisibility(View.VISIBLE);
                    UrlImageViewHelper.setUrlDrawable(iv, urlAdj1);
                    // Gives each thumbnail in this batch a distinct view id, 3000 plus its
                    // position in the batch.
                    iv.setId(3000+k);
                    // The local file name is the URL part after adj_incidencias/ with every tub_
                    // removed, e.g. .../adj_incidencias/tub_f.jpg gives f.jpg; the mark stays
                    // visible while that file is not on disk.
                    String nombreAdj = urlAdj1.replace("tub_","").split("adj_incidencias/")[1];
                    File destino = new File(Valores.PATH_LOCAL+File.separator+"Download"+File.separator+"SOS"+File.separator+nombreAdj);
                    if(!destino.exists()) {
                        wMark.setVisibility(View.VISIBLE);
                    }
                    final String urlImagen = urlAdj1;
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // DESCARGAMOS LOS ARCHIVOS ADJUNTOS - 1
                            final String nombreAdj = urlImagen.replace("tub_","").split("adj_incidencias/")[1];
                            final File destino = new File(Valores.PATH_LOCAL+File.separator+"Download"+File.separator+"SOS"+File.separator+nombreAdj);
                            if(!destino.exists()) {
                                IncidenciasTipos.this.DownloadFromUrl(nombreAdj);
                                // The mark is hidden as soon as the download starts, before it has
                                // finished.
                                wMark.setVisibility(View.GONE);
                            } else {
                                final CharSequence[] items = {" Ver "," Compartir "};
                                AlertDialog.Builder builder = new AlertDialog.Builder(IncidenciasTipos.this);
                                builder.setTitle("¿Qué desea hacer?");
                                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        Uri path;
                                        switch (item) {
                                            case 0://VER
                                                path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                                        FileProvider.getUriForFile(IncidenciasTipos.this, "torsalin.emergencias.profesionales.fileprovider", destino):
                                                        Uri.fromFile(destino);
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                final MimeTypeMap mime = MimeTypeMap.getSingleton();
                                                String ext = path.toString();
                                                ext = MimeTypeMap.getFileExtensionFromUrl(ext);
                                                String type = mime.hasExtension(ext) ? mime.getMimeTypeFromExtension(ext) : "*/*";
                                                intent.setDataAndType(path, type);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                IncidenciasTipos.this.startActivity(intent);
                                                break;
                                            case 1://COMPARTIR
                                                path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                                        FileProvider.getUriForFile(IncidenciasTipos.this, "torsalin.emergencias.profesionales.fileprovider", destino):
                                                        Uri.fromFile(destino);
                                                // Sharing sends the same content URI as a stream
                                                // through the system chooser.
                                                Intent intentShare = new Intent(Intent.ACTION_SEND);
                                                intentShare.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                String extShare = path.toString();
                                                extShare = MimeTypeMap.getFileExtensionFromUrl(extShare);
                                                intentShare.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extShare));
                                                intentShare.putExtra(Intent.EXTRA_STREAM, path);
                                                IncidenciasTipos.this.startActivity(Intent.createChooser(intentShare, "Compartir a través de"));
                                                break;
                                            default:
                                                break;
                                        }
                                        // Closes the chooser after any choice; the dialog is kept
                                        // in NavegaDialog because this listener is built before
                                        // the dialog exists.
                                        NavegaDialog.dismiss();
                                    }
                                });
                                NavegaDialog = builder.create();
                                NavegaDialog.show();
                            }
                        }
                    });
                }
                // rows fills from 0 while kLen walks the source index from the start offset.
                lay.addView(rows[k]);
                k++;
                kLen++;
            } while (k < xLen);
            // k ends at the number drawn and kLen at the array length, so they differ only when
            // older entries came before this batch, and then pedir_nuevas is cleared.
            if(k != kLen) {
                Valores.pedir_nuevas = false;
            }
            // Focus goes to the last drawn row: its author line if visible, else its body view.
            if(tvAdjAbrir != null && tvAdjAbrir.getVisibility() == View.VISIBLE) {
                tvAdjAbrir.requestFocusFromTouch();
            } else if(tV != null) {
                tV.requestFocusFromTouch();
            }
        }
    }

    /**
     * Starts downloading attachment nombreAdj: shows a progress dialog, sets url_origen with ident
     * and the vehicle id as query parameters and PATH_D under Download/SOS, then runs
     * DownloadFileAsync. The dialog starts non-cancelable; the task makes it cancelable in
     * onPreExecute.
     */
    public void DownloadFromUrl(String nombreAdj){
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
        pBarAlert = pBarAlertBuilder.create();
        pBarAlert.show();

        // e.g. name f.jpg gives .../adj_incidencias/f.jpg?ident=<ident>&rid=<vehicle id> and the
        // local path <PATH_LOCAL>/Download/SOS/f.jpg.
        url_origen = "https://servidor.example/adj_incidencias/" + nombreAdj + "?ident=" + Valores.generaIdent() + "&rid=" + Valores.vehiculo_id;
        PATH_D = "" + Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS" + File.separator + nombreAdj;

        pBar.setProgress(0);
        // tView4 acts as the cancel button; cancelling runs whichever cancel listener is installed
        // at that moment.
        txtpBar4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pBarAlert != null) {
                    pBarAlert.cancel();
                }
            }
        });
        pBarAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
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
                try {
                    String nombreFichero = PATH_D;
                    File file = new File(nombreFichero);
                    if (file.exists() && file.isFile()) {
                        file.delete();
                    }
                } catch (Exception ex) {}
            }
        });
        downloadAsyncTask = new DownloadFileAsync();
        // execute calls onPreExecute on this thread before returning, so the cancel listener set
        // there replaces the one above before the dialog can be cancelled.
        downloadAsyncTask.execute();
    }

    private void marcaBotRuta() {
        // Route broadcasts set the navigation flags and open Principal in place of this screen.
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.navega = true;
        Valores.pulsadoRuta = true;
        Valores.bucle_web = true;
        Intent i = new Intent(IncidenciasTipos.this, Principal.class);
        startActivity(i);
        finish();
    }

    private void marcaBotNoticia() {
        Valores.clickNoticia = false;
        Intent i = new Intent(IncidenciasTipos.this, Noticias.class);
        startActivity(i);
        finish();
    }
    private void marcaBotIncidencias() {
        // Starts a fresh instance of this screen, which repeats the whole category fetch from
        // onCreate.
        Valores.clickIncidencia = false;
        Intent i = new Intent(IncidenciasTipos.this, IncidenciasTipos.class);
        startActivity(i);
        finish();
    }
    @Override
    public void onBackPressed() {
        // Same exit as the back button in onPulsado: clears the toast and loop flags and returns
        // to IncidenciasMenu.
        if (Valores.mToast != null) {
            Valores.mToast.cancel();
            Valores.mToast = null;
        }
        Valores.navega = false;
        Valores.bucle_noticias = false;
        Valores.pulsadoRuta = false;
        Intent i = new Intent(IncidenciasTipos.this, IncidenciasMenu.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Marks the app as running in settingsCond.dat and registers this instance as the current
        // activity, which onDestroy checks before clearing.
        Valores.funcionando = true;
        SharedPreferences.Editor editor = this.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE).edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();
        Valores.activity_funcionando = this;
        Valores.activity_nombre = "IncidenciasTipos";
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The next screen is started before finish, so its onResume can claim the shared slot
        // first; clearing only when this instance still owns it keeps the newer screen's flag
        // intact.
        if (Valores.activity_funcionando == this) {
            Valores.funcionando = false;
            SharedPreferences.Editor editor = this.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE).edit();
            editor.putBoolean("app_funcionando", Valores.funcionando);
            editor.commit();
            Valores.activity_funcionando = null;
            Valores.activity_nombre = "";
        }
        // Matches the registration in onCreate.
        if (activityReceiver != null){
            unregisterReceiver(activityReceiver);
        }
        super.onDestroy();
    }
    /**
     * Downloads url_origen to PATH_D off the UI thread, publishing {bytes so far, total length} as
     * progress and returning true on success. It uses the dialog fields of the enclosing activity,
     * so DownloadFromUrl must have set them before execute.
     */
    class DownloadFileAsync extends AsyncTask<Void, Long, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pBar.setProgress(0);
            // Cancelling now stops the task, drops the dialog references and deletes the partial
            // file at PATH_D.
            pBarAlert.setCancelable(true);
            pBarAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) may interrupt the worker; the read loop also checks isCancelled
                    // after each chunk.
                    downloadAsyncTask.cancel(true);
                    downloadAsyncTask = null;
                    pBarAlert.dismiss();
                    pBarAlert = null;
                    pBarAlertBuilder = null;
                    pBarLayout = null;
                    pBarInflater = null;
                    // Intentamos borrar el archivo parcial
                    try {
                        String nombreFichero = PATH_D;
                        File file = new File(nombreFichero);
                        if (file.exists() && file.isFile()) {
                            file.delete();
                        }
                    } catch (Exception ex) {}
                }
            });
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // A separate client per download; the blocking execute below is allowed because this
            // runs on the task's worker thread.
            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder().url(url_origen).get().tag("downloadTest");
            Call call = client.newCall(builder.build());
            InputStream input = null;
            OutputStream output = null;
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            try {
                Response response = call.execute();
                // Only 200 and 201 count; any other status closes the response and reports
                // failure.
                if (response.code() != HttpURLConnection.HTTP_OK && response.code() != HttpURLConnection.HTTP_CREATED) {
                    response.close();
                    return false;
                }
                Headers responseHeaders = response.headers();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    Log.d("IncidenciasTipos", "IncidenciasTipos " + responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
                try{
                    input = response.body().byteStream();
                    // contentLength is -1 when the server sends no length.
                    long totalLength = response.body().contentLength();
                    mediaFile = new File(PATH_D);
                    output = new FileOutputStream(mediaFile);
                    // An initial zero update resets the bar before the first chunk arrives.
                    publishProgress(0L, totalLength);
                    do {
                        // Reads up to 4096 bytes per pass; -1 means end of stream.
                        count = input.read(data);
                        if (count == -1) {
                            output.flush();
                            output.close();
                            // Success needs every announced byte, e.g. 1000 of 1000 is true and
                            // 800 of 1000 false; with no announced length any complete stream
                            // counts.
                            return totalLength == -1 || total == totalLength;
                        }
                        output.write(data, 0, count);
                        total += count;
                        publishProgress(total, totalLength);
                    } while (!isCancelled());
                    // Leaving because of cancellation reports failure; the partial file stays
                    // unless a cancel listener deletes it.
                    return false;
                } catch (IOException e) {
                    return false;
                } finally {
                    // Closes the streams and the response whatever the outcome; a close that
                    // throws here is caught by the outer handler and turns the result into false.
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        @Override
        protected void onProgressUpdate(Long... params) {
            super.onProgressUpdate(params);
            int longitud = params[1].intValue();
            int progreso = params[0].intValue();
            pBar.setMax(100);
            // Whole-number percentage by integer division, e.g. 512 of 2048 gives 25; an unknown
            // length shows 0%.
            int progre = longitud > 0 ? ((progreso*100)/longitud) : 0;
            pBar.setProgress(progre);
            txtpBar0.setText("Descargando archivo");
            txtpBar2.setText(progre+"%");
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread: the dialog is removed first, whatever the result.
            if(pBarAlert != null) {
                pBarAlert.dismiss();
                pBarAlert = null;
            }
            pBarAlertBuilder = null;
            pBarLayout = null;
            pBarInflater = null;
            Intent intent;
            if (result && mediaFile != null && mediaFile.exists()) {
                // The scan request carries the same URI form used for viewing and is sent through
                // the application context.
                intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File savedFile = mediaFile;

                Log.e("==IncidenciasTipos==", "Nueva Descarga -> PATH_D: "+ PATH_D);
                // IDENTIFICAMOS EL DIRECTORIO DE DESTINO DONDE SE DESCARGÓ EL ARCHIVO
                Uri destUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(IncidenciasTipos.this, "torsalin.emergencias.profesionales.fileprovider", savedFile)
                        : Uri.fromFile(savedFile);
                intent.setData(destUri);
                IncidenciasTipos.context.sendBroadcast(intent);
                Uri path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(IncidenciasTipos.this, "torsalin.emergencias.profesionales.fileprovider", savedFile)
                        : Uri.fromFile(savedFile);
                intent = new Intent(Intent.ACTION_VIEW);
                final MimeTypeMap mime = MimeTypeMap.getSingleton();
                String ext = path.toString();
                ext = MimeTypeMap.getFileExtensionFromUrl(ext);
                String type = mime.hasExtension(ext) ? mime.getMimeTypeFromExtension(ext) : "*/*";
                intent.setDataAndType(path, type);
                try {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    IncidenciasTipos.this.startActivity(intent);
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(IncidenciasTipos.context, "No tiene instalada una aplicación para abrir este tipo de archivo", Toast.LENGTH_LONG).show();
                }
            } else {
                // Error
                if(isCancelled()) {
                    // Both alerts pass no target and salir false, so OK only closes them.
                    IncidenciasTipos.this.showAlert("Descarga cancelada.", null, false);
                } else {
                    IncidenciasTipos.this.showAlert("No ha sido posible descargar.", null, false);
                }
            }
        }
    }
}
