/*
 * Hosts a WebView that logs into a web portal with the stored vehicle id and a generated
 * identifier, then may redirect once to one of three sections chosen by the "destino" extra. The
 * navigation callbacks decide that redirect, dismiss the loading dialogs and show or hide an exit
 * bar. File pickers and the dialer go out through startActivityForResult and come back in
 * onActivityResult. Shared state lives in static fields of Valores: the redirect flags,
 * mostrar_salir and salir_de_app, which pass from onCreate through onLoadResource and
 * CambiaTextoAccionBoton to onPulsado, plus the pending upload callbacks. Cookies are wiped at
 * start and on exit.
 */
package torsalin.emergencias.profesionales;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.regex.Pattern;

public class RecursosWeb extends Activity  {

    /**
     * Request codes that select the branch in onActivityResult; any other code falls through to
     * reloading the portal home.
     */
    int FILE_CHOOSER_RESULT_CODE = 10;
    int LLAMADA_AGENDA_RESULT_CODE = 20;

    private WebView browser;

    /**
     * elapsedRealtime of the last accepted tap, which onPulsado uses to ignore taps closer
     * together than 800 ms.
     */
    private long tiempoPulsado = 0;

    /**
     * Set true by CambiaTextoAccionBoton while the exit bar is visible and false while it is
     * hidden.
     */
    private boolean salir=true;

