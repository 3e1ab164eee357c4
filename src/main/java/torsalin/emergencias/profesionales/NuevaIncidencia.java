/*
 * Lets a user describe an incident, optionally attach a camera or gallery photo, and send it with
 * the current GPS fix to a server. onCreate reads the "paginaSos" preference as logo, company id
 * and phone, and builds the screen only when all three parts are present. crea_vista and
 * decide_gps obtain location permission, start LocationService and register receivers that colour
 * a precision label. Pressing send goes through onPulsado, envia_pregunta (which snapshots the
 * coordinates and picks a confirmation dialog by precision), envia (Base64 of the text) and
 * postFile. postFile sends either a form POST or, with a photo, a multipart upload through
 * UploadFileAsync, and every outcome it reports reaches notifica, which returns to Principal.
 * onDestroy unregisters the receivers and stops the location updates and the service.
 */
package torsalin.emergencias.profesionales;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Most state lives in instance fields, because the dialog callbacks, the OkHttp callback and
 * UploadFileAsync all run after the method that set them up has returned.
 */
public class NuevaIncidencia extends Activity
{
    public Intent callIntent;
    /**
     * Filled from the three pipe-separated parts of paginaSos. empresa_id is also read directly by
     * UploadFileAsync for its multipart part, while the form POST uses the trimmed copy passed
     * into postFile.
     */
    private String telefono,logotipo,empresa_id;
    private TextView tvdescripcion,mensaje,mensajeGPS;
    private EditText descripcion;
    EditText et,idv,pass,tr;
    String datos;

    private Button buttonNIEnvio,buttonNIAnterior;
    /**
     * elapsedRealtime of the last accepted click. Starting at 0 lets the first click through.
     */
    private long tiempoPulsado = 0;
    /**
     * Progress dialog created in UploadFileAsync.onPreExecute. Completion paths dismiss it and set
     * it to null before notifica, so no dialog outlives the finished activity.
     */
    CustomAlert customAlert = null;

    /**
     * One-element array so anonymous callbacks and the AsyncTask can write the outcome. 1 means
     * the server answered OK, -1 means any failure, and 0 is the value set at the start of
     * postFile.
     */
    final Integer[] recibido = new Integer[1];

    UploadFileAsync uploadAsyncTask = null;

    // Datos del envío en curso, usados también por UploadFileAsync
    String requestURL,urlFile,tipoU,vehiculo_idU,descripcionU,latU,lngU,preU;
    /**
     * Set only on the multipart path in postFile, just before the AsyncTask starts.
     */
    File uploadFile;

    /**
     * Path of the image to attach. An empty string means no attachment, and postFile then sends a
     * plain form instead of a multipart body.
     */
    String foto="";

    AlertDialog dialogoPregunta = null, dialogoAlerta = null,dialogo=null;
    /**
     * Snapshot of the description and the GPS values taken in envia_pregunta, so later location
     * updates do not change what the user confirmed. envia overwrites copDesc with its Base64
     * form.
     */
    private String copDesc,copLat,copLng,copPre,copAlt;
    Integer respuesta = 0;

    String seleccionado="";

    /**
     * Request codes for startActivityForResult. onActivityResult tells the gallery pick from the
     * camera capture by these two values.
     */
    private final int SELECT_FILE=1;
    private final int REQUEST_CAMERA=0;
    /**
     * Set in decide_gps from the location permission check. Only funcionando decides whether the
     * service starts.
     */
    boolean   funcionando=false,funcionando1=false;

    /**
     * Bitmap currently shown in ivImage. It is recycled before each new decode and in onDestroy,
     * which releases its pixel memory early.
     */
    Bitmap  bm=null;
    Resources rs;

    Context mi_context;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Application context, used for string resources and the connectivity check so that they
        // do not depend on this activity's lifetime.
        mi_context=getApplicationContext();

