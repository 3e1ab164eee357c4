/*
 * Fetches news sections and their items from a web endpoint, shows them as expandable rows and
 * downloads attachments to local storage. After a delayed start and, below Android 13, a storage
 * permission check, a polling loop posts to the endpoint until a reply carries sections; the
 * Base64 payload is decoded into rows and one row is drawn per section. Tapping a section starts a
 * second loop with the same retry rules that fetches that section's items. Each item's HTML is
 * split into creator, bold first line, body, links and up to three thumbnails or attachments. Both
 * loops share state through static Valores fields: bucle_noticias gates each retry,
 * retraso_act_b_web sets the next delay, nuevasNoticias carries the decoded payload and
 * primera_noticia_id and ultima_noticia_id bound paging. Attachment taps download through
 * DownloadFileAsync with a progress dialog, then open or share the file through FileProvider.
 */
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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Activity for the news screen. Network replies come back on OkHttp callback threads, so each
 * reply handler first checks whether it is on the main looper and, if not, posts its UI and
 * Valores work through runOnUiThread. The parsing blocks therefore exist twice, one copy per
 * thread case, and any change to the reply grammar or its flags must be made in both copies to
 * keep the two paths in step.
 */
public class Noticias extends Activity {

    static String TAG = "Noticias";
    OkHttpClient client;
    Button buttonSalir;
    /**
     * Progress dialog for the sections request. procesa_tipoNoti dismisses it after parsing, the
     * no-data exit and a finishing ERROR reply dismiss it too, and the permission branches of
     * iniciaTodo cancel it before asking. It is nulled after each of these so a later dismiss
     * finds nothing to close.
     */
    private CustomAlert customAlertSecciones = null;
    /**
     * Progress dialog for one section's news request. marcaBotMasNotiTip and the older-news button
     * replace it with a new one, and procesa_noticias closes it once a reply has been handled,
     * with or without items.
     */
    private CustomAlert customAlertNoticias = null;
    /**
     * Listens for the local ToActivity broadcast and routes on the start of its msj extra: a new
     * route goes back to Principal in navigation mode, new news restarts this screen, and a new
     * incident opens IncidenciasTipos. Messages with any other text are ignored.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase("ToActivity")) {
                // Senders must attach extras to a ToActivity intent, because getExtras() is
                // dereferenced directly; a missing msj string just makes every branch below fail
                // its test.
                String mensaje = intent.getExtras().getString("msj");
                // trim() lets leading spaces come before the prefix, so ' Nueva noticia recibida.
                // 3' still reaches marcaBotNoticia; text after the prefix is not read.
                if (mensaje != null && mensaje.trim().startsWith("Nueva ruta recibida.")) {
                    marcaBotRuta();
                } else if (mensaje != null && mensaje.trim().startsWith("Nueva noticia recibida.")) {
                    marcaBotNoticia();
                } else if (mensaje != null && mensaje.trim().startsWith("Nueva Incidencia recibida.")) {
                    marcaBotIncidencias();
                }
            }
        }
    };
    /**
     * Latest Ver/Compartir chooser built by a thumbnail or attachment tap. The chooser's item
     * handler dismisses it through this field, so a newer chooser replaces the reference the older
     * one would have used.
     */
    private AlertDialog NavegaDialog = null;
    /**
     * Table holding one inflated row per section; cargaNoticias walks its children to reset every
     * section before opening the tapped one.
     */
    TableLayout tl;
    /**
     * Roboto Light from the assets, loaded in iniciaTodo and applied to the text views this screen
     * builds.
     */
    Typeface font;
    // Activity Progress Bar
    LayoutInflater pBarInflater = null;
    View pBarLayout = null;
    TextView txtpBar0 = null;
    ProgressBar pBar = null;
    TextView txtpBar2 = null;
    TextView txtpBar4 = null;
    AlertDialog.Builder pBarAlertBuilder = null;
    AlertDialog pBarAlert = null;
    /**
     * Application context kept in a static field and assigned in iniciaTodo. The BAJA branches and
     * the toasts inside the tap handlers use it, so they rely on iniciaTodo having run in this
     * process.
     */
    private static Context context;
    /**
     * File being written by the download task; doInBackground sets it before streaming, and
     * onPostExecute checks that it exists before scanning and opening it.
     */
    File mediaFile;
    /**
     * Local destination of the current download, set by DownloadFromUrl and read by the task, its
     * cancel handler and onCancelled. Starting another download overwrites it.
     */
    String PATH = "";
    /**
     * Remote address of the current download, built by DownloadFromUrl with ident and rid query
     * parameters and read by doInBackground.
     */
    String url_origen = "";
    /**
     * Items of the open section, one row per item as {id, first record field, second record
     * field}. cargaNoticias nulls it when a section is opened, and pushNoticias grows it by one
     * row per parsed record.
     */
    String[][] todas_noticias;
    /**
     * Sections as {id, name, count} rows; iniciaTodo resets it to empty and procesa_tipoNoti grows
     * it through push.
     */
    String[][] todos_tipos_noticias;
    /**
     * Running download task, kept so the cancel handler installed in onPreExecute can cancel it.
     */
    private DownloadFileAsync downloadAsyncTask = null;