    private Button buttonSalir;
    private LinearLayout llSalir;
    private LinearLayout llRecursosWeb;
    /**
     * Last URL with an http prefix that began loading; onActivityResult reloads it after the
     * dialer returns.
     */
    private String urlAnterior="";
    /**
     * When true, the next onPageFinished clears the cache and history once and then resets the
     * flag.
     */
    private boolean eliminaCache=false;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Missing keys give empty strings, so an unset vehicle id goes into the login URL as an
        // empty id_r value.
        SharedPreferences settings = getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
        Valores.imei = settings.getString("imei", "");
        Valores.vehiculo_id = settings.getString("vehiculo_id", "");

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Valores.Vers = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Fixed version string used when the package lookup fails.
            Valores.Vers = "2.5.0";
        }

        String destino="";
        Bundle objetoEnviado = this.getIntent().getExtras();
        if (objetoEnviado != null)
            destino = objetoEnviado.getString("destino", "");

        // A recognised destino sets only its own flag. Any other value, including the empty string
        // left when there are no extras, clears all three flags.
        if (destino.trim().equals("mi_calendario"))
            Valores.a_mi_calendario = true;
        else if (destino.trim().equals("mis_acciones"))
            Valores.a_mis_acciones = true;
        else if (destino.trim().equals("mis_revisiones"))
            Valores.a_mis_revisiones = true;
        else
            Valores.a_mi_calendario = Valores.a_mis_revisiones = Valores.a_mis_acciones = false;


            // Cookies are removed before the login load so each visit starts a new session; flush
            // writes the removal to storage.
            CookieManager.getInstance().removeAllCookies(null);

            CookieManager.getInstance().flush();


        setContentView(R.layout.activity_recursos_web);

        final CustomAlert customAlert;
        // customAlert covers the first login load and customAlertWeb covers later loads.
        // onPageStarted shows customAlertWeb only while customAlert is hidden, so at most one
        // dialog is on screen.
        final CustomAlert customAlertWeb= new CustomAlert(this, "Cargando...");


        customAlert = new CustomAlert(this, "Accediendo a Gestion@");
        customAlert.show();


        //Para depurar en Google Chrome
        WebView.setWebContentsDebuggingEnabled(true);

        browser= findViewById(R.id.webrecursos);

        browser.setWebViewClient(new SSLTolerentWebViewClient() {

            @Override
            public void onPageCommitVisible(WebView webView, String url) {
                super.onPageCommitVisible(webView, url);
                Log.d("RecursosWeb", "RecursosWeb onPageCommitVisible: for "+url);
            }

            // Cuando se empieza a cargar un recurso, le compruebo su destino
            // por si es necesario cambiarlo
            public  void onLoadResource (WebView view, String url){

                super.onLoadResource(view, url);

                Log.d("RecursosWeb", "RecursosWeb onLoadResource: "+url);

                // onLoadResource fires for every resource, so the portal landing page (a URL
                // ending in /inicio) triggers the redirect. The flag is cleared before loadUrl so
                // the redirect happens once. mostrar_salir tells CambiaTextoAccionBoton to show
                // the exit bar when the section arrives. Example: destino "mis_acciones" sets
                // a_mis_acciones, the first /inicio resource loads PATH_MIS_ACCIONES, and later
                // /inicio loads are not redirected.
                if (Valores.a_mi_calendario && url.endsWith("/inicio")) {
                    Log.e("RecursosWeb", "RecursosWeb onLoadResource REDIRECCIONANDO a Valores.PATH_MI_CALENDARIO:" + Valores.PATH_MI_CALENDARIO);
                    Valores.a_mi_calendario = false;
                    Valores.mostrar_salir = true;
                    browser.loadUrl(Valores.PATH_MI_CALENDARIO);
                }
                else if (Valores.a_mis_acciones && url.endsWith("/inicio")) {
                    Log.e("RecursosWeb", "RecursosWeb onLoadResource REDIRECCIONANDO a Valores.PATH_MIS_ACCIONES:" + Valores.PATH_MIS_ACCIONES);
                    Valores.a_mis_acciones = false;
                    Valores.mostrar_salir = true;
                    browser.loadUrl(Valores.PATH_MIS_ACCIONES);
                }
                else if (Valores.a_mis_revisiones && url.endsWith("/inicio")) {
                    Log.e("RecursosWeb", "RecursosWeb onLoadResource REDIRECCIONANDO a Valores.PATH_MIS_REVISIONES:" + Valores.PATH_MIS_REVISIONES);
                    Valores.a_mis_revisiones = false;
                    Valores.mostrar_salir = true;
                    browser.loadUrl(Valores.PATH_MIS_REVISIONES);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Replaces the error page with a blank one. Both dismiss calls sit in try blocks
                // so that one failing, for example on a dialog whose window is gone, does not skip
                // the other.
                view.loadUrl("about:blank");
                try {
                    customAlert.dismiss();
                } catch (Exception ignored) {

                }
                try {
                    customAlertWeb.dismiss();
                } catch (Exception ignored) {

                }
            }

            public void onPageFinished(WebView view, String url) {
                Log.e("RecursosWeb", "RecursosWeb onPageFinished url:" +url);

                // The exit bar is updated for every finished page, before the dialogs close and
                // before the one-time cache clearing.
                CambiaTextoAccionBoton(url);

                try {
                    customAlert.dismiss();
                } catch (Exception ignored) {

                }
                try {
                    customAlertWeb.dismiss();
                } catch (Exception ignored) {

                }

                if (eliminaCache) {
                    browser.clearCache(false);
                    browser.clearHistory();
                    eliminaCache = false;
                }

            }

            public  void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e("RecursosWeb", "RecursosWeb onPageStarted url:" +url);

                // tel: links open the dialer, only when some app resolves the intent. Its result
                // code makes onActivityResult reload urlAnterior.
                if (url.startsWith("tel:"))
                {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, LLAMADA_AGENDA_RESULT_CODE);
                    }
                }
                else if (url.toLowerCase().startsWith("http")) {
                    // Controlamos el retroceso y el avance para quitar el cache en ese caso
                    urlAnterior = url;

                    if (!customAlert.isShowing())
                        customAlertWeb.show();
                }
            }

        });
        browser.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Grants every resource the page asked for, or denies it. Dismissing the dialog
                // also denies, so the request always gets an answer.
                new AlertDialog.Builder(RecursosWeb.this)
                        .setMessage(request.getOrigin() + " solicita acceso a la cámara o al micrófono.")
                        .setPositiveButton("Permitir", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.grant(request.getResources());
                            }
                        })
                        .setNegativeButton("Denegar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.deny();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                request.deny();
                            }
                        })
                        .show();
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);


            }

            // The openFileChooser overloads are not overrides, which is why they are marked
            // unused. They store a single-Uri callback, and onShowFileChooser stores the array
            // form. All of them open the same picker.
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                Valores.uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Valores.uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {

                Valores.uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();

                // Returning true commits to calling filePathCallback later. onActivityResultAboveL
                // makes that call, passing null when the pick is cancelled.
                return true;
            }

        });


        // Together with LOAD_NO_CACHE this stops earlier session pages from being reused.
        browser.clearCache(false);
        browser.clearHistory();
        WebSettings webSettings = browser.getSettings();

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        JavaScriptInterface jsi = new JavaScriptInterface(this);


        webSettings.setJavaScriptEnabled(true);
        // Page scripts reach the JavaScriptInterface methods through the global name JSInterface.
        browser.addJavascriptInterface(jsi, "JSInterface");

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(false);

        // This fixed user agent is sent on every request in place of the WebView's default one.
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36");
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // file: URLs may load, but pages loaded from them cannot read other files or other
        // origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setLoadsImagesAutomatically(true);


        webSettings.setTextZoom(100);

        browser.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {


                // The WebView's cookies and user agent go to DownloadManager so the download
                // carries the same session as the page. The name guessed from the URL,
                // Content-Disposition and MIME type is used both as the notification title and as
                // the file name in public Downloads.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Descargando archivo...");
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Descargando archivo", Toast.LENGTH_LONG).show();
            }
        });


        // The same generated value is sent as both ident and origen.
        String ident=Valores.generaIdent();

            Log.e("RecursosWeb", "Datos:" + Valores.vehiculo_id);
            browser.loadUrl("https://portal.example/login.php?id_r=" + Valores.vehiculo_id+"&ident="+ident+"&origen="+ident);


    }

    private void CambiaTextoAccionBoton(String url){

        buttonSalir = findViewById(R.id.b_salir_recursos_web);
        llSalir = findViewById(R.id.ll_salir_recursos_web);
        llRecursosWeb = findViewById(R.id.ll_recursos_web);

        // Each pattern has three alternatives. The first must match the whole URL with no
        // whitespace, and the other two only need to match the end. find() with CASE_INSENSITIVE
        // means ".../MiCalendario/index" matches the third alternative of the first pattern.
        boolean esMiCalendario = Pattern.compile("^\\S+/miCalendario$|/miCalendario/$|/miCalendario/index$", Pattern.CASE_INSENSITIVE).matcher(url.trim()).find();
        boolean esMisAcciones = Pattern.compile("^\\S+/acciones$|/acciones/$|/acciones/index$", Pattern.CASE_INSENSITIVE).matcher(url.trim()).find();
        boolean esMisRevisiones = Pattern.compile("^\\S+/preparacionMiRevision$|/preparacionMiRevision/$|/preparacionMiRevision/index$", Pattern.CASE_INSENSITIVE).matcher(url.trim()).find();

        // Muestro el boton salir en el inicio, en el login o al llegar a la seccion pedida;
        // en otro caso lo oculto
        if(url.trim().endsWith("/inicio") || url.trim().endsWith("/acceso") || url.trim().endsWith("/acceso.php") || (Valores.mostrar_salir &&  (esMiCalendario || esMisAcciones || esMisRevisiones )))
        {
            // Arriving at the requested section clears mostrar_salir, so it is handled once. It
            // also sets salir_de_app, so the exit button then closes without opening Principal.
            if (Valores.mostrar_salir &&  (esMiCalendario || esMisAcciones || esMisRevisiones )){
                Valores.mostrar_salir = false;
                Valores.salir_de_app=true;
            }

            salir=true;

            // 65 dp is converted to pixels, with a fallback of 200 px if the conversion throws.
            // Example: at density 3.0 the margin is 195 px. This bottom margin keeps web content
            // above the exit bar.
            int pixel=200;
            try {
                pixel= (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        65,
                        getApplicationContext().getResources().getDisplayMetrics());
            } catch (Exception ignored) {

            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llRecursosWeb.getLayoutParams();
            params.setMargins(0,0,0,pixel);
            llRecursosWeb.setLayoutParams(params);

            buttonSalir.setVisibility(View.VISIBLE);
            llSalir.setVisibility(View.VISIBLE);

        }
        else{
            salir=false;

            // With the bar gone, a zero margin lets the web area fill the screen.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llRecursosWeb.getLayoutParams();
            params.setMargins(0,0,0,0);
            llRecursosWeb.setLayoutParams(params);

            buttonSalir.setVisibility(View.GONE);
            llSalir.setVisibility(View.GONE);

        }

    }

    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        String[] mimetypes = {"application/pdf", "application/msword", "application/doc", "image/png","image/jpeg"};
        i.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == FILE_CHOOSER_RESULT_CODE) {

            // With no pending callback there is no one to deliver the pick to.
            if (null == Valores.uploadMessage && null == Valores.uploadMessageAboveL)
                return;

            // A cancelled or empty result gives null. Null is still passed to the single-Uri
            // callback so the page's upload request ends.
            Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();

            // The array callback takes precedence and is answered by onActivityResultAboveL. The
            // single-Uri callback is used only when there is no array callback.
            if (Valores.uploadMessageAboveL != null) {

                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (Valores.uploadMessage != null) {

                Valores.uploadMessage.onReceiveValue(result);
                Valores.uploadMessage = null;
            }
        }
        else if (requestCode == LLAMADA_AGENDA_RESULT_CODE) {
            // After the dialer returns, the last page is reloaded, or the portal home when none
            // was recorded. eliminaCache makes the cache and history be cleared again once that
            // page finishes.
            eliminaCache = true;
            if (urlAnterior.equals("") || !urlAnterior.toLowerCase().startsWith("http"))
                urlAnterior = "https://gestion.example/inicio";

            browser.loadUrl(urlAnterior);
            browser.clearCache(false);
            browser.clearHistory();
        }
        else {
            // Any other result code reloads the portal home with the same clearing.
            eliminaCache = true;
            browser.loadUrl("https://gestion.example/inicio");
            browser.clearCache(false);
            browser.clearHistory();
        }
    }

    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {

        if (requestCode == FILE_CHOOSER_RESULT_CODE && Valores.uploadMessageAboveL != null) {

            Uri[] results = null;

            // ClipData holds multi-selections. A non-null data string replaces that array with one
            // element, so two clip items plus a data string yield a one-element result. A
            // cancelled pick leaves results null.
            if (resultCode == RESULT_OK && intent != null) {

                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();

                if (clipData != null) {

                    results = new Uri[clipData.getItemCount()];

                    for (int i = 0; i < clipData.getItemCount(); i++) {

                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();

                    }

                }

                if (dataString != null) {

                    results = new Uri[]{Uri.parse(dataString)};

                }

            }


            Valores.uploadMessageAboveL.onReceiveValue(results);
            // Clearing the callback makes a later result return early at the null check in
            // onActivityResult.
            Valores.uploadMessageAboveL = null;
        }
    }

    public void onPulsado(View v)
    {
        // Debounce: with taps at 1000 ms and 1500 ms, the second is ignored because 500 is not
        // over 800.
        if ((SystemClock.elapsedRealtime() - tiempoPulsado > 800)) {

            tiempoPulsado = SystemClock.elapsedRealtime();

            if (v.getId() == R.id.b_salir_recursos_web)
            {
                Log.e("RecursosWeb", "RecursosWeb Valores.salir_de_app:" +Valores.salir_de_app);
                CookieManager.getInstance().removeAllCookies(null);

                CookieManager.getInstance().flush();

                // The WebView is stopped and destroyed before finish. Principal is opened unless
                // salir_de_app was set on reaching a requested section. The flag is then reset for
                // the next visit.
                browser.stopLoading();
                browser.destroy();

                if (!Valores.salir_de_app) {
                    Intent intent = new Intent(this, Principal.class);
                    startActivity(intent);
                }
                Valores.salir_de_app =false;
                finish();
            }
        }
    }

   @Override
    public void onBackPressed() {
        // Back only moves through web history. super is not called, so with no history the press
        // does nothing and the activity stays open.
        if (browser.canGoBack()) {
            browser.goBack();
        }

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
        super.onDestroy();
    }

    /**
     * Every SSL error opens a dialog whose message depends on the primary error. Its only button
     * and its cancel path both call handler.cancel(), so the load never continues.
     */
    private class SSLTolerentWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
        {

        	AlertDialog.Builder builder = new AlertDialog.Builder(RecursosWeb.this);
            String message = "Error en certificado SSL.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "La autoridad de certificación no está verificada.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "El certificado ha expirado.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "El nombre de host del certificado no coincide.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "El certificado ya no es válido.";
                    break;
            }
            message += " Desea continuar de todas formas?";

            builder.setTitle("Error en certificado SSL");
            builder.setMessage(message);
            

            builder.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    handler.cancel();
                }
            });
            dialog.show();
        }
    }


    /**
     Se recibe del envio del formulario
     */
    public class JavaScriptInterface {
        /**
         * Activity passed in by onCreate; the shown methods do not read it.
         */
        private Activity activity;
        public JavaScriptInterface(Activity a) {
            this.activity = a;
        }

        /**
         * Recibe los parametros del Formulario
         */
        @JavascriptInterface
        public void enviaForm(String params)
        {
            // Stores the form parameters with a trailing "&" added, for example "a=1&b=2" becomes
            // "a=1&b=2&". The value is kept in Valores for other code to read.
            Valores.datos_form_accesos = params+"&";
        }

        @JavascriptInterface
        public void cancelarForm()
        {
            // Lets page scripts step back one page through cancelarEnvio.
            cancelarEnvio();
        }

        @JavascriptInterface
        public String generaIdR(){
            // Returns a fixed string.
            return "Vacio";
        }

        @JavascriptInterface
        public String generaIdR0(String path,String imei,String grupo){

            // Returns a fixed string and ignores all three arguments.
            return "Vacio0";

        }


    }


    /**
     * Steps back one page when history exists and otherwise does nothing; called from the page
     * through cancelarForm.
     */
    public void cancelarEnvio(){
        if (browser.canGoBack()) {
            browser.goBack();
        }

    }

}