        // The field is initialised where it is declared, so the receiver is registered at every
        // creation. onDestroy wraps the matching unregister in a try.
        if (activityReceiverN != null)
        {
            IntentFilter intentFilterN = new IntentFilter("ToActivity");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, on every Android version.
            ContextCompat.registerReceiver(NuevaIncidencia.this, activityReceiverN, intentFilterN, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        Funciones.hayDatos(getApplicationContext());

        if (bm != null) {bm.recycle();bm = null;}

        // paginaSos is stored as "logo|company id|phone".
        SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        Valores.paginaSos = settings.getString("paginaSos", "");

        // Asks the media scanner to index PATH_LOCAL. The callback only logs the scanned path and
        // its URI.
        MediaScannerConnection.scanFile(this, new String[]{Valores.PATH_LOCAL}, null, new MediaScannerConnection.OnScanCompletedListener(){
            public void onScanCompleted(String path, Uri uri)
            {
                Log.e("ExternalStorage", "Scanned " + path + ":");
                Log.e("ExternalStorage", "-> uri=" + uri);
            }});

        if (!(Valores.paginaSos).equals("")) {
            // The pipe is escaped because split takes a regex. "a|7|600" gives three parts. Any
            // other count skips crea_vista, so no layout is set and the location flow never
            // starts.
            String[] perso = Valores.paginaSos.split("\\|");
            if (perso.length == 3) {
                logotipo = perso[0];
                empresa_id = perso[1];
                telefono = perso[2];
                crea_vista();
            }
        }


        // Request code 113 has no case in onRequestPermissionsResult. The outcome is only seen
        // later through checks such as onResume and selectImage.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            Log.e("NuevaIncidencia","NO permiso Cámara2");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NuevaIncidencia.this);
                    builder.setTitle("ATENCIÓN");
                    builder.setMessage("Para poder hacer y enviar una fotografía es IMPRESCINDIBLE dar permiso a Cámara.")
                            .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            ActivityCompat.requestPermissions(NuevaIncidencia.this, new String[]{Manifest.permission.CAMERA},113);
                        }
                    });
                    builder.create().show();
                }
            });
        }


        // If camera and storage permissions are both missing, the two non-cancelable dialogs
        // stack, and the user must confirm each one.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            Log.e("NuevaIncidencia","NO permiso Lectura");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NuevaIncidencia.this);
                    builder.setTitle("ATENCIÓN");
                    builder.setMessage("Es IMPRESCINDIBLE dar permiso de lectura en el almacenamiento del teléfono para poder enviar una imagen adjunta a la Incidencia.")
                            .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            ActivityCompat.requestPermissions(NuevaIncidencia.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},115);
                        }
                    });
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Shows a non-cancelable choice. Activating starts location tracking only when both location
     * permissions are held, otherwise it goes back to IncidenciasMenu. Cancelling always goes
     * back. An empty or blank text falls back to the texto_gps string resource.
     */
    private void decide_gps(String textoAlerta)
    {
        if (textoAlerta.trim().equals(""))  textoAlerta=mi_context.getString(R.string.texto_gps);
        AlertDialog.Builder builderg = new AlertDialog.Builder(this);
        builderg.setMessage(textoAlerta)
                .setCancelable(false)
                .setPositiveButton(mi_context.getString(R.string.b_activar_gps), new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialogGPS, final int id)
                    {
                        // Both fine and coarse location must be granted. Holding only one of them
                        // counts as no permission here.
                        if (ContextCompat.checkSelfPermission(NuevaIncidencia.this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED
                           && ContextCompat.checkSelfPermission(NuevaIncidencia.this, Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED)
                        {
                            funcionando=true;
                            funcionando1=true;
                        }
                        else
                        {
                            funcionando=false;
                            funcionando1=false;
                        }

                        // Reset before the service starts, while the receivers below are not yet
                        // registered.
                        Valores.precision_antDB=10000;
                        if (!funcionando)
                        {
                            dialogGPS.cancel();
                            Intent volver = new Intent(NuevaIncidencia.this, IncidenciasMenu.class);
                            startActivity(volver);
                            finish();
                        } else
                        {
                            dialogGPS.cancel();
                            // startService returns null when the service cannot be found, and then
                            // activityReceiver is not registered. activityReceiver1 is registered
                            // on its own check further down.
                            if (startService(new Intent(getBaseContext(), LocationService.class)) != null && activityReceiver != null)
                            {
                                // The filter is kept in Valores, and onDestroy uses its being
                                // non-null to decide whether to unregister activityReceiver.
                                Valores.intentFilterB = new IntentFilter("ToActivity");
                                ContextCompat.registerReceiver(NuevaIncidencia.this, activityReceiver, Valores.intentFilterB, ContextCompat.RECEIVER_NOT_EXPORTED);
                            }
                            if (activityReceiver1 != null)
                            {
                                Valores.intentFilter1B = new IntentFilter("ToActivity");
                                ContextCompat.registerReceiver(NuevaIncidencia.this, activityReceiver1, Valores.intentFilter1B, ContextCompat.RECEIVER_NOT_EXPORTED);
                            }
                        }
                    }
                });

        builderg.setNegativeButton(mi_context.getString(R.string.b_cancelar_gps), new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialogGPSf, int id)
            {
                dialogGPSf.cancel();
                Intent volver = new Intent(NuevaIncidencia.this, IncidenciasMenu.class);
                startActivity(volver);
                finish();
            }
        });

        final AlertDialog alertGPS = builderg.create();
        alertGPS.show();
    }


    /**
     * Inflates the screen, applies the Roboto Light font and loads the logo from its URL. The
     * label starts red with "No hay coordenadas." until a location broadcast recolours it. It then
     * either asks for location permission or goes straight to decide_gps.
     */
    private void crea_vista()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.activity_nueva_incidencia, null);
        setContentView(v);

        Typeface mi_letra = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");

        ImageView ivLogo=(ImageView)findViewById(R.id.logo2);
        // UrlImageViewHelper fetches logotipo and sets it on the ImageView once it arrives, so the
        // layout shows before the logo.
        UrlImageViewHelper.setUrlDrawable(ivLogo,logotipo);

        tvdescripcion = (TextView) findViewById(R.id.tvNIDescripcion);
        descripcion = (EditText) findViewById(R.id.etNIDescripcion);
        mensaje = (TextView) findViewById(R.id.mensajeNI);
        mensajeGPS = (TextView) findViewById(R.id.mensajeGPS);
        buttonNIEnvio = (Button) findViewById(R.id.buttonNIEnvio);
        buttonNIAnterior = (Button) findViewById(R.id.buttonNIAnterior);

        tvdescripcion.setTypeface(mi_letra);
        descripcion.setTypeface(mi_letra);
        mensaje.setTypeface(mi_letra);
        // Passing the current typeface with BOLD applies bold on top of Roboto Light instead of
        // replacing it.
        mensaje.setTypeface(mensaje.getTypeface(), Typeface.BOLD);
        mensajeGPS.setTypeface(mi_letra);
        mensajeGPS.setTypeface(mensajeGPS.getTypeface(), Typeface.BOLD);
        buttonNIEnvio.setTypeface(mi_letra);
        buttonNIAnterior.setTypeface(mi_letra);

        mensaje.setText("");
        mensaje.setTextColor(getResources().getColor(R.color.blanco));
        mensajeGPS.setTextColor(getResources().getColor(R.color.rojo));
        mensajeGPS.setText("No hay coordenadas.");

        // The permission dialog appears only when neither location permission is held. With just
        // one granted the code goes straight to decide_gps, which still asks for both.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.texto_info_inicial_permiso))
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialogA, final int id)
                        {
                            // Both permissions are requested together under 112, handled in
                            // onRequestPermissionsResult, which opens decide_gps whatever the
                            // user chose.
                            ActivityCompat.requestPermissions(NuevaIncidencia.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},112);
                        }
                    }).create().show();
        }
        else
        {
            decide_gps("");
        }
    }


    /**
     * Click handler shared by the buttons of the layout. Clicks closer than 800 ms to the
     * previously accepted one are ignored, which stops a double tap from opening two confirmation
     * dialogs.
     */
    public void onPulsado(View v)
    {
        // Evita pulsaciones repetidas en menos de 800 ms
        if ((SystemClock.elapsedRealtime() - tiempoPulsado) > 800)
        {
            tiempoPulsado = SystemClock.elapsedRealtime();

            switch(v.getId())
            {

                case R.id.buttonNIEnvio:

                    // The text is read from the view at click time, not from the descripcion
                    // field.
                    String texto = ((EditText) findViewById(R.id.etNIDescripcion)).getText().toString();
                    if (!texto.trim().equals(""))
                    {
                        mensaje = (TextView) findViewById(R.id.mensajeNI);
                        mensaje.setText("");
                        mensaje.setTextColor(getResources().getColor(R.color.blanco));

                        buttonNIEnvio = (Button) findViewById(R.id.buttonNIEnvio);
                        // The send button stays disabled until a dialog branch calls
                        // activa_botones or the activity finishes after a send.
                        buttonNIEnvio.setEnabled(false);
                        envia_pregunta(empresa_id, texto);
                    }
                    else
                    {
                        mensaje = (TextView) findViewById(R.id.mensajeNI);
                        mensaje.setText("Error: Descripción vacía.");
                        mensaje.setTextColor(getResources().getColor(R.color.rojo));
                    }
                    break;

                case R.id.btnSelectFoto:
                    selectImage();
                    break;

                case R.id.buttonNIAnterior:

                    // Disabling first keeps the send button from being pressed while the menu
                    // activity is starting.
                    desactiva_botones();
                    Intent siguiente = new Intent(this, IncidenciasMenu.class);
                    startActivity(siguiente);
                    finish();
                    break;
            }
        }
    }


    /**
     * Copies the GPS values from Valores, then chooses one of three dialogs when data is
     * available. Precision in (0, prec_envio_min] asks for a plain confirmation. A fix with a
     * latitude but a worse precision offers to wait or to send anyway. No fix offers to send
     * without coordinates. With a threshold of 30, a precision of 12 confirms, 80 warns, and 0
     * means no fix.
     */
    private void envia_pregunta(final String emp_id,final String desc)
    {

        float precision_f;
        copDesc = desc;

        precision_f = Valores.precisionfB;

        copLat = Valores.latitudB.trim();
        copLng = Valores.longitudB.trim();
        copPre = Valores.precisionB.trim();
        copAlt = Valores.altitudB.trim();

        if (Funciones.hayDatos(getApplicationContext()))
        {
            // A precision of zero or below counts as no fix, whatever the latitude holds.
            if (precision_f <= Valores.prec_envio_min && precision_f > 0)
            {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(NuevaIncidencia.this);
                builder1.setMessage("¿Desea enviar la Nueva Incidencia?")
                        .setCancelable(false)
                        .setPositiveButton("Sí", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialogoPregunta.cancel();
                                // The connection is checked again, because time may have passed
                                // while the dialog was open.
                                if (Funciones.hayDatos(getApplicationContext()))
                                {
                                    // The snapshots are sent, not the live Valores, so the
                                    // coordinates are those shown when the dialog was built.
                                    envia(emp_id, desc, copLat, copLng, copPre);
                                }
                                else
                                {
                                    activa_botones();
                                    showAlert("No es posible enviar.\nNo hay conexión de datos.\nVuelva a intentarlo");
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                activa_botones();
                                dialogoPregunta.cancel();
                            }
                        });

                dialogoPregunta = builder1.create();
                builder1.show();
            }
            else if (!copLat.equals("") && precision_f > 0)
            {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(NuevaIncidencia.this);
                builder1.setMessage("La precisión es insuficiente.\n¿Desea realizar el envío con la precisión actual de " + copPre + " m. o esperar para que el GPS lo localize con más precisión y volver a intentarlo?")
                        .setCancelable(false)
                        .setPositiveButton("Esperar", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                activa_botones();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Enviar", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                envia(emp_id, desc, copLat, copLng, copPre);
                            }
                        });
                dialogoAlerta = builder1.create();
                builder1.show();
            }
            else
            {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(NuevaIncidencia.this);
                builder2.setMessage("No hay coordenadas.\nActive el GPS.\n¿Desea realizar el envío sin coordenadas o esperar?")
                        .setCancelable(false)
                        .setPositiveButton("Esperar", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                activa_botones();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Enviar", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                                // Empty strings go out as the coordinate fields, so the server
                                // receives the incident without a position.
                                envia(emp_id, desc, "", "", "");
                            }
                        });
                dialogoAlerta = builder2.create();
                builder2.show();
            }
        }
        else
        {
            // Without data no send dialog is offered. OK only re-enables the button.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(NuevaIncidencia.this);
            builder1.setMessage("No hay conexión de Datos.\nActívela o busque un lugar con más cobertura de datos y vuelva a intentarlo.")
                    .setCancelable(false)
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            activa_botones();
                            dialog.cancel();
                        }
                    });
            dialogoAlerta = builder1.create();
            builder1.show();
        }
    }

    /**
     * Encodes copDesc as UTF-8 Base64 in place, then hands everything to postFile with foto as the
     * attachment path. Base64.DEFAULT adds a line break every 76 output characters; trim only
     * strips the final one, so longer texts keep inner breaks.
     */
    private void envia(final String empresaId,final String descripcion,final String latitud,final String longitud,final String precision)
    {

        String url = "https://servidor.example/receptor_nueva_inc.php";

        try
        {
            byte[] data = copDesc.getBytes("UTF-8");
            copDesc = Base64.encodeToString(data, Base64.DEFAULT);
        }
        catch (UnsupportedEncodingException e)
        {
            // Fallback value used only if the UTF-8 charset is reported as unsupported.
            copDesc = "IA==";
        }

        // hayDatos is queried again right before sending.
        if (Funciones.hayDatos(getApplicationContext()))
        {
            postFile(url, foto, "Incidencia", empresaId.trim(), Valores.vehiculo_id, copDesc.trim(), latitud, longitud, precision);
        }
        else
        {
            // A third query. If the connection came back in between, the generic error path
            // through muestra_resultado runs instead.
            if (!Funciones.hayDatos(getApplicationContext()))
            {
                activa_botones();
                showAlert("No es posible enviar.\nNo hay conexión de datos.\nVuelva a intentarlo");
            }
            else
            {
                activa_botones();
                muestra_resultado("Error.\nNo es posible enviar.");
            }
        }
    }


    /**
     * Maps a result string to a screen change or an alert. "Recibida", after trimming, opens
     * Principal. The two fixed error texts get their own messages. Anything containing "ERROR(",
     * such as "ERROR(3)", gets the not-recognised message, and any other text is shown as it is.
     */
    private void muestra_resultado(String dato)
    {
        if (dato.trim().equals("Recibida"))
        {
            Intent siguiente_principal = new Intent(this, Principal.class);
            startActivity(siguiente_principal);
            finish();
        }
        else
        {
            if (dato.equals("Error.\nNo es posible enviar."))
            {
                activa_botones();
                showAlert("No se recibe respuesta del servidor.\nReinicie la aplicación y vuelva a intentarlo.");
            }
            else if (dato.equals("Error. No respuesta."))
            {
                activa_botones();
                showAlert("No ha sido posible el envío.\nVuelva a intentarlo con más cobertura de datos.");
            }
            else if (dato.contains("ERROR("))
            {
                activa_botones();
                showAlert("No reconocido por el servidor.\nReinicie la aplicación y vuelva a intentarlo.\nSi persiste, comuníquelo al administrador.");
            }
            else
            {
                activa_botones();
                showAlert(dato);
            }
        }
    }


    /**
     * The button is re-enabled only while hayDatos reports a connection. Otherwise it stays
     * disabled until another path enables it.
     */
    private void activa_botones()
    {
        buttonNIEnvio = (Button) findViewById(R.id.buttonNIEnvio);

        if (Funciones.hayDatos(getApplicationContext()))
        {
            buttonNIEnvio.setTextColor(getResources().getColor(R.color.gris_oscuro));
            buttonNIEnvio.setBackgroundColor(getResources().getColor(R.color.gris_claro));
            buttonNIEnvio.setEnabled(true);
        }
    }

    private void desactiva_botones()
    {
        // Looked up again because the field may have been set in crea_vista or in onPulsado.
        buttonNIEnvio = (Button) findViewById(R.id.buttonNIEnvio);
        buttonNIEnvio.setTextColor(getResources().getColor(R.color.blanco));
        buttonNIEnvio.setEnabled(false);
    }


    /**
     * Posts through runOnUiThread so it can be called from background callbacks. The OK button
     * only closes the dialog.
     */
    public void showAlert(final String retorno)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(NuevaIncidencia.this);
                builder.setTitle("ATENCIÓN");
                builder.setMessage(retorno)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * The camera option is listed only when the device reports a camera and the permission is
     * held. The click handler matches the chosen item by its label, so the strings added here and
     * the ones compared below must stay identical.
     */
    private void selectImage()
    {
        final CharSequence[] items;

        List<String> nombres = new ArrayList<String>();

        if (isDeviceSupportCamera() && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            nombres.add(new String("Tomar fotografía"));
            nombres.add(new String("Seleccionar de galería"));
            nombres.add(new String("Cancelar"));
        }
        else
        {
            nombres.add(new String("Seleccionar de galería"));
            nombres.add(new String("Cancelar"));
        }

        items = nombres.toArray(new CharSequence[nombres.size()]);
        AlertDialog.Builder builderI = new AlertDialog.Builder(this);
        builderI.setTitle("Añadir imagen");
        builderI.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                if (items[item].equals("Tomar fotografía"))
                {
                    if (ContextCompat.checkSelfPermission(NuevaIncidencia.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    {
                        Toast toast = Toast.makeText(NuevaIncidencia.this, "La aplicación no tiene permiso de escritura o para el uso de la cámara.", Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                             ContextCompat.checkSelfPermission(NuevaIncidencia.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        Toast toast = Toast.makeText(NuevaIncidencia.this, "La aplicación no tiene permiso de escritura o para el uso de la cámara.", Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                        {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // If no app can handle the capture intent, nothing happens and no
                            // message is shown.
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null)
                            {
                                // The camera app writes to PATH_LOCAL/temp.jpg, and
                                // onActivityResult looks for that exact name.
                                File ext_file2 = new File(Valores.PATH_LOCAL, "temp.jpg");
                                Uri photoURI = FileProvider.getUriForFile(NuevaIncidencia.this, "torsalin.emergencias.profesionales.fileprovider", ext_file2);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                startActivityForResult(takePictureIntent,REQUEST_CAMERA);
                            }
                        }
                        else
                        {
                            Intent intent3 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            File ext_file2 = new File(Valores.PATH_LOCAL, "temp.jpg");
                            Uri imageUri = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                imageUri = FileProvider.getUriForFile(NuevaIncidencia.this, "torsalin.emergencias.profesionales.fileprovider", ext_file2);
                            }
                            else
                            {
                                imageUri = Uri.fromFile(ext_file2);
                            }
                            intent3.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                            startActivityForResult(intent3, REQUEST_CAMERA);
                        }
                    }
                }
                else if (items[item].equals("Seleccionar de galería"))
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(NuevaIncidencia.this,Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
                    {
                        // When the system says a rationale should be shown, a dialog explains the
                        // need before request code 115 is sent. Otherwise the request goes out
                        // directly.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(NuevaIncidencia.this,Manifest.permission.READ_EXTERNAL_STORAGE))
                        {
                            NuevaIncidencia.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builderA = new AlertDialog.Builder(NuevaIncidencia.this);
                                    builderA.setTitle("ATENCIÓN");
                                    builderA.setMessage("Es necesario dar permiso de acceso al almacenamiento del teléfono para acceder a la galería de imágenes.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    ActivityCompat.requestPermissions(NuevaIncidencia.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},115);
                                                }
                                            });
                                    builderA.create().show();
                                }
                            });

                        }
                        else
                        {
                            ActivityCompat.requestPermissions(NuevaIncidencia.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},115);
                        }
                    }
                    else
                    {
                        // ACTION_PICK on the external images collection, wrapped in a chooser. The
                        // result arrives as SELECT_FILE.
                        Intent intent2 = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent2.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent2, "Seleccionar Imagen"), SELECT_FILE);
                    }
                }
                else if (items[item].equals("Cancelar"))
                {
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }
                }
            }
        });
        builderI.show();

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. A cancelled capture or pick leaves foto and the preview
        // unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_CAMERA)
            {
                // If temp.jpg is not found, ext_file2 stays as the directory itself. Decoding it
                // gives no bitmap; foto, cleared first, stays empty and the outer catch tells the
                // user.
                File ext_file1 = new File(Valores.PATH_LOCAL);
                File[] ext_files = ext_file1.listFiles();
                File ext_file2 = ext_file1;
                for (File file : ext_files)
                {
                    if (file.getName().equals("temp.jpg"))
                    {
                        ext_file2 = file;
                        break;
                    }
                }

                foto = "";
                try
                {
                    BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                    // inSampleSize 2 halves each side while decoding. A 4000x3000 photo becomes
                    // 2000x1500, a quarter of the pixels.
                    btmapOptions.inSampleSize = 2;
                    if (bm != null) {bm.recycle();bm = null;}
                    bm = BitmapFactory.decodeFile(ext_file2.getAbsolutePath(), btmapOptions);

                    int orientation = 0;
                    try
                    {
                        ExifInterface exif = new ExifInterface(ext_file2.getAbsolutePath());
                        // Only the three pure rotations are mapped. Flipped or transposed EXIF
                        // values, and any read error, leave the angle at 0.
                        int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        switch (exifOrientation)
                        {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                orientation = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                orientation = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                orientation = 270;
                                break;
                        }
                    }
                    catch (Exception e) {}

                    Matrix matrix2 = new Matrix();
                    matrix2.postRotate(orientation);
                    // Rotating by 90 or 270 swaps the sides, so 2000x1500 becomes 1500x2000. The
                    // true flag filters the transformed pixels.
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix2, true);

                    ImageView ivImage = (ImageView) findViewById(R.id.ivImage);
                    ivImage.setImageBitmap(bm);

                    // The saved copy goes under PATH_LOCAL in Download/SOS/MisIncidencias. mkdirs
                    // creates any missing folders and does nothing when they already exist.
                    String ruta=Valores.PATH_LOCAL+File.separator+"/Download/SOS/MisIncidencias";
                    File destination1 = new File(ruta);
                    destination1.mkdirs();

                    // temp.jpg is removed once decoded, because the bitmap is already in memory
                    // and the next capture writes a fresh file.
                    ext_file2.delete();

                    // The name is the current time in milliseconds followed by .jpg, so successive
                    // photos do not overwrite each other.
                    String fdate = String.valueOf(System.currentTimeMillis() + ".jpg");

                    OutputStream fo1 = null;
                    File destination = new File(ruta, fdate);

                    // foto takes the path before the write, so from here on the outer catch no
                    // longer shows its alert.
                    foto=ruta+File.separator+fdate;

                    try
                    {
                        fo1 = new FileOutputStream(destination);
                        // A false return from compress is turned into an IOException, so the
                        // stream is closed and the partial file deleted. Quality 85 is the JPEG
                        // quality on the 0 to 100 scale.
                        if (!bm.compress(Bitmap.CompressFormat.JPEG, 85, fo1)) throw new IOException("compress");
                        fo1.flush();
                        fo1.close();
                        fo1 = null;
                        // Registers the new JPEG in MediaStore so gallery apps list it.
                        addImageGallery(destination);
                    }
                    catch (IOException e)
                    {
                        if (fo1 != null) { try { fo1.close(); } catch (IOException e1) {} }
                        destination.delete();
                    }
                }
                catch (Exception e)
                {
                    // The alert appears only when the failure came before foto was assigned, that
                    // is while decoding or rotating.
                    if (foto.equals(""))
                    {
                        ((ImageView) findViewById(R.id.ivImage)).setImageBitmap(null);
                        showAlert("No ha sido posible procesar la fotografía.\nVuelva a intentarlo.");
                    }
                }
                catch (OutOfMemoryError outOfMemoryError)
                {
                    if (bm != null) {bm.recycle();bm = null;}

                    showAlert("No hay suficiente memoria.\nBaje la calidad de la fotografía y vuelva a intentarlo.");
                }

            }
            else if (requestCode == SELECT_FILE)
            {
                // The content URI is turned into a file path. A null path makes urlFile.trim()
                // throw in postFile, and its NullPointerException handler reports the send as
                // failed.
                Uri selectedImageUri = data.getData();
                String tempPath = getPath(selectedImageUri, NuevaIncidencia.this);

                if (bm != null) {bm.recycle();bm = null;}

                // Decoded at full size with no sampling and no EXIF rotation, unlike the camera
                // path, and the original file itself becomes the attachment.
                bm = BitmapFactory.decodeFile(tempPath, new BitmapFactory.Options());
                ImageView ivImage = (ImageView) findViewById(R.id.ivImage);
                ivImage.setImageBitmap(bm);

                foto=tempPath;
            }
        }
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. Returns null when
     * the query yields no row or no such column.
     */
    public String getPath(Uri uri, Activity activity)
    {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        String tempo = null;
        try
        {
            cursor = getContentResolver().query(uri, projection, null, null,null);
            if (cursor != null && cursor.moveToFirst())
            {
                // getColumnIndexOrThrow throws IllegalArgumentException when the column is
                // missing, and the catch below turns that into null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                tempo = cursor.getString(column_index);
            }
        }
        catch (IllegalArgumentException e)
        {
            tempo = null;
        }
        finally
        {
            // The finally block closes the cursor on every path, including the exception one.
            if (cursor != null) cursor.close();
        }
        return tempo;
    }



    /**
     * Stores the send values in fields for UploadFileAsync, then picks the transport. A non-empty
     * path to an existing file goes multipart in the background. An empty path sends a form POST
     * through OkHttp's async queue. A missing file reports failure at once. Each of these paths
     * ends in notifica, on the UI thread, for as long as the activity stays open.
     */
    private void postFile(String requestURL,final String urlFile,String tipoU,final String empresaId,
                          String vehiculo_idU,final String descripcionU,final String latU,final String lngU,final String preU)
    {
        // Reset so an outcome left from an earlier attempt cannot be reported again.
        recibido[0] = 0;

        this.tipoU=tipoU;
        this.vehiculo_idU=vehiculo_idU;
        this.latU=latU;
        this.lngU=lngU;
        this.preU=preU;
        this.descripcionU=descripcionU;

        Log.e("MisTracks", "MisTracks NUEVA FORMA postFile");
        try
        {
            if (!urlFile.trim().equals(""))
            {
                // Con imagen adjunta: envío multipart en segundo plano
                if (new File(urlFile).exists())
                {
                    uploadFile = new File(urlFile);
                    this.requestURL = requestURL;
                    this.urlFile = urlFile;
                    uploadAsyncTask = new UploadFileAsync();
                    uploadAsyncTask.execute();
                }
                else
                {
                    recibido[0] = -1;
                    // The caller may be on any thread, so notifica, which starts an activity and
                    // shows toasts, is moved to the UI thread when needed.
                    if (Looper.getMainLooper().getThread() == Thread.currentThread())
                    {
                        if (customAlert != null) {customAlert.dismiss();customAlert = null;}
                        notifica(recibido[0], 0);
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (customAlert != null) {customAlert.dismiss();customAlert = null;}
                                notifica(recibido[0], 0);
                            }
                        });
                    }
                }
            }
            else
            {
                Log.e("NuevaIncidencia", "NuevaIncidencia NUEVA FORMA postFile sin archivo");

                // 40 s to connect and write, 20 s to read. The multipart upload below uses longer
                // limits.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(40, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).writeTimeout(40, TimeUnit.SECONDS).build();

                // The same field names, tipo, empresa_id, vehiculo_id, descripcion, latitud,
                // longitud, precision and ident, are sent by UploadFileAsync. ident is generated
                // fresh by Valores.generaIdent for each request.
                RequestBody formBody = new FormBody.Builder()
                        .add("tipo", tipoU)
                        .add("empresa_id", empresaId)
                        .add("vehiculo_id", vehiculo_idU)
                        .add("descripcion", descripcionU)
                        .add("latitud", latU)
                        .add("longitud", lngU)
                        .add("precision", preU)
                        .add("ident", Valores.generaIdent())
                        .build();

                Request request = new Request.Builder().
                        url(requestURL).
                        post(formBody).
                        header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36").
                        build();

                Call cCall = client.newCall(request);
                // enqueue runs the callbacks on an OkHttp worker thread. That is why each branch
                // checks the main looper and hops through runOnUiThread before notifica.
                cCall.enqueue(new Callback()
                {
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        Log.e("NuevaIncidencia", "NuevaIncidencia 597 onFailure: " + e.getMessage());
                        if (Looper.getMainLooper().getThread() == Thread.currentThread())
                        {
                            if (customAlert != null) {customAlert.dismiss();customAlert = null;}

                            Log.d("NuevaIncidencia", "NuevaIncidencia Main Thread en onFailure");

                            recibido[0] = -1;
                            notifica(recibido[0], 0);
                        }
                        else
                        {
                            Log.d("NuevaIncidencia", "NuevaIncidencia Not Main Thread en onFailure");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (customAlert != null) {customAlert.dismiss();customAlert = null;}

                                    recibido[0] = -1;
                                    notifica(recibido[0], 0);
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(Call call, final Response response)
                    {
                        if (customAlert != null) {customAlert.dismiss();customAlert = null;}
                        boolean hilo;
                        if (Looper.getMainLooper().getThread() == Thread.currentThread())
                        {
                            Log.d("NuevaIncidencia", "NuevaIncidencia Main Thread en onResponse");
                            hilo = true;
                        }
                        else
                        {
                            Log.d("NuevaIncidencia", "NuevaIncidencia Not Main Thread en onResponse");
                            hilo = false;
                        }
                        try
                        {
                            // Only a 200 that is not a redirect is read. A body of "OK", after
                            // trimming, is success. One starting with "ERROR", such as "ERROR(2)",
                            // or any other text is a failure.
                            if (response.isSuccessful() && response.code() == 200 && !response.isRedirect())
                            {

                                if (customAlert != null) {customAlert.dismiss();customAlert = null;}
                                String responseString;
                                if (response.body() != null)
                                {
                                    // string() reads the whole body and closes it. A read error
                                    // lands in the IOException catch below.
                                    responseString = response.body().string();
                                }
                                else
                                {
                                    responseString = "ERROR null";
                                }

                                String responseTrim = responseString.trim();
                                Log.e("AccesosFirma", "AcesosFirma 646 response:" + responseString);

                                if (responseTrim.startsWith("ERROR"))
                                {
                                    if (!hilo)
                                    {
                                        NuevaIncidencia.this.runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                recibido[0] = -1;
                                                notifica(recibido[0], 0);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        recibido[0] = -1;
                                        notifica(recibido[0], 0);
                                    }
                                }
                                else if (responseTrim.equals("OK"))
                                {
                                    if (!hilo)
                                    {
                                        NuevaIncidencia.this.runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                recibido[0] = 1;
                                                notifica(recibido[0], 0);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        recibido[0] = 1;
                                        notifica(recibido[0], 0);
                                    }
                                }
                                else
                                {
                                    if (!hilo)
                                    {
                                        NuevaIncidencia.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                recibido[0] = -1;
                                                notifica(recibido[0], 0);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        recibido[0] = -1;
                                        notifica(recibido[0], 0);
                                    }
                                }
                            }
                            else
                            {
                                // The unread response is closed so its connection is released.
                                response.close();
                                if (!hilo)
                                {
                                    NuevaIncidencia.this.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            recibido[0] = -1;
                                            notifica(recibido[0], 0);
                                        }
                                    });
                                }
                                else
                                {
                                    recibido[0] = -1;
                                    notifica(recibido[0], 0);
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            Log.e("NuevaIncidencia", "NuevaIncidencia 697 IOException e:" + e);

                            if (!hilo)
                            {
                                NuevaIncidencia.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (customAlert != null) {customAlert.dismiss();customAlert = null;}
                                        recibido[0] = -1;
                                        notifica(recibido[0], 0);
                                    }
                                });
                            }
                            else
                            {
                                if (customAlert != null) {customAlert.dismiss();customAlert = null;}
                                recibido[0] = -1;
                                notifica(recibido[0], 0);
                            }
                        }
                    }
                });
            }
        }
        catch (NullPointerException e)
        {
            if (customAlert != null) {customAlert.dismiss();customAlert = null;}
            Log.e("NuevaIncidencia 923", "NullPointerException" + e);
            recibido[0] = -1;
            notifica(recibido[0], 0);
        }
        catch (Exception e)
        {
            if (customAlert != null) {customAlert.dismiss();customAlert = null;}
            Log.e("NuevaIncidencia 927", "Exception" + e);
            recibido[0] = -1;
            notifica(recibido[0], 0);
        }
    }



    /**
     * Multipart upload used when a photo is attached. onPreExecute shows the progress dialog on
     * the UI thread. doInBackground runs the blocking POST. onPostExecute turns the body into
     * recibido and calls notifica on the UI thread.
     */
    class UploadFileAsync extends AsyncTask<String, Integer, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Log.d("NuevaIncidencia", "NuevaIncidencia Destino...:" + requestURL);
            customAlert = new CustomAlert(NuevaIncidencia.this, "Enviando Incidencia");
            customAlert.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // result starts as "ERROR", so an exception or a non-200 answer reaches onPostExecute
            // as a failure.
            String result = "ERROR";
            try
            {
                Log.d("NuevaIncidencia", "NuevaIncidencia File...:" + urlFile);
                File file= new File(urlFile);
                Log.d("NuevaIncidencia", "NuevaIncidencia File...:" + file+" : "+file.exists());
                Log.d("NuevaIncidencia", "NuevaIncidencia Destino...:" + requestURL);

                File file1 = new File(urlFile);
                // The MIME type comes from the file extension: "1234.jpg" gives "jpg", then
                // "image/jpeg".
                String fileEx = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file1).toString());
                String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileEx.toLowerCase());
                String fileName = file1.getName();

                Headers headers = new Headers.Builder().
                        add("User-Agent","Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36").
                        build();

                RequestBody requestBody = new MultipartBody.Builder().
                        setType(MultipartBody.FORM).
                        addFormDataPart("file", fileName, RequestBody.create(file1,MediaType.parse(fileType))).
                        addFormDataPart("tipo",tipoU).
                        addFormDataPart("empresa_id",empresa_id).
                        addFormDataPart("vehiculo_id",vehiculo_idU).
                        addFormDataPart("descripcion",descripcionU).
                        addFormDataPart("latitud",latU).
                        addFormDataPart("longitud",lngU).
                        addFormDataPart("precision",preU).
                        addFormDataPart("ident",Valores.generaIdent()).
                        build();

                Request request = new Request.Builder().
                        headers(headers).
                        url(requestURL).
                        post(requestBody).
                        build();

                // Longer limits than the form POST (120 s to connect and write, 60 s to read) to
                // allow for uploading the image.
                OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(120, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).build();
                Response response = client.newCall(request).execute();
                Log.e("NuevaIncidencia","NuevaIncidencia response.code() file:"+response.code());
                Log.e("NuevaIncidencia","NuevaIncidencia response.isRedirect() file"+response.isRedirect());

                if ((response.code() == 200) && !response.isRedirect())
                {
                    result=response.body().string();
                }
                // Closing after reading releases the connection even when the body was not
                // consumed.
                response.close();
                Log.e("NuevaIncidencia", "NuevaIncidencia Response file: " + result);
            }
            catch (UnknownHostException | UnsupportedEncodingException e)
            {
                Log.e("NuevaIncidencia", "NuevaIncidencia Error file: " + e.getLocalizedMessage());
            }
            catch (Exception e)
            {
                Log.e("NuevaIncidencia", "NuevaIncidencia Other Error file: " + e.getLocalizedMessage());
            }
            return (result);
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if (result != null)
            {
                Log.e("NuevaIncidencia","NuevaIncidencia 1337 Response file: " + result);
                // Trimming lets a body such as "OK\n" count as success. Anything else also shows a
                // short toast before notifica.
                if (result.trim().equals("OK"))
                {
                    recibido[0] = 1;
                }
                else
                {
                    recibido[0] = -1;
                    Log.e("NuevaIncidencia", "NuevaIncidencia 1387 ERROR al enviar file (" + result + ")");
                    Toast toast1 = Toast.makeText(NuevaIncidencia.this,"ERROR al enviar file", Toast.LENGTH_SHORT);
                    toast1.show();
                }
            }
            else
            {
                recibido[0] = -1;
                Log.e("NuevaIncidencia", "NuevaIncidencia ERROR AL ENVIAR file:" + result);
            }
            // notifica runs on every completion, so the activity always leaves once the upload
            // finishes.
            notifica(recibido[0], 0);
        }
    }



    /**
     * Shows a toast for 1 or -1 and none for other values. It then always opens Principal and
     * finishes, whatever the outcome. The application context keeps the toast visible after this
     * activity ends.
     */
    public void notifica(int recibido, int cargaTarjeta)
    {
        if (recibido == 1)
        {
            Toast.makeText(getApplicationContext(),"Incidencia recibida en la Central.", Toast.LENGTH_LONG).show();
        }
        else if (recibido == -1)
        {
            Toast.makeText(getApplicationContext(),"Error al enviar Incidencia.\nVuelva a intentarlo.", Toast.LENGTH_LONG).show();
        }

        Intent siguiente_principal = new Intent(this, Principal.class);
        startActivity(siguiente_principal);
        finish();
    }


    /**
     * Inserts a MediaStore row holding the file's absolute path and a JPEG MIME type, so the saved
     * photo appears in gallery apps.
     */
    private void addImageGallery(File file)
    {
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private boolean isDeviceSupportCamera()
    {
        // FEATURE_CAMERA refers to a rear-facing camera. A device with only a front camera takes
        // the gallery-only branch of selectImage.
        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            return true;
        }
        else
        {
            return false;
        }
    }



    /**
     * Listens for the app's "ToActivity" broadcasts and routes by the start of the "msj" extra: a
     * new route, a news item or a new incident. Each case leaves this screen, and any unsent text
     * is lost.
     */
    private BroadcastReceiver activityReceiverN=new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            // A missing action ends processing. Only "ToActivity", compared ignoring case, is
            // handled.
            if (action == null || action.length() < 0) {
                return;
            }
            if (action.equalsIgnoreCase("ToActivity")) {
                Bundle extras = intent.getExtras();
                String msj = (extras != null) ? extras.getString("msj") : null;
                if (msj != null && msj.trim().startsWith("Nueva ruta recibida.")) {
                    marcaBotRuta();
                } else if (msj != null && msj.trim().startsWith("Nueva noticia recibida.")) {
                    marcaBotNoticia();
                } else if (msj != null && msj.trim().startsWith("Nueva Incidencia recibida.")) {
                    marcaBotIncidencias();
                }
            }
        }
    };



    /**
     * Sets the route flags in Valores, with the delay reset to its initial value, before Principal
     * is opened.
     */
    private void marcaBotRuta()
    {
        Valores.retraso_act_b_web=Valores.retraso_ini_b_web;
        Valores.navega=true;
        Valores.pulsadoRuta=true;
        Valores.bucle_web=true;

        Intent siguiente = new Intent(this, Principal.class);
        startActivity(siguiente);
        finish();
    }

    /**
     * Clears the news click flag, then opens Noticias in place of this screen.
     */
    private void marcaBotNoticia()
    {
        Valores.clickNoticia =false;
        Intent siguiente = new Intent(this, Noticias.class);
        startActivity(siguiente);
        finish();
    }

    /**
     * Clears the incident click flag, then opens IncidenciasTipos in place of this screen.
     */
    private void marcaBotIncidencias()
    {
        Valores.clickIncidencia =false;
        Intent siguiente = new Intent(this, IncidenciasTipos.class);
        startActivity(siguiente);
        finish();
    }


    /**
     * Reacts to the LOCALIZADO_B or COORDENADAS_B messages by colouring the precision label from
     * Valores.precisionfB. Up to 25 m is green, up to 100 m orange, and anything worse red. For
     * example, 18 is green, 60 orange and 150 red.
     */
    private BroadcastReceiver activityReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (action == null || action.length() < 0) {
                return;
            }
            if (action.equalsIgnoreCase("ToActivity")) {
                Bundle extras = intent.getExtras();
                String msj = (extras != null) ? extras.getString("msj") : null;
                if (msj != null && (msj.trim().equals("LOCALIZADO_B") || msj.trim().equals("COORDENADAS_B")))
                {
                    if (Valores.precisionfB <= 25)
                    {
                        mensajeGPS.setTextColor(getResources().getColor(R.color.verde));
                    }
                    else if (Valores.precisionfB <= 100)
                    {
                        mensajeGPS.setTextColor(getResources().getColor(R.color.naranja));
                    }
                    else
                    {
                        mensajeGPS.setTextColor(getResources().getColor(R.color.rojo));
                    }

                    // String.format uses the default locale. With a comma decimal, 12.96 gives
                    // "13,0" on both sides and shows "13 m.", while 12.4 gives "12,0" against
                    // "12,4" and shows "12,4 m.". With a dot decimal the two never match, so one
                    // decimal is always shown.
                    if ((String.format("%.0f", Valores.precisionfB) + ",0").trim().equals(String.format("%.1f", Valores.precisionfB)))
                    {
                        mensajeGPS.setText("Precisión: " + String.format("%.0f m.", Valores.precisionfB));
                    }
                    else
                    {
                        mensajeGPS.setText("Precisión: " + String.format("%.1f m.", Valores.precisionfB));
                    }

                }
            }
        }
    };

    /**
     * Same display logic as activityReceiver, driven by the LOCALIZADO_pgB and COORDENADAS_pgB
     * messages and by Valores.precisionpfB.
     */
    private BroadcastReceiver activityReceiver1=new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (action == null || action.length() < 0) {
                return;
            }

            if (action.equalsIgnoreCase("ToActivity")) {
                Bundle extras = intent.getExtras();
                String msj = (extras != null) ? extras.getString("msj") : null;

                if (msj != null && (msj.trim().equals("LOCALIZADO_pgB") || msj.trim().equals("COORDENADAS_pgB")))
                {
                    if (Valores.precisionpfB <= 25)
                    {
                        mensajeGPS.setTextColor(getResources().getColor(R.color.verde));
                    }
                    else if (Valores.precisionpfB <= 100)
                    {
                        mensajeGPS.setTextColor(getResources().getColor(R.color.naranja));
                    }
                    else
                    {
                        mensajeGPS.setTextColor(getResources().getColor(R.color.rojo));
                    }

                    // The same locale-dependent comparison as in activityReceiver decides between
                    // whole metres and one decimal.
                    if ((String.format("%.0f", Valores.precisionpfB) + ",0").trim().equals(String.format("%.1f", Valores.precisionpfB))) {
                        mensajeGPS.setText("Precisión: " + String.format("%.0f m.", Valores.precisionpfB));
                    }
                    else
                    {
                        mensajeGPS.setText("Precisión: " + String.format("%.1f m.", Valores.precisionpfB));
                    }

                }
            }
        }
    };


    @Override
    public void onBackPressed()
    {
        // Back always leads to IncidenciasMenu instead of the previous entry in the stack.
        Intent siguiente2 = new Intent(this, IncidenciasMenu.class);
        startActivity(siguiente2);
        finish();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }


    @Override
    protected void onResume()
    {
        // Marks the app as running both in Valores and in settingsCond.dat. commit writes
        // synchronously, so the flag is stored before the screen goes on.
        Valores.funcionando=true;
        SharedPreferences settingsCond = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEdit_p = settingsCond.edit();
        mEdit_p.putBoolean("app_funcionando", Valores.funcionando);
        mEdit_p.commit();

        // Records this instance as the current activity. onDestroy clears it only while it still
        // points here.
        Valores.activity_funcionando = this;
        Valores.activity_nombre = "NuevaIncidencia";

        super.onResume();

        // These toasts repeat on every resume while a permission is missing, including right after
        // returning from a permission dialog.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            Toast toast = Toast.makeText(this, "No hay permiso para utilizar la cámara.", Toast.LENGTH_LONG);
            toast.show();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            Toast toast = Toast.makeText(this, "No hay permiso para lectura de de archivos.", Toast.LENGTH_LONG);
            toast.show();
        }


    }

    @Override
    protected void onDestroy()
    {

        if (customAlert != null)
        {
            customAlert.dismiss();
            customAlert = null;
        }

        // The check stops a destroyed instance from clearing the running flag after a newer
        // activity has already claimed it in onResume.
        if (Valores.activity_funcionando == this) {
            Valores.funcionando=false;
            SharedPreferences settingsCond = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEdit_p = settingsCond.edit();
            mEdit_p.putBoolean("app_funcionando", Valores.funcionando);
            mEdit_p.commit();

            Valores.activity_funcionando=null;
            Valores.activity_nombre="";
        }

        if (bm != null) {bm.recycle();bm = null;}

        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // each call is wrapped in a try that ignores the error.
        if (activityReceiverN != null)
        {
            try {
                unregisterReceiver(activityReceiverN);
            }
            catch(Exception e)
            {
            }
        }

        if (activityReceiver != null && Valores.intentFilterB != null)
        {
            try {
                unregisterReceiver(activityReceiver);
            }
            catch(Exception e)
            {
            }
        }

        if (activityReceiver1 != null && Valores.intentFilter1B != null)
        {
            try {
                unregisterReceiver(activityReceiver1);
            }
            catch(Exception e)
            {
            }
        }

        // Stops the location listeners held in Valores before the service itself is stopped.
        if (Valores.locManB != null && Valores.locationListener0B != null)
        {
            try {
                Valores.locManB.removeUpdates(Valores.locationListener0B);
            }
            catch(Exception e)
            {
            }
        }
        if (Valores.locMan1B != null && Valores.locationListener1B != null)
        {
            try {
                Valores.locMan1B.removeUpdates(Valores.locationListener1B);
            }
            catch(Exception e)
            {
            }
        }

        try
        {
            // Stops LocationService even when this activity did not start it.
            stopService(new Intent(getBaseContext(), LocationService.class));
        }
        catch(Exception e)
        {
        }

        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 112 is handled. The camera (113) and storage (115) results are checked
        // later from onResume and selectImage.
        switch (requestCode)
        {
            case 112:
            {
                decide_gps("");
                break;
            }
        }

    }
}
