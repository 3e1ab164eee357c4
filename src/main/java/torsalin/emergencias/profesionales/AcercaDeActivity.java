/*
 * Shows the about screen: the version line, a set of text views restyled with a light font (three
 * of them then hidden), and a tappable mail link. While the screen is alive, it listens for the
 * app's own "ToActivity" broadcasts. On a new route, news or incident message, it sets the
 * matching Valores flags and replaces itself with Principal, Noticias or IncidenciasTipos.
 * onResume records this screen in Valores and stores app_funcionando as true; onDestroy undoes
 * that only if no later screen has taken over. Back and the siguiente button both clear
 * de_opciones and return to Ajustes.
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
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AcercaDeActivity extends Activity {

    // Me comunico con el activity desde otro sitio
    private BroadcastReceiver activityReceiver = new BroadcastReceiver(){
        // Reads the msj extra and chooses a handler by its trimmed prefix. The route, news and
        // incident prefixes differ, so at most one handler runs per message; any other text or
        // action is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            //llego un intent para este activity
            String accion = intent.getAction();
            if (accion != null) {
                // A broadcast without extras leaves bunextras null; the NullPointerException from
                // reading it is caught and discarded, so such a broadcast does nothing.
                try {
                    if (accion.equalsIgnoreCase("ToActivity")) {
                        Bundle bunextras = intent.getExtras();
                        String msj = bunextras.getString("msj");
                        if (msj != null) {
                            if (msj.trim().startsWith("Nueva ruta recibida.")) {
                                marcaBotRuta();
                            }
                        }
                        if (msj != null) {
                            if (msj.trim().startsWith("Nueva noticia recibida.")) {
                                marcaBotNoticia();
                            } else {
                                if (msj.trim().startsWith("Nueva Incidencia recibida.")) {
                                    marcaBotIncidencias();
                                }
                            }
                        }
                    }
                } catch (NullPointerException e) {
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which is when the framework requires window features to
        // be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (activityReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ToActivity");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, on every Android version.
            ContextCompat.registerReceiver(AcercaDeActivity.this, activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acerca_de);
        Funciones.hayDatos(this.getApplicationContext());

        //redefino las fuentes del TV's
		Typeface robotolight = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
        //version
		TextView acerca_de_tv = findViewById(R.id.textView2);
		// The version line is the localized label followed directly by Valores.Vers, with no
		// separator added.
		acerca_de_tv.setText(getString(R.string.acerca_de_version) + Valores.Vers);
        acerca_de_tv.setTypeface(robotolight);
		acerca_de_tv = findViewById(R.id.textView3);
        acerca_de_tv.setTypeface(robotolight);
        acerca_de_tv = findViewById(R.id.textView3);
        acerca_de_tv.setTypeface(robotolight);
        acerca_de_tv = findViewById(R.id.textView41);
        acerca_de_tv.setTypeface(robotolight);
        acerca_de_tv = findViewById(R.id.textView5);
        acerca_de_tv.setTypeface(robotolight);
        acerca_de_tv = findViewById(R.id.textView51);
        acerca_de_tv.setTypeface(robotolight);
        // textView51, textView6 and textView7 get the font but are then set to GONE, so they take
        // no space in the layout.
        acerca_de_tv.setVisibility(View.GONE);
        acerca_de_tv = findViewById(R.id.textView6);
        acerca_de_tv.setTypeface(robotolight);
        acerca_de_tv.setVisibility(View.GONE);
        acerca_de_tv = findViewById(R.id.textView7);
        acerca_de_tv.setTypeface(robotolight);
        acerca_de_tv.setVisibility(View.GONE);
		//boton
		if (Valores.de_opciones) {
			Button b_sig = findViewById(R.id.siguiente);
            b_sig.setTypeface(robotolight);
		}

        // mail de info
        acerca_de_tv = findViewById(R.id.textView4);
        acerca_de_tv.setText(Html
                .fromHtml("<a href=\"mailto:info@empresa.example\">soporte@empresa.example</a>"));
        acerca_de_tv.setTypeface(robotolight);
        // Without this movement method, the anchor built by Html.fromHtml would show as styled
        // text but would not respond to taps.
        acerca_de_tv.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Resets the web update delay to its starting value and raises the navigate, route-pressed and
     * web-loop flags before opening Principal. finish removes this screen, so back does not return
     * to it.
     */
    private void marcaBotRuta() {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.navega = true; //activo navega
        Valores.pulsadoRuta = true; //pulso la ruta
        Valores.bucle_web = true; // activo actualizacion web
        //cargo el activity
        Intent i = new Intent(AcercaDeActivity.this,
                Principal.class);
        startActivity(i);
        finish();
    }
    /**
     * Clears clickNoticia, then replaces this screen with Noticias.
     */
    private void marcaBotNoticia() {
        Valores.clickNoticia = false;
        //cierro este y carga el activity
        Intent i = new Intent(AcercaDeActivity.this,
                Noticias.class);
        startActivity(i);
        finish();
    }
    /**
     * Clears clickIncidencia, then replaces this screen with IncidenciasTipos.
     */
    private void marcaBotIncidencias() {
        Valores.clickIncidencia = false;
        // cerrar este y carga el activity
        Intent i = new Intent(AcercaDeActivity.this,
                IncidenciasTipos.class);
        startActivity(i);
        finish();
    }

	// El metodo onResume siempre que llamemos a la actividad
	@Override
	protected void onResume() {
        // Runs each time the screen returns to the foreground. It marks the app as running, both
        // in memory and in settingsCond.dat, and records this instance with the tag "bk" as the
        // current screen, which onDestroy later compares against. commit writes synchronously on
        // the UI thread.
        Valores.funcionando = true;
        // guardo variable en fichero
        SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();
        Valores.activity_funcionando = this;
        Valores.activity_nombre = "bk";
		super.onResume();
	}

    @Override
	public void onBackPressed() {
		Valores.de_opciones = false;
		Intent i = new Intent(AcercaDeActivity.this,
				Ajustes.class);
		startActivity(i);
		finish();
	}

    /**
     * Tap handler that receives the tapped view; only the siguiente id does anything, with the
     * same effect as back.
     */
    public void onPulsado(View v) {
        if (v.getId() == R.id.siguiente) {
                Valores.de_opciones = false;
                Intent i = new Intent(AcercaDeActivity.this,
                        Ajustes.class);
                startActivity(i);
                finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Counterpart of onResume: while this screen is still the recorded one, stores false and
        // clears the current-activity references.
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
        // Pairs with the registration in onCreate; the field is never reassigned, so the null
        // check always passes.
        if (activityReceiver != null) unregisterReceiver(activityReceiver);
        super.onDestroy();
    }
	
}
