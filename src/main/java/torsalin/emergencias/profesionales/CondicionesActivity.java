/*
 * Shows the terms of use in a WebView. The user can accept or refuse them or, when the screen is
 * reached from the options flow (Valores.de_opciones), only go back. Accepting opens AltaUsuario,
 * or Principal when coming from options. Refusing from options opens Presentacion; otherwise it
 * just closes the screen. Button taps are limited to one per 800 ms through tiempoPulsado. The
 * screen reacts to the app's ToActivity broadcasts by jumping to the route, news or incident
 * screens, and records itself in Valores while resumed.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import androidx.core.content.ContextCompat;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

public class CondicionesActivity extends Activity{
	
	/**
	 * Time of the last handled tap, in elapsedRealtime milliseconds; starting at 0 lets the first
	 * tap through.
	 */
	private long tiempoPulsado = 0;

    // Me comunico con el activity desde otro sitio
    private BroadcastReceiver activityReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            //llego un intent para este activity
            String accion = intent.getAction();
            if (accion != null) {
	            if (accion.equalsIgnoreCase("ToActivity")) {
	                Bundle bunextras = intent.getExtras();
					String msj = bunextras.getString("msj");
					// The prefix checks are chained with else, so only the first matching handler
					// runs and any other text is ignored.
					if (msj!=null) {
						if (msj.trim().startsWith("Nueva ruta recibida.")) {
							marcaBotRuta();
						}else{
							if (msj.trim().startsWith("Nueva noticia recibida.")) {
								marcaBotNoticia();
							}else{
								if (msj.trim().startsWith("Nueva Incidencia recibida.")) {
									marcaBotIncidencias();
								}
							}
						}
						
					}
	            }
            }
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but still before setContentView, which is the point the
		// framework requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (activityReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ToActivity");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, on every Android version.
            ContextCompat.registerReceiver(CondicionesActivity.this, activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // Removes every cookie held by the app's WebView before the terms page loads, so the page
        // is fetched without earlier session cookies.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
		setContentView(R.layout.activity_condiciones);
		WebView webcondi = (WebView) findViewById(R.id.webaceptacondiciones);
        String url = "https://www.empresa.example/condiciones_politica/condiciones_uso_app_pro.html";
		webcondi.loadUrl(url);
        // clearCache(false) drops only the in-memory cache and keeps disk files; clearHistory
        // empties this WebView's back list.
        webcondi.clearCache(false);
		webcondi.clearHistory();
		webcondi.getSettings().setBuiltInZoomControls(true);
        webcondi.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webcondi.getSettings().setAllowFileAccess(true);
        webcondi.getSettings().setAllowFileAccessFromFileURLs(true);
        webcondi.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webcondi.getSettings().setLoadsImagesAutomatically(true);
		// Fixing text zoom at 100 percent stops the system font scale from enlarging the page
		// text.
		webcondi.getSettings().setTextZoom(100);



		// Going by their ids, btn_nuevo holds the refuse button and btn_sinaceptar the accept
		// button.
		Button btn_nuevo = (Button) findViewById(R.id.buttonNoAcepto);
		Button btn_sinaceptar = (Button) findViewById(R.id.buttonAcepto);
		Button btn_anterior = (Button) findViewById(R.id.buttonVolver);
		//Cambiamos el tipo de letra
        Typeface robotolight = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
		btn_nuevo.setTypeface(robotolight);
		btn_sinaceptar.setTypeface(robotolight);
		btn_anterior.setTypeface(robotolight);

		// From options, only the back button shows; otherwise only the accept and refuse buttons
		// show.
		if (Valores.de_opciones) {
			btn_nuevo.setVisibility(View.GONE);
			btn_sinaceptar.setVisibility(View.GONE);
			btn_anterior.setVisibility(View.VISIBLE);
		} else {
			btn_nuevo.setVisibility(View.VISIBLE);
			btn_sinaceptar.setVisibility(View.VISIBLE);
			btn_anterior.setVisibility(View.GONE);
		}
	}

	public void onPulsado(View v) {
		// Ignores repeated taps. After a tap at 10,000 ms, a tap at 10,500 ms gives 500 and is
		// ignored, while one at 10,900 ms gives 900 and is handled. Ignored taps do not move
		// tiempoPulsado.
		if ((SystemClock.elapsedRealtime() - tiempoPulsado) > 800) {
			tiempoPulsado = SystemClock.elapsedRealtime();
			switch (v.getId()) {
			// Accept opens AltaUsuario, or Principal when reached from options, and clears
			// de_opciones only in that case.
			case R.id.buttonAcepto:

                Intent i = new Intent(CondicionesActivity.this,
                        AltaUsuario.class);
                if (Valores.de_opciones) {
                    i = new Intent(
                            CondicionesActivity.this,
                            Principal.class);
                    Valores.de_opciones = false;
                }

                startActivity(i);
                finish();
                break;
            // Volver is visible only when coming from options; it clears the flag and returns to
            // Ajustes.
            case R.id.buttonVolver:
                Valores.de_opciones = false;
                Intent ia = new Intent(
                        CondicionesActivity.this,
                        Ajustes.class);
                startActivity(ia);
                finish();
                break;
            // Refusing from options opens Presentacion; otherwise it only finishes, uncovering
            // whatever is below it in the task.
            case R.id.buttonNoAcepto:

                if (Valores.de_opciones) {
                    Valores.de_opciones = false;
                    Intent ii = new Intent(
                            CondicionesActivity.this,
                            Presentacion.class);
                    startActivity(ii);
                    finish();
                } else {
                    finish();
                }
                break;

            }

        }
	}

    /**
     * The route, news and incident handlers match those of the other screens: set the Valores
     * flags, open the target screen, and finish this one.
     */
    private void marcaBotRuta() {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.navega = true; //activo navega
        Valores.pulsadoRuta = true; //pulso la ruta
        Valores.bucle_web = true; // activo actualizacion web
        //cargo el activity
        Intent i = new Intent(CondicionesActivity.this,
                Principal.class);
        startActivity(i);
        finish();
    }

    private void marcaBotNoticia() {
        Valores.clickNoticia = false;
        //cierro este y carga el activity
        Intent i = new Intent(CondicionesActivity.this,
                Noticias.class);
        startActivity(i);
        finish();
    }
    private void marcaBotIncidencias() {
        Valores.clickIncidencia = false;
        // cerrar este y carga el activity
        Intent i = new Intent(CondicionesActivity.this,
                IncidenciasTipos.class);
        startActivity(i);
        finish();
    }

	// El metodo onResume siempre que llamemos a la actividad
	@Override
	protected void onResume() {
        // Marks the app as running, in memory and in settingsCond.dat, and records this instance
        // under the tag "cp" for onDestroy to compare against.
        Valores.funcionando = true;
        // guardo variable en fichero
        SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();
        Valores.activity_funcionando = this;
        Valores.activity_nombre = "cp";
		super.onResume();
	}

    @Override
	public void onBackPressed() {
		// Back differs from Volver: from options it goes to Principal, not Ajustes; otherwise it
		// goes to Presentacion. de_opciones ends false either way.
		if (Valores.de_opciones) {
			Valores.de_opciones = false;
			Intent i = new Intent(CondicionesActivity.this,
					Principal.class);
			startActivity(i);
			finish();
		} else {
			Valores.de_opciones = false;
			Intent i = new Intent(CondicionesActivity.this,
					Presentacion.class);
			startActivity(i);
			finish();
		}

	}
	
	@Override
    protected void onDestroy() {
		// Only the screen still recorded as current writes app_funcionando as false, so a newer
		// screen that resumed before this destroy keeps its own state.
		if (Valores.activity_funcionando == this) {
			Valores.funcionando = false;
			// guardo dato en fichero
			SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("app_funcionando", Valores.funcionando);
			editor.commit();
			Valores.activity_funcionando = null;
			Valores.activity_nombre = "";
		}
		// The receiver is registered once in onCreate, so it is unregistered here, as the other
		// screens do, and still works after the screen is paused and resumed.
        try {
            unregisterReceiver(activityReceiver);
        } catch (Exception e) {
            // not registered
        }
		super.onDestroy();
	}

    @Override
    protected void onPause() {
        // Only forwards to the superclass; it adds no behavior.
        super.onPause();
    }
	
}
