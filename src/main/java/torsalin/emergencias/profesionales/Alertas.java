/*
 * Shows the alerts web page for the current vehicle inside a WebView, with a waiting dialog on
 * screen until the page finishes or fails. onCreate clears cookies, sets up the WebView and loads
 * a page whose query carries Valores.vehiculo_id and a fresh Valores.generaIdent() value. The
 * inner client closes the dialog and, on certificate errors, shows a dialog whose only button
 * cancels the load. The screen is left through its on-screen back button, which clears cookies
 * again and opens Principal.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Alertas extends Activity {

	/**
	 * Time of the last accepted tap, from SystemClock.elapsedRealtime(). It starts at 0, so the
	 * first tap always passes the 800 ms check in onPulsado.
	 */
	private long tiempoPulsado = 0;
	
	private WebView browser;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Every cookie is dropped before loading, so the page never reuses a session left by an
		// earlier visit.
		CookieSyncManager.createInstance(Alertas.this);
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();

		this.setContentView(R.layout.activity_alertas);
		
		// The dialog stays up until onPageFinished or onReceivedError dismisses it.
		final CustomAlert customAlert = new CustomAlert(this, "Accediendo a las Alertas");
        customAlert.show();

		browser = (WebView) findViewById(R.id.webalertas);
		// Subclasses the certificate-error client so that one object handles page errors, page
		// completion and certificate errors.
		browser.setWebViewClient(new SSLTolerentWebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces the browser's built-in error page with a blank page.
				view.loadUrl("about:blank");

				if(customAlert!=null){
					customAlert.dismiss();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if(customAlert!=null){
					customAlert.dismiss();
				}
			}
		} );
		
		// Passing false clears the in-memory cache but keeps files on disk; with clearHistory
		// there are no earlier pages to go back to.
		browser.clearCache(false);
		browser.clearHistory();
		
		
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setBuiltInZoomControls(true);

		browser.getSettings().setDomStorageEnabled(true);

		// Sends a fixed mobile-browser identity, the same string AltaUsuario puts in its request
		// header.
		browser.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36");

		// In compatibility mode some insecure subresources on an HTTPS page may load, while others
		// stay blocked.
		browser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		// These three calls block access to local files, so only network content is shown.
		browser.getSettings().setAllowFileAccess(false);
		browser.getSettings().setAllowFileAccessFromFileURLs(false);
		browser.getSettings().setAllowUniversalAccessFromFileURLs(false);
		browser.getSettings().setLoadsImagesAutomatically(true);

		// Fixes text at 100 percent, so the system font-size setting does not rescale the page.
		browser.getSettings().setTextZoom(100);
		
		// Both query values are read at load time; if vehiculo_id is empty, the request still goes
		// out with an empty id_r.
		browser.loadUrl("https://servidor.example/admin/getAlertas.php?id_r=" + Valores.vehiculo_id + "&ident=" + Valores.generaIdent());

	}

	public void onPulsado (View view) {

		// Ignores taps that come within 800 ms of the last accepted one. For example, taps at
		// 10000 and 10500 ms: the second gives 500, which is not above 800, so it does nothing.
		// elapsedRealtime counts from boot and does not change when the wall clock is set.
		if(SystemClock.elapsedRealtime() - tiempoPulsado > 800) {
			tiempoPulsado = SystemClock.elapsedRealtime();
			switch (view.getId()) {
				case R.id.b_anterior_alertas:
					// Cookies are cleared again on exit, so the next screen starts without this
					// page's session.
					CookieSyncManager.createInstance(Alertas.this);
					CookieManager cm = CookieManager.getInstance();
					cm.removeAllCookie();

					Intent intento = new Intent(Alertas.this, Principal.class);
					startActivity(intento);
					finish();
					break;
			}
		}
	}
	
	

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	
	// Back navigation is disabled on this screen
	@Override
    public void onBackPressed() {
      
    }
	
	
	/**
	 * Handles certificate errors by choosing a Spanish message from the primary error and showing
	 * a dialog.
	 */
	private class SSLTolerentWebViewClient extends WebViewClient {
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			String message = "Error en certificado SSL.";
			AlertDialog.Builder builder = new AlertDialog.Builder(Alertas.this);
			// Only the primary error is checked; any other code keeps the generic message set
			// above.
			switch (error.getPrimaryError()) {
			case SslError.SSL_NOTYETVALID:
				message = "El certificado ya no es válido.";
				break;
			case SslError.SSL_EXPIRED:
				message = "El certificado ha expirado.";
				break;
			case SslError.SSL_IDMISMATCH:
				message = "El nombre de host del certificado no coincide.";
				break;
			case SslError.SSL_UNTRUSTED:
				message = "La autoridad de certificación no está verificada.";
				break;
			}
			message += " Desea continuar de todas formas?";
			builder.setTitle("Error en certificado SSL");
			builder.setMessage(message);
			// This is the dialog's only button, and it cancels the load. No path calls
			// handler.proceed().
			builder.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