    /**
     * Registers the receiver, resets the paging ids, shows the sections progress dialog and
     * schedules iniciaTodo after TIEMPO_ESPERA_LENTO. The dialog stays up through the permission
     * checks and the first request until one of the dismiss paths closes it.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (activityReceiver != null) {
            IntentFilter activityFilter = new IntentFilter("ToActivity");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, on every Android version. onDestroy
            // unregisters it.
            ContextCompat.registerReceiver(Noticias.this, activityReceiver, activityFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // Paging starts with primera_noticia_id at -1, meaning no first item seen yet, which
        // muestra_noticias fills in, and ultima_noticia_id at 0, which procesa_noticias raises
        // when a larger id arrives.
        Valores.primera_noticia_id = "-1";
        Valores.ultima_noticia_id = "0";
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.activity_noticias, null);
        setContentView(view);


        if (customAlertSecciones != null) {
            customAlertSecciones = null;
        }
        customAlertSecciones = new CustomAlert(this, "Solicitando secciones al servidor...");
        customAlertSecciones.show();

        // A Handler built without a looper argument binds to the current one, the main looper in
        // onCreate, so iniciaTodo runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                iniciaTodo();
            }
        }, Valores.TIEMPO_ESPERA_LENTO);
    }

    /**
     * Binds views, resets the section list and, from Android 13 on, goes straight to drawing and
     * polling. Below Android 13 it needs read and then write storage permission: a missing one
     * closes the progress dialog and shows a non-cancelable dialog whose OK requests it with code
     * 115 for read or 114 for write. onRequestPermissionsResult calls this method again on a
     * grant, so the next missing permission is asked in turn.
     */
    private void iniciaTodo() {
        font = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
        tl = (TableLayout) findViewById(R.id.tabla_noticias_tipo);

        TextView TitId = (TextView) findViewById(R.id.titulo);
        context = getApplicationContext();
        buttonSalir = (Button) findViewById(R.id.buttonAnteriorN);
        font = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
        TitId.setTypeface(font);
        buttonSalir.setTypeface(font);
        // pedir_nuevas set to true marks that the next news request asks for newer items; the
        // empty array means muestra_tipos_noticias draws no rows until sections arrive.
        Valores.pedir_nuevas = true;
        todos_tipos_noticias = new String[0][0];
        Valores.ultima_noticia_id = "0";
        Log.e(TAG, "Iniciando Noticias");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                /**SI NO TIENE PERMISO DE LECTURA*/
                Log.e(TAG, "NO permiso lectura");
                // The progress dialog is cancelled and nulled before asking, so a grant later
                // creates a fresh one in onRequestPermissionsResult instead of reusing this one.
                customAlertSecciones.cancel();
                customAlertSecciones = null;
                // The rationale check only picks the wording of the dialog; both branches request
                // the same read permission with code 115.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Noticias.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Log.e(TAG, "NO permiso lectura 1");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(Noticias.this);
                            builder.setTitle("ATENCIÓN");
                            String pregunta = "Es necesario dar permiso de acceso al almacenamiento del teléfono para poder mostrar las noticias.";
                            builder.setMessage(pregunta)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ActivityCompat.requestPermissions(Noticias.this,
                                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 115);
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                } else {
                    Log.e(TAG, "NO permiso lectura 2");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(Noticias.this);
                            builder.setTitle("ATENCIÓN");
                            String pregunta = "Es IMPRESCINDIBLE dar permiso de lectura en el almacenamiento del teléfono para poder recibir y mostrar las Noticias.";
                            builder.setMessage(pregunta)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ActivityCompat.requestPermissions(Noticias.this,
                                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 115);
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            } else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                /**SI NO TIENE PERMISO DE ESCRITURA*/
                Log.e(TAG, "NO permiso escritura");
                customAlertSecciones.cancel();
                customAlertSecciones = null;
                // Same split for the write permission; both branches request it with code 114.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Noticias.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.e(TAG, "NO permiso escritura 1");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(Noticias.this);
                            builder.setTitle("ATENCIÓN");
                            String pregunta = "Es IMPRESCINDIBLE dar permiso de escritura en almacenamiento del teléfono para poder recibit / mostrar las noticias.";
                            builder.setMessage(pregunta)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ActivityCompat.requestPermissions(Noticias.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 114);
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                } else {
                    Log.e(TAG, "NO permiso escritura 2");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(Noticias.this);
                            builder.setTitle("ATENCIÓN");
                            String pregunta = "Es IMPRESCINDIBLE dar permiso de escritura en almacenamiento del teléfono para poder recibit / mostrar las noticias.";
                            builder.setMessage(pregunta)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ActivityCompat.requestPermissions(Noticias.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 114);
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            } else {
                // With both permissions granted, the still empty section list is drawn and the
                // sections poll starts; rows appear later, when procesa_tipoNoti calls
                // muestra_tipos_noticias again.
                Log.e(TAG, "SI todos los permisos");
                muestra_tipos_noticias();
                marcaBotMasTipos();
            }
        } else {
            // From Android 13 on, this code requests no storage permission before drawing and
            // polling.
            muestra_tipos_noticias();
            marcaBotMasTipos();
        }
    }

    /**
     * Click handler bound from the layout; the exit button is the one id handled. Clearing
     * bucle_noticias makes later retries stop at the guard of bucle_pedir_masTipos and
     * bucle_pedir_masNoti, and navega and pulsadoRuta are cleared before going back to Principal.
     */
    public void onPulsado(View view) {
        if (view.getId() == R.id.buttonAnteriorN) {
            // Valores.mToast holds the one toast handle this screen keeps across screens;
            // cancelling it first keeps an old message from staying over the next screen.
            if (Valores.mToast != null) {
                Valores.mToast.cancel();
                Valores.mToast = null;
            }
            Valores.navega = false;
            Valores.bucle_noticias = false;
            Valores.pulsadoRuta = false;
            Intent i = new Intent(this, Principal.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Arms the sections poll: the first round waits retraso_ini_b_web, bucle_noticias lets
     * bucle_pedir_masTipos proceed and an empty nuevasNoticias satisfies its guard.
     */
    private void marcaBotMasTipos() {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.bucle_noticias = true;
        Valores.nuevasNoticias = "";
        bucle_pedir_masTipos();
    }

    /**
     * Disarms the poll and restores the initial delay. A retry after this does nothing unless
     * bucle_noticias is set again, as the ERROR and no-marker branches do before retrying.
     */
    private void desMarcaBotMasTipos() {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.clickHistorial = false;
        Valores.bucle_noticias = false;
    }

    /**
     * One round of the sections poll. It goes on only while bucle_noticias is set and no payload
     * is pending; otherwise it just clears pedir_nuevas. After waiting retraso_act_b_web it posts
     * the request, or without data toasts and returns to Principal. Failed rounds set the delay to
     * retraso_nor_b_web and call this method again, which forms the loop; a reply with sections
     * ends it by clearing bucle_noticias and handing the payload to procesa_tipoNoti.
     */
    public void bucle_pedir_masTipos() {
        if (Valores.bucle_noticias && Valores.nuevasNoticias.equals("")) {
            if (Valores.mToast != null) {
                Valores.mToast.cancel();
                Valores.mToast = null;
            }
            // Retries reach this method on the main thread, directly or through runOnUiThread, so
            // the delayed round below also runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (Funciones.hayDatos(getApplicationContext())) {
                        Log.e("Noticias", "Noticias NUEVA FORMA");
                        // A new client per round with 40 s connect, 20 s read and 40 s write
                        // timeouts; a read stall longer than 20 s ends in onFailure and a retry
                        // with the normal delay.
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(40, TimeUnit.SECONDS)
                                .readTimeout(20, TimeUnit.SECONDS)
                                .writeTimeout(40, TimeUnit.SECONDS)
                                .build();
                        // tipos_noticias is vehiculo_id and Vers joined by a colon, for example
                        // '12:3' for vehicle 12 and version 3, sent with the ident from
                        // Valores.generaIdent.
                        FormBody formBody = new FormBody.Builder()
                                .add("tipos_noticias", Valores.vehiculo_id + ":" + Valores.Vers)
                                .add("ident", Valores.generaIdent())
                                .build();

                        Request request = new Request.Builder()
                                .url("https://news-server.example/admin/getTelfProNoticias.php")
                                .post(formBody)
                                .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                                .build();

                        // enqueue returns at once and the reply arrives later on an OkHttp thread,
                        // which is why both callbacks test the current thread before touching
                        // state.
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e("Noticias", "Noticias 597 onFailure: " + e.getMessage());
                                // The main-looper test lets the handler act directly when already
                                // on the UI thread and post otherwise; both paths do the same
                                // work.
                                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                    Log.d("Noticias", "Noticias Main Thread en onFailure");
                                    // A failed request is retried with the normal delay, and the
                                    // retry is skipped once the activity is finishing, which ends
                                    // the loop after the user leaves.
                                    Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                    if (!isFinishing()) {
                                        bucle_pedir_masTipos();
                                    }
                                } else {
                                    Log.d("Noticias", "Noticias Not Main Thread en onFailure");
                                    // Fuera del hilo principal, los cambios de IU se pasan al hilo principal
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                            if (!isFinishing()) {
                                                bucle_pedir_masTipos();
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                // Captured once so every later branch of this reply uses the same
                                // way to reach the UI thread.
                                boolean hilo_principal = false;
                                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                    Log.d("Noticias", "Noticias Main Thread en onResponse");
                                    hilo_principal = true;
                                } else {
                                    Log.d("Noticias", "Noticias Not Main Thread en onResponse");
                                }
                                try {
                                    // A reply counts only as a plain 200 that is not a redirect;
                                    // any other status falls through to the retry branch near the
                                    // end of this method.
                                    if (response.isSuccessful() && response.code() == 200 && !response.isRedirect()) {
                                        if (hilo_principal) {
                                            // This clears bucle_noticias on any 200 reply, before
                                            // the body is even read. The ERROR and no-marker
                                            // branches below re-arm it before retrying. Off the
                                            // main thread this is posted first, so it still runs
                                            // before the posted parsing below.
                                            desMarcaBotMasTipos();
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    desMarcaBotMasTipos();
                                                }
                                            });
                                        }
                                        final String cuerpoRespuesta;
                                        // A missing body becomes 'ERROR null', so it takes the
                                        // ERROR retry path like an error reported by the server.
                                        if (response.body() != null) {
                                            // string() reads the whole body on the current thread
                                            // and can throw IOException, which the catch at the
                                            // end turns into a retry.
                                            cuerpoRespuesta = (response.body().string());
                                        } else {
                                            cuerpoRespuesta = "ERROR null";
                                        }
                                        final String respuesta = cuerpoRespuesta.trim();

                                        Log.e("Noticias", "Noticias 646 response:" + cuerpoRespuesta);
                                        // ERROR is matched as a prefix of the trimmed body, so any
                                        // text after it, such as 'ERROR: ident', is still treated
                                        // as an error reply.
                                        if (respuesta.trim().startsWith("ERROR")) {
                                            if (hilo_principal) {
                                                // The loop was cleared above, so it is re-armed
                                                // before this call retries. The sections dialog
                                                // is dismissed here only when the activity is
                                                // finishing.
                                                Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                if (!isFinishing()) {
                                                    Valores.bucle_noticias = true;
                                                    bucle_pedir_masTipos();
                                                } else {
                                                    if (customAlertSecciones != null) {
                                                        customAlertSecciones.dismiss();
                                                        customAlertSecciones = null;
                                                    }
                                                }
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                        if (!isFinishing()) {
                                                            Valores.bucle_noticias = true;
                                                            bucle_pedir_masTipos();
                                                        } else {
                                                            if (customAlertSecciones != null) {
                                                                customAlertSecciones.dismiss();
                                                                customAlertSecciones = null;
                                                            }
                                                        }
                                                    }
                                                });
                                            }

                                        } else {
                                            if (hilo_principal) {
                                                // The body must contain the marker ending in 'NOTI:'
                                                // and is then split on 'NOTI: ' with a trailing
                                                // space, so a reply ending in 'NOTI: NADA' gives a
                                                // second part 'NADA'. With the marker but no payload
                                                // after it, neither test passes, no branch runs and
                                                // the poll stays disarmed.
                                                if (respuesta.contains("TorsaLinCond:NOTI:")) {
                                                    String[] todo_respuesta = respuesta.split("NOTI: ");
                                                    if (todo_respuesta.length > 1 && !todo_respuesta[1].trim().equals("")) {
                                                        // NADA means no sections: the loop stops, recibido
                                                        // tells the timeout check that a reply came, and
                                                        // procesa_tipoNoti sees an empty payload and shows
                                                        // 'No hay Noticias'.
                                                        if (todo_respuesta[1].trim().equals("NADA")) {
                                                            Valores.bucle_noticias = false;
                                                            Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                            Valores.nuevasNoticias = "";
                                                            Valores.recibido = true;
                                                            procesa_tipoNoti();
                                                        } else if (todo_respuesta[1].trim().equals("BAJA")) {
                                                            SharedPreferences settings = context.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
                                                            SharedPreferences.Editor editor = settings.edit();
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

                                                        } else {
                                                            // Any other payload is Base64 text, decoded and read
                                                            // as UTF-8 into nuevasNoticias before
                                                            // procesa_tipoNoti parses it into sections.
                                                            byte[] mensaje_decBin = Base64.decode(todo_respuesta[1].trim(), Base64.DEFAULT);
                                                            try {
                                                                Valores.bucle_noticias = false;
                                                                Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                Valores.nuevasNoticias = new String(mensaje_decBin, "UTF-8");
                                                                Valores.recibido = true;
                                                                procesa_tipoNoti();
                                                            } catch (UnsupportedEncodingException e) {
                                                                Valores.bucle_noticias = false;
                                                                Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                Valores.nuevasNoticias = "";
                                                                Valores.recibido = true;
                                                                procesa_tipoNoti();
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // A 200 reply without the marker is retried with the
                                                    // normal delay; bucle_noticias is re-armed only
                                                    // while the activity is not finishing, so the next
                                                    // call exits once the screen closes.
                                                    Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                    Valores.bucle_noticias = !isFinishing();
                                                    bucle_pedir_masTipos();
                                                }

                                            } else {
                                                // Same parsing as the main-thread copy above, moved
                                                // to the UI thread because it touches views and
                                                // Valores; keep the two copies identical when the
                                                // reply grammar changes.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (respuesta.contains("TorsaLinCond:NOTI:")) {
                                                            String[] todo_respuesta = respuesta.split("NOTI: ");
                                                            if (todo_respuesta.length > 1 && !todo_respuesta[1].trim().equals("")) {
                                                                if (todo_respuesta[1].trim().equals("NADA")) {
                                                                    Valores.bucle_noticias = false;
                                                                    Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                    Valores.nuevasNoticias = "";
                                                                    Valores.recibido = true;
                                                                    procesa_tipoNoti();
                                                                } else if (todo_respuesta[1].trim().equals("BAJA")) {
                                                                    SharedPreferences settings = context.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
                                                                    SharedPreferences.Editor editor = settings.edit();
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

                                                                } else {
                                                                    byte[] mensaje_decBin = Base64.decode(todo_respuesta[1].trim(), Base64.DEFAULT);
                                                                    try {
                                                                        Valores.bucle_noticias = false;
                                                                        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                        Valores.nuevasNoticias = new String(mensaje_decBin, "UTF-8");
                                                                        Valores.recibido = true;
                                                                        procesa_tipoNoti();
                                                                    } catch (UnsupportedEncodingException e) {
                                                                        Valores.bucle_noticias = false;
                                                                        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                        Valores.nuevasNoticias = "";
                                                                        Valores.recibido = true;
                                                                        procesa_tipoNoti();
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                            Valores.bucle_noticias = !isFinishing();
                                                            bucle_pedir_masTipos();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        // Vuelva a intentar, la solicitud falló y no se puede completar
                                        if (hilo_principal) {
                                            // Non-200 or redirect replies are retried like network
                                            // failures, with the normal delay and only while the
                                            // activity is not finishing.
                                            Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                            if (!isFinishing()) {
                                                bucle_pedir_masTipos();
                                            }
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                    if (!isFinishing()) {
                                                        bucle_pedir_masTipos();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } catch (IOException e) {
                                    // An IOException while reading the body is handled like a
                                    // failed request: normal delay and a retry unless the activity
                                    // is finishing.
                                    Log.e("Noticias", "Noticias NUEVA FORMA 697 IOException e:" + e);
                                    if (hilo_principal) {
                                        Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                        if (!isFinishing()) {
                                            bucle_pedir_masTipos();
                                        }
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                if (!isFinishing()) {
                                                    bucle_pedir_masTipos();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });

                        // Checks once, TIEMPO_ESPERA minus 7400 ms after sending, unless a reply
                        // has set Valores.recibido by then. Example: if TIEMPO_ESPERA were 20000,
                        // the check would run after 12600 ms.
                        // Espera hasta recibir la respuesta o agotar el tiempo de espera
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // The check fires only when all three hold: recibido is still
                                // false, the loop is still armed and the delay is not the initial
                                // one, which holds after a failed round has set retraso_nor_b_web,
                                // if that differs from retraso_ini_b_web. It then disarms the loop
                                // and shows a no-coverage toast.
                                if (!Valores.recibido && Valores.bucle_noticias && Valores.retraso_act_b_web != Valores.retraso_ini_b_web) {
                                    Valores.bucle_noticias = false;
                                    Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                    Valores.nuevasNoticias = "";
                                    muestra_resultado("ATENCIÓN: No hay conexión de datos. No es posible recibir Noticias. Vuelva a intentarlo can más cobertura de datos.");
                                }
                            }
                        }, Valores.TIEMPO_ESPERA - 7400L);
                    } else {
                        // Without data the round is not sent: a toast shows now and, after
                        // TIEMPO_ESPERA_LENTO, both progress dialogs close, the navigation flags
                        // are cleared and the screen returns to Principal.
                        Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                        muestra_resultado("ATENCIÓN: No hay conexión de datos. No es posible recibir Noticias.");

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (Valores.mToast != null) {
                                    Valores.mToast.cancel();
                                    Valores.mToast = null;
                                }
                                if (customAlertSecciones != null) {
                                    customAlertSecciones.dismiss();
                                    customAlertSecciones = null;
                                }
                                if (customAlertNoticias != null) {
                                    customAlertNoticias.dismiss();
                                    customAlertNoticias = null;
                                }
                                Valores.navega = false;
                                Valores.bucle_noticias = false;
                                Valores.pulsadoRuta = false;
                                Intent i = new Intent(Noticias.this, Principal.class);
                                startActivity(i);
                                finish();
                            }
                        }, Valores.TIEMPO_ESPERA_LENTO);
                    }
                }
            }, Valores.retraso_act_b_web);
        } else {
            // The guard failed because the loop has ended or a payload is waiting, so only
            // pedir_nuevas is cleared and no request is scheduled.
            Valores.pedir_nuevas = false;
        }
    }

    /**
     * Takes and clears nuevasNoticias, then splits it into sections: records are separated by
     * '#%#', fields by '#$#', and a name may end in ';count'. Example: '7#$#Avisos;3#%#9#$#Partes'
     * appends {7, Avisos, 3} and {9, Partes, 0}; a record without exactly two fields is skipped.
     * The rows are drawn after TIEMPO_ESPERA_LENTO; an empty payload shows 'No hay Noticias'
     * instead. The sections dialog closes in both cases.
     */
    public void procesa_tipoNoti() {
        String seccionesN = Valores.nuevasNoticias;
        // Cleared before parsing so the guard of the polling loops, which requires an empty
        // nuevasNoticias, can pass again later.
        Valores.nuevasNoticias = "";
        if (!seccionesN.trim().equals("")) {
            String[] secciones = seccionesN.trim().split("#%#");
            for (int i = 0; i < secciones.length; i++) {
                // The dollar sign is escaped because split takes a regular expression, where an
                // unescaped '$' is an end anchor.
                String[] elementos = secciones[i].trim().split("#\\$#");

                if (elementos != null && elementos.length == 2) {
                    if (elementos[1].contains(";")) {
                        // With a count present, the text before ';' is the name and the text after
                        // it the count, so 'Avisos;3' gives name 'Avisos' and count '3'.
                        String[] elementos2 = elementos[1].trim().split(";");
                        // push appends, so sections from earlier replies in this activity stay in
                        // the array; iniciaTodo is where it is reset.
                        todos_tipos_noticias = push(todos_tipos_noticias, elementos[0], elementos2[0], elementos2[1]);
                    } else {
                        todos_tipos_noticias = push(todos_tipos_noticias, elementos[0], elementos[1], "0");
                    }
                }
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    muestra_tipos_noticias();
                }
            }, Valores.TIEMPO_ESPERA_LENTO);
        } else {
            if (Valores.mToast != null) {
                Valores.mToast.cancel();
                Valores.mToast = null;
            }
            if (Valores.pedir_nuevas) {
                Valores.mToast = Toast.makeText(Noticias.this, "No hay Noticias", Toast.LENGTH_SHORT);
            } else {
                Valores.mToast = Toast.makeText(Noticias.this, "No hay Noticias", Toast.LENGTH_SHORT);
            }
            Valores.mToast.show();
            Valores.pedir_nuevas = false;
        }
        if (customAlertSecciones != null) {
            customAlertSecciones.dismiss();
            customAlertSecciones = null;
        }
    }

    /**
     * Writes app_funcionando to settingsCond.dat and inflates one fila_noticias_tipos row per
     * section into tl, wiring its name to open that section. If Valores.tipo_noti_id matches a
     * section id, that row's views are remembered and the section is opened right after the loop;
     * tipo_noti_id is then cleared so the preselection acts once.
     */
    private void muestra_tipos_noticias() {
        Valores.funcionando = true;
        SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();
        // With no sections the method only writes the app_funcionando flag and draws nothing.
        int count = todos_tipos_noticias.length;
        if (count > 0) {
            LinearLayout cuerpo = null;
            TextView cantidad_2 = null;
            TableLayout tlN_2 = null;
            int i = 0;
            for (; i < count; i++) {
                String[] datos = todos_tipos_noticias[i];
                String id_reg = datos[0];
                String nom_reg = datos[1];
                String cantidad = datos[2];

                // A count of '0' shows no badge: its text is blanked and the borde_boton
                // background is not applied.
                if (cantidad.trim().equals("0")) {
                    cantidad = "";
                }
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.fila_noticias_tipos, null);
                TableLayout tlN = (TableLayout) view.findViewById(R.id.tabla_noticias);
                LinearLayout cuerpoBoton = (LinearLayout) view.findViewById(R.id.cuerpoBoton);
                TextView txtNombre = (TextView) view.findViewById(R.id.txt1);
                txtNombre.setTypeface(font);
                TextView txtCantidad = (TextView) view.findViewById(R.id.txtCantidad);
                txtCantidad.setTypeface(font, Typeface.BOLD);
                TextView txtId = (TextView) view.findViewById(R.id.txt2);
                TextView txtPulsado = (TextView) view.findViewById(R.id.txtPulsado);

                // txtPulsado stores the open state for cargaNoticias, '0' closed and '1' open;
                // txtId keeps the section id hidden in the row so the tap handler can read it
                // back.
                txtPulsado.setText("0");
                txtId.setText(id_reg);
                txtId.setVisibility(View.GONE);
                txtNombre.setText(nom_reg);
                txtNombre.setMovementMethod(LinkMovementMethod.getInstance());
                txtNombre.setVisibility(View.VISIBLE);
                txtNombre.setClickable(true);
                if (!cantidad.trim().equals("")) {

                    txtCantidad.setBackgroundResource(R.drawable.borde_boton);
                }
                txtCantidad.setText(cantidad);
                // A blank tipo_noti_id matches nothing; if several rows carry the same id, the
                // last one drawn is the one remembered.
                if (!Valores.tipo_noti_id.trim().equals("") && Valores.tipo_noti_id.trim().equals(id_reg.trim())) {
                    cantidad_2 = txtCantidad;
                    cuerpo = cuerpoBoton;
                    tlN_2 = tlN;
                }
                tl.addView(view);
                // Final copies let the listener capture this row's own views; a tap opens the
                // section after TIEMPO_ESPERA_LENTO.
                final TextView finalTxtId = txtId;
                final TextView finalTxtCantidad = txtCantidad;
                final LinearLayout finalCuerpoBoton = cuerpoBoton;
                final TableLayout finalTlN = tlN;
                txtNombre.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                cargaNoticias(finalTxtId.getText().toString(), finalTxtCantidad, finalCuerpoBoton, finalTlN);
                            }
                        }, Valores.TIEMPO_ESPERA_LENTO);
                    }
                });
            }   // fin for

            // The for loop above leaves i equal to count, so this do-while runs its body once, a
            // single 100 ms sleep on the calling thread, and then stops.
            Long tiempo_inicio = System.currentTimeMillis();
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (i < count && tiempo_inicio + Valores.TIEMPO_ESPERA > System.currentTimeMillis());
            // The preselected section opens only when a row matched, which is when cuerpo and
            // tlN_2 were set in the loop.
            if (!Valores.tipo_noti_id.trim().equals("") && cuerpo != null && tlN_2 != null) {
                cargaNoticias(Valores.tipo_noti_id.trim(), cantidad_2, cuerpo, tlN_2);
                Valores.tipo_noti_id = "";
            }
        }
    }

    /**
     * Resets every section row in tl, then toggles the tapped one. The reset hides each older-news
     * button, restores the plain border, empties each news table and resets the paging state:
     * ultima 0, primera -1, pedir_nuevas true, no payload and no stored items. The toggle reads
     * txtPulsado in cuerpo_2: '0' marks it pressed and starts the news request through
     * marcaBotMasNotiTip, anything else clears the count badge and closes the row.
     */
    private void cargaNoticias(String id_pulsado, TextView txtCantidad, LinearLayout cuerpo_2, TableLayout tlNoti) {
        int children = tl.getChildCount();
        for (int fila = 0; fila < children; ++fila) {
            View view = tl.getChildAt(fila);
            // Only children of tl that are TableRows holding a LinearLayout are reset; any other
            // child of tl is left untouched.
            if (view instanceof TableRow) {
                TableRow row = (TableRow) view;
                int ncolumnas = row.getChildCount();
                for (int col = 0; col < ncolumnas; ++col) {
                    View view2 = row.getChildAt(col);
                    if (view2 instanceof LinearLayout) {
                        LinearLayout cuerpo = (LinearLayout) view2;
                        LinearLayout cuerpoBoton = (LinearLayout) cuerpo.findViewById(R.id.cuerpoBoton);
                        TextView txtPulsado = (TextView) cuerpo.findViewById(R.id.txtPulsado);
                        TableLayout tlN = (TableLayout) cuerpo.findViewById(R.id.tabla_noticias);
                        Button buttonLeeMenos = (Button) cuerpo.findViewById(R.id.buttonLeeMenos);
                        TextView txtCantidad2 = (TextView) cuerpo.findViewById(R.id.txtCantidad);
                        TextView txtId = (TextView) row.findViewById(R.id.txt2);
                        if (buttonLeeMenos != null) {
                            buttonLeeMenos.setVisibility(View.GONE);
                        }
                        if (cuerpoBoton != null) {
                            cuerpoBoton.setBackgroundResource(R.drawable.borde_boton);
                        }
                        if (txtId != null && txtPulsado != null && txtId.getText() != id_pulsado) {
                            txtPulsado.setText("0");
                        }
                        if (tlN != null) {
                            tlN.removeAllViews();
                            for (int j = 0; j < tlN.getChildCount(); j++) {
                                View v = tlN.getChildAt(j);
                                tlN.removeView((TableRow) v);
                            }
                        }
                        // The paging state is reset inside the loop for each matching row; the
                        // final values are the same however many rows there are.
                        Valores.ultima_noticia_id = "0";
                        Valores.primera_noticia_id = "-1";
                        Valores.pedir_nuevas = true;
                        Valores.nuevasNoticias = "";
                        todas_noticias = null;
                    }
                }
            }
        }
        todas_noticias = null;
        int elems = cuerpo_2.getChildCount();
        // Only direct children of cuerpo_2 are searched, so txtPulsado must sit directly inside
        // the button body for the toggle to happen.
        for (int i = 0; i < elems; i++) {
            View vw = cuerpo_2.getChildAt(i);
            if (!(vw instanceof TextView)) {
                continue;
            }
            TextView txt = (TextView) vw;
            if (txt.getId() == R.id.txtPulsado) {
                if (txt.getText().toString().trim().equals("0")) {
                    // Opening: the pressed border is set, the request for id_pulsado into tlNoti
                    // starts, and the row is marked '1' so the next tap closes it.
                    cuerpo_2.setBackgroundResource(R.drawable.borde_pulsado);
                    marcaBotMasNotiTip(id_pulsado, tlNoti);
                    txt.setText("1");
                } else {
                    // Closing clears the count badge text and background; the news table itself
                    // was already emptied by the reset loop above.
                    txtCantidad.setText("");
                    txtCantidad.setBackgroundResource(0);
                    cuerpo_2.setBackgroundResource(R.drawable.borde_boton);
                    txt.setText("0");
                }
            }
        }
    }

    /**
     * Shows a non-cancelable ATENCIÓN dialog on the UI thread, so callback threads may call it
     * directly. With salir true, OK finishes and ends the process through System.exit(0);
     * otherwise it opens donde_ir and finishes this screen, and with a null donde_ir OK only
     * closes the dialog.
     */
    public void showAlert(final String retorno, final Class donde_ir, final boolean salir) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(Noticias.this);
                builder.setTitle("ATENCIÓN");
                String pregunta = retorno;
                builder.setMessage(pregunta)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (salir) {
                                    finish();
                                    System.exit(0);
                                } else {
                                    if (donde_ir != null) {
                                        Intent i = new Intent(Noticias.this, donde_ir);
                                        startActivity(i);
                                        finish();
                                    }
                                }
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Short toast that is not stored in Valores.mToast, so the cancel calls elsewhere in this
     * screen do not reach it.
     */
    public void muestra_resultado(String msg) {
        Toast toast = Toast.makeText(Noticias.this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns a new array with one more {id, nombre, cantidad} row after the rows of a; the copy
     * is shallow, so the old row arrays are shared. Example: two rows in, three out, with the new
     * row at index 2. a must not be null, which iniciaTodo ensures by starting from an empty
     * array.
     */
    private static String[][] push(String[][] a, String id_reg, String nombre, String cantidad) {
        String[][] result = new String[a.length + 1][3];
        System.arraycopy(a, 0, result, 0, a.length);
        result[a.length][0] = id_reg;
        result[a.length][1] = nombre;
        result[a.length][2] = cantidad;
        return result;
    }

    /**
     * Arms the news loop for one section: initial delay, armed flag, empty payload and
     * pedir_nuevas false, so the request sends primera_noticia_id. It replaces any open news
     * progress dialog, ignoring an exception while showing the new one, and starts
     * bucle_pedir_masNoti with the section id and its table.
     */
    private void marcaBotMasNotiTip(String noti_id_pulsado, TableLayout tlN) {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.bucle_noticias = true;
        Valores.nuevasNoticias = "";
        Valores.pedir_nuevas = false;
        if (customAlertNoticias != null) {
            customAlertNoticias.dismiss();
            customAlertNoticias = null;
        }
        try {
            customAlertNoticias = new CustomAlert(Noticias.this, "Solicitando noticias al servidor...");
            customAlertNoticias.show();
        } catch (Exception e) {
        }
        bucle_pedir_masNoti(noti_id_pulsado, tlN);
    }

    /**
     * Disarms the news loop; the ERROR branch of pedir_masNoti calls it, after which
     * bucle_pedir_masNoti finds bucle_noticias false and sends nothing more.
     */
    private void desMarcaBotMasNotiTip() {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.clickHistorial = false;
        Valores.bucle_noticias = false;
    }


    /**
     * Guarded step of the news loop: with the loop armed and no payload pending it cancels the
     * shared toast and calls pedir_masNoti after TIEMPO_ESPERA_LENTO; otherwise it clears
     * pedir_nuevas. pedir_masNoti waits retraso_act_b_web on top, so a first request goes out
     * after TIEMPO_ESPERA_LENTO plus retraso_ini_b_web.
     */
    public void bucle_pedir_masNoti(String noti_id_p, TableLayout t_lN) {
        final String noticia_id = noti_id_p;
        final TableLayout tlN = t_lN;
        if (Valores.bucle_noticias && Valores.nuevasNoticias.equals("")) {
            if (Valores.mToast != null) {
                Valores.mToast.cancel();
                Valores.mToast = null;
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    pedir_masNoti(noticia_id, tlN);
                }
            }, Valores.TIEMPO_ESPERA_LENTO);
        } else {
            Valores.pedir_nuevas = false;
        }
    }

    /**
     * Sends one news request for section noticia_id and handles the reply with the same grammar as
     * the sections loop, with procesa_noticias consuming the payload. The ERROR branch differs: it
     * disarms the loop before calling bucle_pedir_masNoti, so an ERROR reply ends polling for this
     * section.
     */
    private void pedir_masNoti(String noticia_id, TableLayout t_lN) {
        final String noticia_id_f = noticia_id;
        final TableLayout tlN = t_lN;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (Funciones.hayDatos(getApplicationContext())) {
                    String conductores = "";
                    // conductores is vehicle, ultima, primera and section joined by colons, with
                    // primera replaced by -1 when newer items are wanted. Example: vehicle 5,
                    // ultima 42, primera 30, section 7 gives '5:42:30:7', or '5:42:-1:7' while
                    // pedir_nuevas is set. Right after a section opens, ultima is 0 and primera
                    // -1, so the first request is '5:0:-1:7'.
                    if (Valores.pedir_nuevas) {
                        conductores = Valores.vehiculo_id + ":" + Valores.ultima_noticia_id + ":-1:" + noticia_id_f;
                    } else {
                        conductores = Valores.vehiculo_id + ":" + Valores.ultima_noticia_id + ":" + Valores.primera_noticia_id + ":" + noticia_id_f;
                    }
                    Log.e("Noticias", "Noticias NUEVA FORMA");
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(40, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(40, TimeUnit.SECONDS)
                            .build();
                    // The request goes to the same endpoint as the sections poll; the server tells
                    // the two apart by the field name, conductores here instead of tipos_noticias.
                    FormBody formBody = new FormBody.Builder()
                            .add("conductores", conductores)
                            .add("ident", Valores.generaIdent())
                            .build();

                    Request request = new Request.Builder()
                            .url("https://news-server.example/admin/getTelfProNoticias.php")
                            .post(formBody)
                            .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                            .build();

                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("Noticias", "Noticias 597 onFailure: " + e.getMessage());
                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                Log.d("Noticias", "Noticias Main Thread en onFailure");
                                Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                if (!isFinishing()) {
                                    bucle_pedir_masNoti(noticia_id_f, tlN);
                                }
                            } else {
                                Log.d("Noticias", "Noticias Not Main Thread en onFailure");
                                // Fuera del hilo principal, los cambios de IU se pasan al hilo principal
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                        if (!isFinishing()) {
                                            bucle_pedir_masNoti(noticia_id_f, tlN);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) {

                            boolean hilo_principal = false;
                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                Log.d("Noticias", "Noticias Main Thread en onResponse");
                                hilo_principal = true;
                            } else {
                                Log.d("Noticias", "Noticias Not Main Thread en onResponse");
                            }
                            try {
                                // Same acceptance rule as the sections poll: a plain 200 that is
                                // not a redirect; a missing body is read as 'ERROR null'.
                                if (response.isSuccessful() && response.code() == 200 && !response.isRedirect()) {
                                    final String cuerpoRespuesta;
                                    if (response.body() != null) {
                                        cuerpoRespuesta = (response.body().string());
                                    } else {
                                        cuerpoRespuesta = "ERROR null";
                                    }
                                    final String respuesta = cuerpoRespuesta.trim();
                                    Log.e("Noticias", "Noticias 646 response:" + cuerpoRespuesta);
                                    if (respuesta.trim().startsWith("ERROR")) {
                                        if (hilo_principal) {
                                            // desMarcaBotMasNotiTip clears bucle_noticias, so the
                                            // retry call below only clears pedir_nuevas and no new
                                            // request is sent.
                                            desMarcaBotMasNotiTip();
                                            Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                            if (!isFinishing()) {
                                                bucle_pedir_masNoti(noticia_id_f, tlN);
                                            } else {
                                                // dismiss is wrapped so that an exception while
                                                // closing the dialog still leaves the reference
                                                // nulled.
                                                try {
                                                    if (customAlertNoticias != null) {
                                                        customAlertNoticias.dismiss();
                                                        customAlertNoticias = null;
                                                    }
                                                } catch (Exception e) {
                                                    customAlertNoticias = null;
                                                }
                                            }
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    desMarcaBotMasNotiTip();
                                                    Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                    if (!isFinishing()) {
                                                        bucle_pedir_masNoti(noticia_id_f, tlN);
                                                    } else {
                                                        try {
                                                            if (customAlertNoticias != null) {
                                                                customAlertNoticias.dismiss();
                                                                customAlertNoticias = null;
                                                            }
                                                        } catch (Exception e) {
                                                            customAlertNoticias = null;
                                                        }
                                                    }
                                                }
                                            });
                                        }

                                    } else {
                                        if (hilo_principal) {
                                            // Same reply grammar as the sections loop: NADA, BAJA
                                            // or a Base64 payload; the decoded text goes to
                                            // procesa_noticias together with this section's table
                                            // and id.
                                            if (respuesta.contains("TorsaLinCond:NOTI:")) {
                                                String[] todo_respuesta = respuesta.split("NOTI: ");
                                                if (todo_respuesta.length > 1 && !todo_respuesta[1].trim().equals("")) {
                                                    if (todo_respuesta[1].trim().equals("NADA")) {
                                                        Valores.bucle_noticias = false;
                                                        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                        Valores.nuevasNoticias = "";
                                                        Valores.recibido = true;
                                                        procesa_noticias(tlN, noticia_id_f);
                                                    } else if (todo_respuesta[1].trim().equals("BAJA")) {
                                                        SharedPreferences settings = context.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
                                                        SharedPreferences.Editor editor = settings.edit();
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

                                                    } else {
                                                        byte[] mensaje_decBin = Base64.decode(todo_respuesta[1].trim(), Base64.DEFAULT);
                                                        try {
                                                            Valores.bucle_noticias = false;
                                                            Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                            Valores.nuevasNoticias = new String(mensaje_decBin, "UTF-8");
                                                            Valores.recibido = true;
                                                            procesa_noticias(tlN, noticia_id_f);
                                                        } catch (UnsupportedEncodingException e) {
                                                            Valores.bucle_noticias = false;
                                                            Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                            Valores.nuevasNoticias = "";
                                                            Valores.recibido = true;
                                                            procesa_noticias(tlN, noticia_id_f);
                                                        }
                                                    }
                                                }
                                            } else {
                                                // A 200 reply without the marker is retried with the
                                                // normal delay while bucle_noticias stays armed.
                                                Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                bucle_pedir_masNoti(noticia_id_f, tlN);
                                            }

                                        } else {
                                            // Copy of the main-thread parsing above, posted to the
                                            // UI thread because it touches views and Valores;
                                            // change both copies together.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (respuesta.contains("TorsaLinCond:NOTI:")) {
                                                        String[] todo_respuesta = respuesta.split("NOTI: ");
                                                        if (todo_respuesta.length > 1 && !todo_respuesta[1].trim().equals("")) {
                                                            if (todo_respuesta[1].trim().equals("NADA")) {
                                                                Valores.bucle_noticias = false;
                                                                Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                Valores.nuevasNoticias = "";
                                                                Valores.recibido = true;
                                                                procesa_noticias(tlN, noticia_id_f);
                                                            } else if (todo_respuesta[1].trim().equals("BAJA")) {
                                                                SharedPreferences settings = context.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
                                                                SharedPreferences.Editor editor = settings.edit();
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

                                                            } else {
                                                                byte[] mensaje_decBin = Base64.decode(todo_respuesta[1].trim(), Base64.DEFAULT);
                                                                try {
                                                                    Valores.bucle_noticias = false;
                                                                    Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                    Valores.nuevasNoticias = new String(mensaje_decBin, "UTF-8");
                                                                    Valores.recibido = true;
                                                                    procesa_noticias(tlN, noticia_id_f);
                                                                } catch (UnsupportedEncodingException e) {
                                                                    Valores.bucle_noticias = false;
                                                                    Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                                                    Valores.nuevasNoticias = "";
                                                                    Valores.recibido = true;
                                                                    procesa_noticias(tlN, noticia_id_f);
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                        bucle_pedir_masNoti(noticia_id_f, tlN);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // Vuelva a intentar, la solicitud falló y no se puede completar
                                    if (hilo_principal) {
                                        Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                        if (!isFinishing()) {
                                            bucle_pedir_masNoti(noticia_id_f, tlN);
                                        }
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                                if (!isFinishing()) {
                                                    bucle_pedir_masNoti(noticia_id_f, tlN);
                                                }
                                            }
                                        });
                                    }

                                }
                            } catch (IOException e) {
                                // A body read failure is retried with the normal delay unless the
                                // activity is finishing, like a failed request.
                                Log.e("AccesosFirma", "AcesosFirma 697 IOException e:" + e);
                                if (hilo_principal) {
                                    Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                    if (!isFinishing()) {
                                        bucle_pedir_masNoti(noticia_id_f, tlN);
                                    }
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                                            if (!isFinishing()) {
                                                bucle_pedir_masNoti(noticia_id_f, tlN);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                    // Espera hasta recibir la respuesta o agotar el tiempo de espera
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Same one-shot check as the sections loop, TIEMPO_ESPERA minus 7400
                            // ms after sending: with no reply flagged in recibido, the loop still
                            // armed and the delay off its initial value, polling stops with a
                            // toast.
                            if (!Valores.recibido && Valores.bucle_noticias && Valores.retraso_act_b_web != Valores.retraso_ini_b_web) {
                                Valores.bucle_noticias = false;
                                Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
                                Valores.nuevasNoticias = "";
                                muestra_resultado("ATENCIÓN: No hay conexión de datos. No es posible recibir Noticias. Vuelva a intentarlo can más cobertura de datos.");
                            }
                        }
                    }, Valores.TIEMPO_ESPERA - 7400L);
                } else {
                    // Without data the news request is not sent; after TIEMPO_ESPERA_LENTO both
                    // progress dialogs close, the navigation flags are cleared and the screen
                    // returns to Principal, as in the sections loop. Each dismiss sits in its own
                    // try so a failure on the first still lets the second run.
                    Valores.retraso_act_b_web = Valores.retraso_nor_b_web;
                    muestra_resultado("ATENCIÓN: No hay conexión de datos. No es posible recibir Noticias.");

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (Valores.mToast != null) {
                                Valores.mToast.cancel();
                                Valores.mToast = null;
                            }
                            try {
                                if (customAlertSecciones != null) {
                                    customAlertSecciones.dismiss();
                                    customAlertSecciones = null;
                                }
                            } catch (Exception e) {
                                customAlertSecciones = null;
                            }
                            try {
                                if (customAlertNoticias != null) {
                                    customAlertNoticias.dismiss();
                                    customAlertNoticias = null;
                                }
                            } catch (Exception e) {
                                customAlertNoticias = null;
                            }
                            Valores.navega = false;
                            Valores.bucle_noticias = false;
                            Valores.pulsadoRuta = false;
                            Intent i = new Intent(Noticias.this, Principal.class);
                            startActivity(i);
                            finish();
                        }
                    }, Valores.TIEMPO_ESPERA_LENTO);
                }
            }
        }, Valores.retraso_act_b_web);
    }

    /**
     * Takes and clears nuevasNoticias and parses news records: '#%#' between records and '#$#'
     * between three fields. Each record is stored as {third, first, second} in todas_noticias, and
     * ultima_noticia_id rises to the third field when it is a larger integer. Example:
     * 'A#$#B#$#42' with ultima '40' stores {42, A, B} and sets ultima to '42'. The number stored
     * goes to muestra_noticias; an empty payload toasts instead and, after an older-items request,
     * greys the older-news button.
     */
    public void procesa_noticias(TableLayout tlN, String noti_id) {
        int r_n = 0;
        String NoticiasN = Valores.nuevasNoticias;
        Valores.nuevasNoticias = "";
        if (!NoticiasN.trim().equals("")) {
            String[] partes_cita = NoticiasN.trim().split("#%#");
            for (int i = 0; i < partes_cita.length; i++) {
                String[] datos = partes_cita[i].trim().split("#\\$#");
                // A record without exactly three fields is skipped and does not count toward r_n.
                if (datos != null && datos.length == 3) {
                    int no_id = 0;
                    try {
                        // An unparsable id reads as 0; since ultima_noticia_id starts at 0 and
                        // only rises, a non-numeric record id does not raise it.
                        no_id = Integer.parseInt(Valores.ultima_noticia_id);
                    } catch (NumberFormatException e) {
                    }
                    int no_id_leido = 0;
                    try {
                        no_id_leido = Integer.parseInt(datos[2]);
                    } catch (NumberFormatException e) {
                    }
                    if ((no_id < no_id_leido)) {
                        Valores.ultima_noticia_id = datos[2];
                    }
                    // The record is stored whether or not its id raised ultima_noticia_id.
                    todas_noticias = pushNoticias(todas_noticias, datos[2], datos[0], datos[1]);
                    r_n++;
                }
            }
            muestra_noticias(r_n, tlN, noti_id);
        } else {
            if (Valores.mToast != null) {
                Valores.mToast.cancel();
                Valores.mToast = null;
            }
            // pedir_nuevas set means newer items were asked for; otherwise the request was for
            // older items, and its empty answer greys the older-news button.
            if (Valores.pedir_nuevas) {
                Valores.mToast = Toast.makeText(Noticias.this, "No hay noticias nuevas", Toast.LENGTH_SHORT);
            } else {
                // The older-news button is looked up in the table's parent, so the news table must
                // sit directly inside a LinearLayout that holds the button.
                Button buttonLeeMenos = (Button) (((LinearLayout) tlN.getParent()).findViewById(R.id.buttonLeeMenos));
                if (buttonLeeMenos != null) {
                    buttonLeeMenos.setClickable(false);
                    int color_texto = getResources().getColor(R.color.gris_medio);
                    buttonLeeMenos.setTextColor(color_texto);
                }
                Valores.mToast = Toast.makeText(Noticias.this, "No hay noticias anteriores", Toast.LENGTH_SHORT);
            }
            Valores.mToast.show();
            Valores.pedir_nuevas = false;
        }
        // The news progress dialog closes after every reply that reaches this method, with or
        // without items.
        try {
            if (customAlertNoticias != null) {
                customAlertNoticias.dismiss();
                customAlertNoticias = null;
            }
        } catch (Exception e) {
            customAlertNoticias = null;
        }
    }

    /**
     * Like push but accepts a null or empty array, which is what cargaNoticias leaves after
     * nulling todas_noticias. The new row stores its arguments in the order id, cabecera, cuerpo;
     * procesa_noticias passes the record's third, first and second fields.
     */
    private static String[][] pushNoticias(String[][] array, String id, String cabecera, String cuerpo) {
        int count = (array != null && array.length > 0) ? array.length : 0;
        String[][] result = new String[count + 1][3];
        if (count > 0) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[count][0] = id;
        result[count][1] = cabecera;
        result[count][2] = cuerpo;
        return result;
    }

    /**
     * Inflates one fila_noticias row for each of the last r_n entries of todas_noticias, or all
     * entries when r_n is 0, and fills it from the item's HTML. Column 1 is split into creator,
     * bold first line, body, link anchors and up to three media slots; column 2 is shown as the
     * header. Rows go into tlI, and a batch of ten or more rows shows the older-news button wired
     * to request the next batch.
     */
    private void muestra_noticias(int r_n, TableLayout tlI, String noticia_id) {
        TextView txtIcabecera;
        TextView txtIcuerpo;
        TextView txtCreador;
        RelativeLayout layout;
        RelativeLayout layout2;
        RelativeLayout layout3;
        TextView txtAdj001 = null;
        TextView txtAdj002 = null;
        TextView txtAdj003 = null;
        ImageView ifila;
        ImageView ifila2;
        ImageView ifila3;
        TextView marca;
        TextView marca2;
        TextView marca3;

        String texto;
        String cuerpo;
        int added = 0;
        // Example: 12 stored items of which r_n 2 are new gives added 10 and count 2, so entries
        // 10 and 11 are drawn; added indexes todas_noticias while i indexes the rows built here.
        int count = todas_noticias.length;
        if (r_n > 0) {
            added = count - r_n;
            count = r_n;
        }
        TableRow[] filas = new TableRow[count];

        if (count > 0) {
            int i = 0;
            do {
                String id_n = todas_noticias[added][0];

                // The first id drawn after a reset fills primera_noticia_id, which the next
                // older-news request sends.
                if (Valores.primera_noticia_id.trim().equals("-1")) {
                    Valores.primera_noticia_id = id_n;
                }

                // Column 1 becomes cuerpo2, the text parsed below, and column 2 becomes cabecera2,
                // the header; with the pushNoticias order these are the record's first and second
                // fields.
                String[] datos = todas_noticias[added];
                String cuerpo2 = datos[1];
                String cabecera2 = datos[2];
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.fila_noticias, null);
                filas[i] = (TableRow) view;
                txtIcabecera = (TextView) filas[i].findViewById(R.id.txt000);
                txtIcabecera.setText(Html.fromHtml(cabecera2));
                txtIcabecera.setTypeface(font);
                txtIcuerpo = (TextView) filas[i].findViewById(R.id.txt001);
                txtIcuerpo.setTypeface(font);

                TextView lenlace = (TextView) filas[i].findViewById(R.id.txt002);
                lenlace.setTypeface(font);

                txtCreador = (TextView) filas[i].findViewById(R.id.txt003);
                txtCreador.setTypeface(font);

                txtAdj001 = (TextView) filas[i].findViewById(R.id.txt0010);
                txtAdj002 = (TextView) filas[i].findViewById(R.id.txt0020);
                txtAdj003 = (TextView) filas[i].findViewById(R.id.txt0030);
                txtAdj001.setTypeface(font);
                txtAdj002.setTypeface(font);
                txtAdj003.setTypeface(font);

                layout = (RelativeLayout) filas[i].findViewById(R.id.imagelayout001);
                layout2 = (RelativeLayout) filas[i].findViewById(R.id.imagelayout002);
                layout3 = (RelativeLayout) filas[i].findViewById(R.id.imagelayout003);

                ifila = (ImageView) filas[i].findViewById(R.id.iv001);
                ifila2 = (ImageView) filas[i].findViewById(R.id.iv002);
                ifila3 = (ImageView) filas[i].findViewById(R.id.iv003);

                marca = (TextView) filas[i].findViewById(R.id.wm001);
                marca2 = (TextView) filas[i].findViewById(R.id.wm002);
                marca3 = (TextView) filas[i].findViewById(R.id.wm003);

                // Watermark views start in the font and bold style; they become visible below only
                // for thumbnails whose full file is not on the device yet.
                marca.setTypeface(font);
                marca.setTypeface(marca.getTypeface(), Typeface.BOLD);
                marca2.setTypeface(font);
                marca2.setTypeface(marca2.getTypeface(), Typeface.BOLD);
                marca3.setTypeface(font);
                marca3.setTypeface(marca3.getTypeface(), Typeface.BOLD);

                texto = cuerpo2;

                if (!texto.trim().equals("")) {
                    // Creator part: the text after the _creador_ span opening is shown up to
                    // '</span>' only when '</span>.' follows it, and the text before the span is
                    // kept as the body. Example: "Aviso<span class='_creador_'>Centro</span>."
                    // shows creator 'Centro' and keeps 'Aviso'.
                    if (texto.trim().contains("<span class='_creador_'>")) {
                        String[] partes = texto.trim().split("<span class='_creador_'>");
                        if (partes[1].contains("</span>.")) {
                            String partes2 = partes[1];
                            String partes3 = partes2.split("</span>")[0];
                            txtCreador.setText(Html.fromHtml(partes3));
                            txtCreador.setMovementMethod(LinkMovementMethod.getInstance());
                            txtCreador.setTypeface(font);
                            txtCreador.setVisibility(View.VISIBLE);
                        }
                        texto = partes[0];
                    }
                    // The first line, up to the first '<br />', is wrapped in <b>, so 'Corte<br
                    // />Calle cerrada' becomes '<b>Corte</b><br />Calle cerrada'.
                    if (texto.trim().contains("<br />")) {
                        String[] partes_cuerpo = texto.trim().split("<br />");
                        partes_cuerpo[0] = "<b>" + partes_cuerpo[0] + "</b>";
                        texto = TextUtils.join("<br />", partes_cuerpo);
                    }
                    // Breaks are collapsed in two passes: a run of four becomes two after the
                    // first replace and one after the second; a run of five ends as two.
                    texto = texto.replace("<br /><br /><br />", "<br />");
                    texto = texto.replace("<br /><br />", "<br />");
                }

                // miniaturas and adjuntos share the slot index pos, so each of the three slots
                // gets either a thumbnail or an attachment, in the order they appear in the text;
                // the display loop shows the thumbnail when a slot has one and the attachment
                // otherwise. pos is the last filled slot, -1 when none is filled.
                String[] miniaturas = {"", "", ""};
                String[] adjuntos = {"", "", ""};
                int pos = -1;

                if (texto.trim().contains("class='_thumbnail_'")) {
                    // The text is cut at each thumbnail anchor: temp[0] holds the body and any
                    // attachments before the first thumbnail, and each later part starts inside
                    // one thumbnail anchor, whose image source is taken from between the img src
                    // opening and the closing of the anchor.
                    String[] temp = texto.trim().split("<a class='_thumbnail_' href='");
                    if (temp[0].trim().contains("<a class='_adjunto_' href='")) {
                        String[] temp2 = temp[0].trim().split("<a class='_adjunto_' href='");
                        cuerpo = temp2[0];
                        // One attachment before the first thumbnail fills slot 0 and two fill
                        // slots 0 and 1; a third attachment before the thumbnail is not read.
                        if (temp2.length == 2) {
                            adjuntos[0] = (temp2[1].trim().split("'>"))[0];
                            pos = 0;
                        } else if (temp2.length > 2) {
                            adjuntos[0] = (temp2[1].trim().split("'>"))[0];
                            adjuntos[1] = (temp2[2].trim().split("'>"))[0];
                            pos = 1;
                        }
                        // Whichever branch runs, the first thumbnail goes into the next free slot
                        // after the attachments already read.
                        if (adjuntos[0].trim().equals("")) {
                            String[] temp3 = temp[1].trim().split("'><img src='");
                            miniaturas[++pos] = (temp3[1].trim().split("'/></a>"))[0].trim();
                        } else if (adjuntos[1].trim().equals("")) {
                            String[] temp3 = temp[1].trim().split("'><img src='");
                            String[] temp4 = temp3[1].trim().split("'/></a>");
                            miniaturas[++pos] = temp4[0].trim();
                        } else {
                            String[] temp3 = temp[1].trim().split("'><img src='");
                            String[] temp4 = temp3[1].trim().split("'/></a>");
                            miniaturas[++pos] = temp4[0].trim();
                        }
                    } else {
                        cuerpo = temp[0];
                        String[] temp3 = temp[1].trim().split("'><img src='");
                        miniaturas[0] = (temp3[1].trim().split("'/></a>"))[0].trim();
                        pos = 0;
                    }
                    // Up to two attachments following the first thumbnail take the next free
                    // slots.
                    if (temp[1].trim().contains("<a class='_adjunto_' href='")) {
                        String[] temp5 = temp[1].trim().split("<a class='_adjunto_' href='");
                        if (temp5.length == 2) {
                            String[] temp6 = temp5[1].trim().split("'>");
                            adjuntos[++pos] = temp6[0];
                        } else if (temp5.length > 2) {
                            String[] temp6 = temp5[1].trim().split("'>");
                            adjuntos[++pos] = temp6[0];
                            temp6 = temp5[2].trim().split("'>");
                            adjuntos[++pos] = temp6[0];
                        }
                    }
                    // A second thumbnail part may carry attachments, which fill slots first, and
                    // then its own image takes the following slot; a third thumbnail part adds
                    // only its image.
                    if (temp.length > 2 && !temp[2].trim().equals("")) {
                        if (temp[2].trim().contains("<a class='_adjunto_' href='")) {
                            String[] temp5 = temp[2].trim().split("<a class='_adjunto_' href='");
                            if (temp5.length == 2) {
                                String[] temp6 = temp5[1].trim().split("'>");
                                adjuntos[++pos] = temp6[0];
                            } else if (temp5.length > 2) {
                                String[] temp6 = temp5[1].trim().split("'>");
                                adjuntos[++pos] = temp6[0];
                                temp6 = temp5[2].trim().split("'>");
                                adjuntos[++pos] = temp6[0];
                            }
                            String[] temp7 = temp[2].trim().split("'><img src='");
                            miniaturas[++pos] = (temp7[1].trim().split("'/></a>"))[0].trim();
                        } else {
                            String[] temp7 = temp[2].trim().split("'><img src='");
                            miniaturas[++pos] = (temp7[1].trim().split("'/></a>"))[0].trim();
                        }
                    }
                    if (temp.length > 3 && !temp[3].trim().equals("")) {
                        String[] temp7 = temp[3].trim().split("'><img src='");
                        miniaturas[++pos] = (temp7[1].trim().split("'/></a>"))[0].trim();
                    }

                } else if (texto.trim().contains("<a class='_adjunto_' href='")) {
                    // No thumbnails: the text is cut at the attachment anchors, the body is what
                    // comes before the first one and up to three hrefs fill slots in order.
                    // Example: "Texto<a class='_adjunto_' href='d/adj_notif/a_1_2.pdf'>a</a>"
                    // gives body 'Texto', slot 0 'd/adj_notif/a_1_2.pdf' and pos 0.
                    String[] temp5 = texto.trim().split("<a class='_adjunto_' href='");
                    cuerpo = temp5[0];
                    if (temp5.length == 2) {
                        String[] temp6 = temp5[1].trim().split("'>");
                        adjuntos[0] = temp6[0];
                        pos = 0;
                    } else if (temp5.length > 2) {
                        String[] temp6 = temp5[1].trim().split("'>");
                        adjuntos[0] = temp6[0];
                        temp6 = temp5[2].trim().split("'>");
                        adjuntos[1] = temp6[0];
                        pos = 1;
                    }
                    if (temp5.length > 3) {
                        String[] temp6 = temp5[3].trim().split("'>");
                        adjuntos[++pos] = temp6[0];
                    }
                } else {
                    cuerpo = texto;
                }

                // Link anchors of class _enlace_ are rebuilt from the whole text by putting back
                // the anchor opening that split removed, so enlace keeps everything from the first
                // such anchor to the end.
                String enlace = "";
                if (texto.trim().contains("<a class='_enlace_'")) {
                    String[] temp = texto.trim().split("<a class='_enlace_'");
                    for (int m = 1; m < temp.length; m++) {
                        enlace = enlace + "<a class='_enlace_'" + temp[m];
                    }
                }

                // The body is cut before the first link anchor, so links show only in the separate
                // link view; an empty body leaves txtIcuerpo as inflated.
                if (!cuerpo.trim().equals("")) {
                    if (cuerpo.trim().contains("<a class='_enlace_'")) {
                        cuerpo = cuerpo.trim().split("<a class='_enlace_'")[0];
                    }
                    txtIcuerpo.setText(Html.fromHtml(cuerpo.trim()));
                    txtIcuerpo.setMovementMethod(LinkMovementMethod.getInstance());
                    txtIcuerpo.setTypeface(font);
                    txtIcuerpo.setVisibility(View.VISIBLE);
                }
                if (!enlace.trim().equals("")) {
                    lenlace.setText(Html.fromHtml(enlace.trim()));
                    lenlace.setMovementMethod(LinkMovementMethod.getInstance());
                    lenlace.setTypeface(font);
                    lenlace.setVisibility(View.VISIBLE);
                }

                //recibo las cadenas de miniaturas y adjuntos y las muestro
                for (int m = 0; m < 3; m++) {
                    // Each slot m has its own fixed views: image, layout and watermark one to
                    // three for thumbnails, attachment text one to three otherwise.
                    if (!miniaturas[m].trim().equals("")) {
                        if (m == 0) {
                            layout.setVisibility(View.VISIBLE);
                            // UrlImageViewHelper loads the thumbnail from its URL into the image
                            // view.
                            UrlImageViewHelper.setUrlDrawable(ifila, miniaturas[m]);
                            // Ids 3000+i, 4000+i and 5000+i tell apart the three images of row i
                            // in this batch.
                            ifila.setId(i + 3000);
                            File directory = null;
                            directory = new File(Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS");
                            // The local file name drops 'tub_' and keeps the text after
                            // 'adj_notif/', so 'h/adj_notif/tub_foto.jpg' maps to
                            // PATH_LOCAL/Download/SOS/foto.jpg. The URL must contain 'adj_notif/',
                            // as the part after it is indexed directly.
                            String url = miniaturas[m].replace("tub_", "");
                            String directory2 = url.split("adj_notif/")[1];
                            File DIRECTION = new File(directory + File.separator + directory2);
                            // The watermark marks a thumbnail whose full file has not been
                            // downloaded yet.
                            if (!DIRECTION.exists()) {
                                // No está descargado
                                marca.setVisibility(View.VISIBLE);
                            }

                            String finalMiniaturas2 = miniaturas[m];
                            final TextView finalMarca = marca;
                            // Tap: when the full file exists, a chooser offers Ver or Compartir;
                            // otherwise the file is downloaded through DownloadFromUrl and the
                            // watermark hides at once, before the download finishes.
                            ifila.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    String url = finalMiniaturas2.replace("tub_", "");
                                    String directory2 = url.split("adj_notif/")[1];
                                    String DIRECTION = Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS" + File.separator + directory2;
                                    File DIRECTION2 = new File(DIRECTION);
                                    if (DIRECTION2.exists()) {
                                        CharSequence[] listado = {" Ver ", " Compartir "};
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(Noticias.this);
                                        builder.setTitle("¿Qué desea hacer?");
                                        builder.setSingleChoiceItems(listado, -1, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int itemSelected) {
                                                switch (itemSelected) {
                                                    case 0: // ver
                                                        Uri path_2_m;
                                                        // From Android N on, the file is passed as a content
                                                        // URI of the app's FileProvider authority with read
                                                        // permission granted; older versions pass a file
                                                        // URI.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                            path_2_m = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", DIRECTION2);
                                                        } else {
                                                            path_2_m = Uri.fromFile(DIRECTION2);
                                                        }
                                                        Intent install_apk = new Intent(android.content.Intent.ACTION_VIEW);
                                                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                                                        String ext = MimeTypeMap.getFileExtensionFromUrl(path_2_m.toString());
                                                        String type = mime.hasExtension(ext) ? mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path_2_m.toString())) : "*/*";
                                                        try {
                                                            install_apk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                            install_apk.setDataAndType(path_2_m, type);
                                                            startActivity(install_apk);

                                                        } catch (ActivityNotFoundException anfe) {
                                                            Toast.makeText(context, "No tiene instalada una aplicación para abrir este tipo de archivo", Toast.LENGTH_LONG).show();
                                                        }
                                                        break;
                                                    case 1: // compartir
                                                        Uri path_1 = null;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                            path_1 = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", DIRECTION2);
                                                        } else {
                                                            path_1 = Uri.fromFile(DIRECTION2);
                                                        }
                                                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                        ext = MimeTypeMap.getFileExtensionFromUrl(path_1.toString());
                                                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                                                        sharingIntent.setType(type);
                                                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        sharingIntent.putExtra(Intent.EXTRA_STREAM, path_1);
                                                        startActivity(Intent.createChooser(sharingIntent, "Compartir a través de"));
                                                        break;
                                                    default:
                                                        break;
                                                }

                                                // Picking an item closes the chooser through
                                                // NavegaDialog, which this tap assigned when the
                                                // chooser was built.
                                                if (NavegaDialog != null) {
                                                    NavegaDialog.dismiss();
                                                }
                                            }
                                        });

                                        NavegaDialog = builder.create();
                                        NavegaDialog.show();
                                    } else {
                                        DownloadFromUrl(directory2);
                                        finalMarca.setVisibility(View.GONE);
                                    }
                                }
                            });

                        } else if (m == 1) {
                            // Slot 1 repeats the slot 0 handling with the second image, layout and
                            // watermark.
                            layout2.setVisibility(View.VISIBLE);
                            UrlImageViewHelper.setUrlDrawable(ifila2, miniaturas[m]);
                            ifila2.setId(i + 4000);
                            File directory = null;
                            directory = new File(Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS");
                            String url = miniaturas[m].replace("tub_", "");
                            String directory2 = url.split("adj_notif/")[1];
                            File DIRECTION = new File(directory + File.separator + directory2);
                            if (!DIRECTION.exists()) {
                                // No está descargado
                                marca2.setVisibility(View.VISIBLE);
                            }
                            String finalMiniaturas1 = miniaturas[m];
                            final TextView finalMarca2 = marca2;
                            ifila2.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    String url = finalMiniaturas1.replace("tub_", "");
                                    String directory2 = url.split("adj_notif/")[1];
                                    String DIRECTION = Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS" + File.separator + directory2;
                                    File DIRECTION2 = new File(DIRECTION);
                                    if (DIRECTION2.exists()) {
                                        CharSequence[] listado = {" Ver ", " Compartir "};
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(Noticias.this);
                                        builder.setTitle("¿Qué desea hacer?");
                                        builder.setSingleChoiceItems(listado, -1, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int itemSelected) {
                                                switch (itemSelected) {
                                                    case 0: // ver
                                                        Uri path_2;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                            path_2 = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", DIRECTION2);
                                                        } else {
                                                            path_2 = Uri.fromFile(DIRECTION2);
                                                        }
                                                        Intent install_apk = new Intent(android.content.Intent.ACTION_VIEW);
                                                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                                                        String ext = MimeTypeMap.getFileExtensionFromUrl(path_2.toString());
                                                        String type = mime.hasExtension(ext) ? mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path_2.toString())) : "*/*";
                                                        try {
                                                            install_apk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                            install_apk.setDataAndType(path_2, type);
                                                            startActivity(install_apk);
                                                        } catch (ActivityNotFoundException anfe) {
                                                            Toast.makeText(context, "No tiene instalada una aplicación para abrir este tipo de archivo", Toast.LENGTH_LONG).show();
                                                        }
                                                        break;
                                                    case 1: // compartir
                                                        Uri path_1 = null;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                            path_1 = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", DIRECTION2);
                                                        } else {
                                                            path_1 = Uri.fromFile(DIRECTION2);
                                                        }
                                                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                        ext = MimeTypeMap.getFileExtensionFromUrl(path_1.toString());
                                                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                                                        sharingIntent.setType(type);
                                                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        sharingIntent.putExtra(Intent.EXTRA_STREAM, path_1);
                                                        startActivity(Intent.createChooser(sharingIntent, "Compartir a través de"));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (NavegaDialog != null) {
                                                    NavegaDialog.dismiss();
                                                }
                                            }
                                        });

                                        NavegaDialog = builder.create();
                                        NavegaDialog.show();
                                    } else {
                                        DownloadFromUrl(directory2);
                                        finalMarca2.setVisibility(View.GONE);
                                    }
                                }
                            });

                        } else if (m == 2) {
                            // Slot 2 repeats the same handling with the third image, layout and
                            // watermark.
                            layout3.setVisibility(View.VISIBLE);
                            UrlImageViewHelper.setUrlDrawable(ifila3, miniaturas[m]);
                            ifila3.setId(i + 5000);
                            File directory = null;
                            directory = new File(Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS");
                            String url = miniaturas[m].replace("tub_", "");
                            String directory2 = url.split("adj_notif/")[1];
                            File DIRECTION = new File(directory + File.separator + directory2);
                            if (!DIRECTION.exists()) {
                                marca3.setVisibility(View.VISIBLE);
                            }

                            String finalMiniaturas = miniaturas[m];
                            final TextView finalMarca3 = marca3;
                            ifila3.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    String url = finalMiniaturas.replace("tub_", "");
                                    String directory2 = url.split("adj_notif/")[1];
                                    String DIRECTION = Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS" + File.separator + directory2;
                                    File DIRECTION2 = new File(DIRECTION);
                                    if (DIRECTION2.exists()) {
                                        CharSequence[] listado = {" Ver ", " Compartir "};
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(Noticias.this);
                                        builder.setTitle("¿Qué desea hacer?");
                                        builder.setSingleChoiceItems(listado, -1, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int itemSelected) {
                                                switch (itemSelected) {
                                                    case 0: // ver
                                                        Uri path_2;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                            path_2 = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", DIRECTION2);
                                                        } else {
                                                            path_2 = Uri.fromFile(DIRECTION2);
                                                        }
                                                        Intent install_apk = new Intent(android.content.Intent.ACTION_VIEW);
                                                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                                                        String ext = MimeTypeMap.getFileExtensionFromUrl(path_2.toString());
                                                        String type = mime.hasExtension(ext) ? mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path_2.toString())) : "*/*";
                                                        try {
                                                            install_apk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                            install_apk.setDataAndType(path_2, type);
                                                            startActivity(install_apk);
                                                        } catch (ActivityNotFoundException anfe) {
                                                            Toast.makeText(context, "No tiene instalada una aplicación para abrir este tipo de archivo", Toast.LENGTH_LONG).show();
                                                        }
                                                        break;
                                                    case 1: // compartir
                                                        Uri path_1 = null;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                            path_1 = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", DIRECTION2);
                                                        } else {
                                                            path_1 = Uri.fromFile(DIRECTION2);
                                                        }
                                                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                        ext = MimeTypeMap.getFileExtensionFromUrl(path_1.toString());
                                                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                                                        sharingIntent.setType(type);
                                                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        sharingIntent.putExtra(Intent.EXTRA_STREAM, path_1);
                                                        startActivity(Intent.createChooser(sharingIntent, "Compartir a través de"));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (NavegaDialog != null) {
                                                    NavegaDialog.dismiss();
                                                }
                                            }
                                        });

                                        NavegaDialog = builder.create();
                                        NavegaDialog.show();
                                    } else {
                                        DownloadFromUrl(directory2);
                                        finalMarca3.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    } else {
                        // With no thumbnail in this slot, an attachment is shown as underlined
                        // text named by limpiaAdjunto, blue until its file exists locally and
                        // black once it does.
                        if (!adjuntos[m].trim().equals("")) {

                            if (m == 0) {
                                String adjuntoLimpio = limpiaAdjunto(adjuntos[m]);

                                txtAdj001.setText(adjuntoLimpio);

                                txtAdj001.setTypeface(font);
                                txtAdj001.setPaintFlags(txtAdj001.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                txtAdj001.setVisibility(View.VISIBLE);

                                // The local name is everything after 'adj_notif/', which the href
                                // must contain. DIRECTION is fixed here, and the tap rechecks
                                // exists(), so once a download has finished the next tap opens the
                                // chooser instead of downloading again.
                                String[] temp = adjuntos[m].split("adj_notif/");
                                final String adjunto = temp[1];
                                File directory = null;
                                directory = new File(Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS");
                                File DIRECTION = new File(directory + File.separator + adjunto);

                                if (!DIRECTION.exists()) {
                                    // No está descargado
                                    txtAdj001.setTextColor(Color.parseColor("#0000FF"));
                                } else {
                                    txtAdj001.setTextColor(Color.parseColor("#000000"));
                                }
                                final TextView finalTxtAdj001 = txtAdj001;
                                txtAdj001.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!DIRECTION.exists()) {
                                            // The text turns black as soon as the download starts,
                                            // not when it completes.
                                            DownloadFromUrl(adjunto);
                                            finalTxtAdj001.setTextColor(Color.parseColor("#000000"));
                                        } else {

                                            CharSequence[] listado = {" Ver ", " Compartir "};
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(Noticias.this);
                                            builder.setTitle("¿Qué desea hacer?");
                                            builder.setSingleChoiceItems(listado, -1, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int itemSelected) {
                                                    switch (itemSelected) {
                                                        case 0: // ver
                                                            Uri path_2;
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                path_2 = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", DIRECTION);
                                                            } else {
                                                                path_2 = Uri.fromFile(DIRECTION);
                                                            }
                                                            Intent install_apk = new Intent(android.content.Intent.ACTION_VIEW);
                                                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                                                            String ext = MimeTypeMap.getFileExtensionFromUrl(path_2.toString());
                                                            String type = mime.hasExtension(ext) ? mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path_2.toString())) : "*/*";
                                                            try {
                                                                install_apk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                install_apk.setDataAndType(path_2, type);
                                                                startActivity(install_apk);
                                                            } catch (ActivityNotFoundException anfe) {
                                                                Toast.makeText(context, "No tiene instalada una aplicación para abrir este tipo de archivo", Toast.LENGTH_LONG).show();
                                                            }
                                                            break;
                                                        case 1: // compartir
                                                            Uri path_1 = null;
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                path_1 = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", DIRECTION);
                                                            } else {
                                                                path_1 = Uri.fromFile(DIRECTION);
                                                            }
                                                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                            ext = MimeTypeMap.getFileExtensionFromUrl(path_1.toString());
                                                            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                                                            sharingIntent.setType(type);
                                                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                            sharingIntent.putExtra(Intent.EXTRA_STREAM, path_1);
                                                            startActivity(Intent.createChooser(sharingIntent, "Compartir a través de"));
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    if (NavegaDialog != null) {
                                                        NavegaDialog.dismiss();
                                                    }
                                                }
                                            });

                                            NavegaDialog = builder.create();
                                            NavegaDialog.show();
                                        }
                                    }
                                });

                            } else if (m == 1) {
                                // Slot 1 attachment, handled like slot 0 with the second text
                                // view.
                                txtAdj002.setText(limpiaAdjunto(adjuntos[m]));

                                txtAdj002.setTypeface(font);
                                txtAdj002.setPaintFlags(txtAdj002.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                txtAdj002.setVisibility(View.VISIBLE);

                                String[] temp = adjuntos[m].split("adj_notif/");
                                final String adjunto = temp[1];
                                File directory = null;
                                directory = new File(Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS");
                                File DIRECTION = new File(directory + File.separator + adjunto);

                                if (!DIRECTION.exists()) {
                                    // No está descargado
                                    txtAdj002.setTextColor(Color.parseColor("#0000FF"));
                                } else {
                                    txtAdj002.setTextColor(Color.parseColor("#000000"));
                                }

                                final TextView finalTxtAdj = txtAdj002;
                                txtAdj002.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!DIRECTION.exists()) {
                                            DownloadFromUrl(adjunto);
                                            finalTxtAdj.setTextColor(Color.parseColor("#000000"));
                                        } else {

                                            CharSequence[] listado = {" Ver ", " Compartir "};
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(Noticias.this);
                                            builder.setTitle("¿Qué desea hacer?");
                                            builder.setSingleChoiceItems(listado, -1, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int itemSelected) {
                                                    switch (itemSelected) {
                                                        case 0: // ver
                                                            Uri path_2;
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                path_2 = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", DIRECTION);
                                                            } else {
                                                                path_2 = Uri.fromFile(DIRECTION);
                                                            }
                                                            Intent install_apk = new Intent(android.content.Intent.ACTION_VIEW);
                                                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                                                            String ext = MimeTypeMap.getFileExtensionFromUrl(path_2.toString());
                                                            String type = mime.hasExtension(ext) ? mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path_2.toString())) : "*/*";
                                                            try {
                                                                install_apk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                install_apk.setDataAndType(path_2, type);
                                                                startActivity(install_apk);
                                                            } catch (ActivityNotFoundException anfe) {
                                                                Toast.makeText(context, "No tiene instalada una aplicación para abrir este tipo de archivo", Toast.LENGTH_LONG).show();
                                                            }
                                                            break;
                                                        case 1: // compartir
                                                            Uri path_1 = null;
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                path_1 = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", DIRECTION);
                                                            } else {
                                                                path_1 = Uri.fromFile(DIRECTION);
                                                            }
                                                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                            ext = MimeTypeMap.getFileExtensionFromUrl(path_1.toString());
                                                            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                                                            sharingIntent.setType(type);
                                                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                            sharingIntent.putExtra(Intent.EXTRA_STREAM, path_1);
                                                            startActivity(Intent.createChooser(sharingIntent, "Compartir a través de"));
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    if (NavegaDialog != null) {
                                                        NavegaDialog.dismiss();
                                                    }
                                                }
                                            });

                                            NavegaDialog = builder.create();
                                            NavegaDialog.show();
                                        }
                                    }
                                });
                            } else if (m == 2) {
                                // Slot 2 attachment, handled like slot 0 with the third text view.
                                txtAdj003.setText(limpiaAdjunto(adjuntos[m]));

                                txtAdj003.setTypeface(font);
                                txtAdj003.setPaintFlags(txtAdj003.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                txtAdj003.setVisibility(View.VISIBLE);

                                String[] temp = adjuntos[m].split("adj_notif/");
                                final String adjunto = temp[1];
                                File directory = null;
                                directory = new File(Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS");
                                final File DIRECTION = new File(directory + File.separator + adjunto);

                                if (!DIRECTION.exists()) {
                                    // No está descargado
                                    txtAdj003.setTextColor(Color.parseColor("#0000FF"));
                                } else {
                                    txtAdj003.setTextColor(Color.parseColor("#000000"));
                                }

                                final TextView finalTxtAdj = txtAdj003;
                                txtAdj003.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!DIRECTION.exists()) {
                                            DownloadFromUrl(adjunto);
                                            finalTxtAdj.setTextColor(Color.parseColor("#000000"));
                                        } else {

                                            CharSequence[] listado = {" Ver ", " Compartir "};
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(Noticias.this);
                                            builder.setTitle("¿Qué desea hacer?");
                                            builder.setSingleChoiceItems(listado, -1, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int itemSelected) {
                                                    switch (itemSelected) {
                                                        case 0: // ver
                                                            Uri path_2;
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                path_2 = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", DIRECTION);
                                                            } else {
                                                                path_2 = Uri.fromFile(DIRECTION);
                                                            }
                                                            Intent install_apk = new Intent(android.content.Intent.ACTION_VIEW);
                                                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                                                            String ext = MimeTypeMap.getFileExtensionFromUrl(path_2.toString());
                                                            String type = mime.hasExtension(ext) ? mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path_2.toString())) : "*/*";
                                                            try {
                                                                install_apk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                install_apk.setDataAndType(path_2, type);
                                                                startActivity(install_apk);
                                                            } catch (ActivityNotFoundException anfe) {
                                                                Toast.makeText(context, "No tiene instalada una aplicación para abrir este tipo de archivo", Toast.LENGTH_LONG).show();
                                                            }
                                                            break;
                                                        case 1: // compartir
                                                            Uri path_1 = null;
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                path_1 = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", DIRECTION);
                                                            } else {
                                                                path_1 = Uri.fromFile(DIRECTION);
                                                            }
                                                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                            ext = MimeTypeMap.getFileExtensionFromUrl(path_1.toString());
                                                            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                                                            sharingIntent.setType(type);
                                                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                            sharingIntent.putExtra(Intent.EXTRA_STREAM, path_1);
                                                            startActivity(Intent.createChooser(sharingIntent, "Compartir a través de"));
                                                            break;
                                                        default:
                                                            break;
                                                    }

                                                    if (NavegaDialog != null) {
                                                        NavegaDialog.dismiss();
                                                    }
                                                }
                                            });

                                            NavegaDialog = builder.create();
                                            NavegaDialog.show();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                // When earlier items exist, so added started above 0, and older items were
                // requested, each new row is inserted at the top and becomes primera_noticia_id,
                // so the batch reads in reverse order above the old rows. Otherwise rows are
                // appended in order. Example: 10 items shown and 5 older fetched: each of the 5
                // goes to index 0 in turn, and the last one drawn ends on top.
                if (i != added && !Valores.pedir_nuevas) {
                    tlI.addView(filas[i], 0);
                    Valores.primera_noticia_id = id_n;
                } else {
                    tlI.addView(filas[i]);
                }
                i++;
                added++;
            } while (i < count);
            // A batch drawn after earlier items clears pedir_nuevas, so the following requests ask
            // for older items with primera_noticia_id.
            if (i != added) {
                Valores.pedir_nuevas = false;
            }
            // A batch of ten or more rows shows the older-news button; a tap reopens the news
            // progress dialog, re-arms the loop with an empty payload and requests the next batch
            // for this section and table with the current ids.
            if (count >= 10) {
                Button buttonLeeMenos = (Button) (((LinearLayout) tlI.getParent()).findViewById(R.id.buttonLeeMenos));
                if (buttonLeeMenos != null) {
                    buttonLeeMenos.setClickable(false);
                    int color_texto = getResources().getColor(R.color.negro);
                    buttonLeeMenos.setTextColor(color_texto);
                    buttonLeeMenos.setVisibility(View.VISIBLE);
                    buttonLeeMenos.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (customAlertNoticias != null) {
                                customAlertNoticias.dismiss();
                                customAlertNoticias = null;
                            }
                            customAlertNoticias = new CustomAlert(Noticias.this, "Solicitando noticias al servidor...");
                            customAlertNoticias.show();
                            Valores.bucle_noticias = true;
                            Valores.nuevasNoticias = "";
                            bucle_pedir_masNoti(noticia_id, tlI);
                        }
                    });
                }
            }
        } else {
            // With nothing drawn, no view is given focus.
            txtCreador = null;
            txtIcuerpo = null;
        }
        // Focus goes to the last row drawn: its creator view, which is found in every inflated
        // row, or else its body.
        if (txtCreador != null) {
            txtCreador.requestFocusFromTouch();
        } else if (txtIcuerpo != null) {
            txtIcuerpo.requestFocusFromTouch();
        }
    }

    /**
     * Starts downloading one attachment, given by relative name, into PATH_LOCAL/Download/SOS. The
     * name must resolve inside that folder, checked by estaDentroDeCarpeta; otherwise an alert is
     * shown and nothing is fetched. It builds the progress dialog, sets url_origen and PATH for
     * the task, then runs DownloadFileAsync, whose onPreExecute installs the cancel handler used
     * during the transfer.
     */
    public void DownloadFromUrl(String imageURL) {
        File carpetaDescargas = new File(Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS");
        if (!estaDentroDeCarpeta(carpetaDescargas, new File(carpetaDescargas, imageURL))) {
            showAlert("No ha sido posible descargar.", null, false);
            return;
        }
        pBarInflater = getLayoutInflater();
        pBarLayout = pBarInflater.inflate(R.layout.progress_bar, null);
        txtpBar0 = (TextView) pBarLayout.findViewById(R.id.tView0);
        pBar = (ProgressBar) pBarLayout.findViewById(R.id.pBar);
        txtpBar2 = (TextView) pBarLayout.findViewById(R.id.tView2);
        txtpBar4 = (TextView) pBarLayout.findViewById(R.id.tView4);
        pBar.setProgress(0);
        pBarAlertBuilder = new AlertDialog.Builder(Noticias.this);
        pBarAlertBuilder.setTitle("Espere");
        pBarAlertBuilder.setView(pBarLayout);
        pBarAlertBuilder.setCancelable(false);
        pBarAlert = pBarAlertBuilder.create();
        pBarAlert.show();

        // Example: name 'foto.jpg' gives url_origen pointing at adj_notif/foto.jpg on the news
        // host with ident and rid query parameters, and PATH PATH_LOCAL/Download/SOS/foto.jpg.
        url_origen = "https://news-server.example/adj_notif/" + imageURL + "?ident=" + Valores.generaIdent() + "&rid=" + Valores.vehiculo_id;
        PATH = Valores.PATH_LOCAL + File.separator + "Download" + File.separator + "SOS" + File.separator + imageURL;

        pBar.setProgress(0);

        // The tView4 text acts as the cancel control: it cancels the dialog, which runs whichever
        // cancel listener the dialog holds at that moment.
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
            public void onCancel(DialogInterface dialog1) {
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
                    File file = new File(PATH);
                    if (file.exists()) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        // execute() runs onPreExecute on this thread before returning, so the dialog and the
        // fields set above must be ready before this call.
        downloadAsyncTask = new DownloadFileAsync();
        downloadAsyncTask.execute();
    }

    /**
     * Resolves both paths canonically, following '..' and symbolic links, and requires the target
     * to lie strictly below the folder. Example: '../otro.pdf' resolves beside SOS and is refused;
     * the folder itself is refused too, since a separator must follow its path. An IOException
     * while resolving counts as outside.
     */
    private static boolean estaDentroDeCarpeta(File carpeta, File destino) {
        try {
            String rutaCarpeta = carpeta.getCanonicalPath();
            String rutaDestino = destino.getCanonicalPath();
            return rutaDestino.startsWith(rutaCarpeta + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a display name from an attachment href by dropping the last two underscore fields of
     * the file name and keeping its extension. Example: 'd/adj_notif/informe_final_123_456.pdf'
     * gives 'informe_final.pdf', and 'a_1.pdf' gives just '.pdf'. Input without '/' or '_' comes
     * back unchanged. The last field must contain a dot; only the text between its first and
     * second dot is kept as the extension.
     */
    private String limpiaAdjunto(String adjuntoIn) {
        String adjunto = adjuntoIn;
        final String iniciales = adjuntoIn.trim();
        if(!iniciales.equals("") && adjuntoIn.contains("/") && adjuntoIn.contains("_")){
            String[] elementos = adjuntoIn.trim().split("/");
            String[] extension = elementos[elementos.length -1].trim().split("_");
            String resultado ="";
            final String ext = "."+extension[extension.length-1].trim().split("\\.")[1];
            for (int i = 0; i < extension.length - 2; i++) {
                resultado +=extension[i];
                if (i < extension.length - 3) {
                    resultado += "_";
                }
            }
            adjunto = resultado + ext;
        }
        return adjunto;
    }

    /**
     * Downloads url_origen to PATH on a background thread, reporting bytes written, and on success
     * registers the file with the media scanner and opens it. It shares PATH, url_origen,
     * mediaFile and the progress dialog fields with the activity, so one download at a time uses
     * them.
     */
    class DownloadFileAsync extends AsyncTask<Void, Long, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Inicializa la nueva ventana con la barra de progreso
            pBar.setProgress(0);
            // The dialog becomes cancelable here, and this listener replaces any set earlier, so
            // Back or the cancel text stop this task while it runs.
            pBarAlert.setCancelable(true);
            pBarAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog1) {

                    // cancel(true) interrupts the worker thread; the read loop also checks
                    // isCancelled after each chunk and stops there.
                    downloadAsyncTask.cancel(true);
                    downloadAsyncTask = null;
                    pBarAlert.dismiss();
                    pBarAlert = null;
                    pBarAlertBuilder = null;
                    pBarLayout = null;
                    pBarInflater = null;
                    try {
                        File file = new File(PATH);
                        if (file.exists()) {
                            if (file.isFile()) {
                                file.delete();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A plain OkHttpClient with default timeouts; the tag lets a running call be found
            // under 'downloadTest'.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url_origen)
                    .get()
                    .tag("downloadTest")
                    .build();

            Call call = client.newCall(request);
            try {
                // execute() blocks this background thread until the response headers arrive.
                Response response = call.execute();
                // Only 200 and 201 are streamed to disk; any other status closes the response and
                // reports failure.
                if (response.code() == 200 || response.code() == 201) {
                    Headers responseHeaders = response.headers();
                    for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                        Log.d("NOTICIAS", "Noticias " + responseHeaders.name(i) + ": " + responseHeaders.value(i));
                    }
                    InputStream is = null;
                    OutputStream output = null;

                    try {
                        is = response.body().byteStream();
                        // Copies with reads of up to 4096 bytes. contentLength is -1 when the
                        // length is unknown. Progress is published once before the first read as 0
                        // of the length, then after each write with the running total.
                        byte[] buff = new byte[4 * 1024];
                        long total = 0;
                        long fileSize = response.body().contentLength();
                        mediaFile = new File(PATH);
                        // FileOutputStream replaces any existing file at PATH.
                        output = new FileOutputStream(mediaFile);
                        publishProgress(total, fileSize);
                        int read;
                        while ((read = is.read(buff)) != -1) {
                            output.write(buff, 0, read);
                            total += read;
                            publishProgress(total, fileSize);
                            if (isCancelled()) {
                                return false;
                            }
                        }
                        // close() runs again in the finally block; closing an already closed
                        // FileOutputStream has no effect.
                        output.flush();
                        output.close();

                        // Success requires the bytes written to equal the body's Content-Length.
                        // When OkHttp reports -1 because the length is unknown, reaching the end
                        // of the body counts as success.
                        if (total == fileSize || fileSize == -1) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (IOException ex) {
                        return false;
                    } finally {
                        if (output != null) {
                            output.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    }
                } else {
                    response.close();
                    return false;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);
            // Example: 2048 of 8192 bytes sets the bar to 2048 of 8192 and shows '25%'; an unknown
            // length of -1 shows 0%.
            long max = progress[1];
            long total = progress[0];
            pBar.setMax((int) max);
            pBar.setProgress((int) total);
            txtpBar0.setText("Descargando archivo");
            int percentage = max > 0 ? (int) ((total * 100) / max) : 0;
            txtpBar2.setText(String.valueOf(percentage) + "%");
        }

        // The task may still write PATH after the cancel listener deleted it, so a cancelled
        // download deletes it again once the task has stopped.
        @Override
        protected void onCancelled() {
            new File(PATH).delete();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            //Closes the progress bar dialog
            if (pBarAlert != null) {
                pBarAlert.dismiss();
                pBarAlert = null;
            }
            pBarAlertBuilder = null;
            pBarLayout = null;
            pBarInflater = null;
            if (result && mediaFile != null && mediaFile.exists()) {
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File file = mediaFile;
                Log.e("==NOTICIAS==", "Nueva Descarga -> PATH: " + PATH);
                Uri contentUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contentUri = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", file);
                } else {
                    contentUri = Uri.fromFile(file);
                }
                scanIntent.setData(contentUri);
                context.sendBroadcast(scanIntent);
                Uri path_2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    path_2 = FileProvider.getUriForFile(Noticias.this, "torsalin.emergencias.profesionales.fileprovider", file);
                } else {
                    path_2 = Uri.fromFile(file);
                }
                Intent installer_this_apk = new Intent(android.content.Intent.ACTION_VIEW);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String ext = MimeTypeMap.getFileExtensionFromUrl(path_2.toString());
                String type = mime.hasExtension(ext) ? mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path_2.toString())) : "*/*";
                try {
                    installer_this_apk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installer_this_apk.setDataAndType(path_2, type);
                    startActivity(installer_this_apk);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(context, "No tiene instalada una aplicación para abrir este tipo de archivo", Toast.LENGTH_LONG).show();
                }
            } else {
                if (isCancelled()) {
                    showAlert("Descarga cancelada.", null, false);

                } else {
                    showAlert("No ha sido posible descargar.", null, false);

                }
            }
        }

    }

    /**
     * On a new route, sets the navigation and web polling flags with the initial delay and hands
     * over to Principal.
     */
    private void marcaBotRuta() {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.navega = true;
        Valores.pulsadoRuta = true;
        Valores.bucle_web = true;
        Intent i = new Intent(this, Principal.class);
        startActivity(i);
        finish();
    }

    /**
     * New news restarts this screen, so sections are fetched again from scratch.
     */
    private void marcaBotNoticia() {
        Valores.clickNoticia = false;
        Intent i = new Intent(this, Noticias.class);
        startActivity(i);
        finish();
    }

    /**
     * A new incident switches to IncidenciasTipos.
     */
    private void marcaBotIncidencias() {
        Valores.clickIncidencia = false;
        Intent i = new Intent(this, IncidenciasTipos.class);
        startActivity(i);
        finish();
    }

    /**
     * Back does what the exit button does instead of the default finish: it cancels the shared
     * toast, clears the navigation flags, stops the polling loops and opens Principal.
     */
    @Override
    public void onBackPressed() {
        if (Valores.mToast != null) {
            Valores.mToast.cancel();
            Valores.mToast = null;
        }
        Valores.navega = false;
        Valores.bucle_noticias = false;
        Valores.pulsadoRuta = false;
        Intent i = new Intent(this, Principal.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only codes 114 and 115 with the first result granted restart setup: a fresh sections dialog
     * and iniciaTodo, which then checks the other storage permission. A denial leaves the screen
     * without sections.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode == 114 || requestCode == 115) && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            customAlertSecciones = new CustomAlert(this, "Solicitando secciones al servidor...");
            customAlertSecciones.show();
            iniciaTodo();
        }
    }

    /**
     * Marks this instance as the running screen: app_funcionando true in settingsCond.dat and the
     * activity and its name stored in Valores.
     */
    @Override
    protected void onResume() {
        Valores.funcionando = true;
        SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();
        Valores.activity_funcionando = this;
        Valores.activity_nombre = "Noticias";
        super.onResume();
    }

    /**
     * The running-screen flags are cleared only while they still point at this instance;
     * marcaBotNoticia starts a new Noticias whose onResume can run before this onDestroy, and
     * clearing then would wipe the newer registration. The receiver registered in onCreate is
     * removed here.
     */
    @Override
    protected void onDestroy() {
        if (Valores.activity_funcionando == this) {
            Valores.funcionando = false;
            SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("app_funcionando", Valores.funcionando);
            editor.commit();
            Valores.activity_funcionando = null;
            Valores.activity_nombre = "";
        }
        if (activityReceiver != null) unregisterReceiver(activityReceiver);
        super.onDestroy();
    }
}
