/*
 * Shows a settings menu in which each entry opens another screen and then finishes this one, so
 * this screen is not left beneath the next. While resumed, it records itself in Valores as the
 * running activity and stores an app_funcionando flag. It also listens for "ToActivity" broadcasts
 * whose msj text can redirect to the route, news or incident screens. Menu taps and the back key
 * set Valores.de_opciones to true before leaving.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Ajustes extends Activity {
	
	Context context;
	Button anterior;
	TextView localizador;
	TextView privacidad;
	TextView navegador;
	TextView noticias;
	TextView nuevo_punto;
	TextView ayuda;
	TextView acerca_de;
	TextView condiciones;
	TextView notificaciones;
	TextView explorador;
	View explorador_linea;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registered here and unregistered in onDestroy. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, on every Android version.
		if (activityReceiver != null) {
			IntentFilter filter = new IntentFilter ("ToActivity");
			ContextCompat.registerReceiver(Ajustes.this, activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		Funciones.hayDatos(getApplicationContext());

		context = getApplicationContext();
		// Each Intent variable is assigned twice and so is not effectively final; the final copies
		// made before each listener are what the anonymous classes capture.
		Intent intentNotificaciones = null;
		intentNotificaciones = new Intent(this, ANotificaciones.class);
		Intent intentLocalizador = null;
		intentLocalizador = new Intent(this, ALocalizador.class);
		Intent intentAyuda = null;
		intentAyuda = new Intent(this, InfoActivity.class);
		Intent intentAcercaDe = null;
		intentAcercaDe = new Intent(this, AcercaDeActivity.class);
		Intent intentCondiciones = null;
		intentCondiciones = new Intent(this, CondicionesActivity.class);
		Intent intentNoticias = null;
		intentNoticias = new Intent(this, ANoticias.class);
		Intent intentNuevoPunto = null;
		intentNuevoPunto = new Intent(this, NuevoPunto.class);
		Intent intentNavegador = null;
		intentNavegador = new Intent(this, SeleccionNavegadorActivity.class);
		Intent intentPrivacidad = null;
		intentPrivacidad = new Intent(this, Privacidad.class);
		Intent intentExplorador = null;
		intentExplorador = new Intent(this, MainActivityFile.class);
		// The layout has to be set before the findViewById calls below, or they return null.
		setContentView(R.layout.activity_ajustes);
		notificaciones = (TextView) findViewById(R.id.tvNotificaciones);
		localizador = (TextView) findViewById(R.id.tvLocalizador);
		navegador= (TextView) findViewById(R.id.tvNavegador);
		noticias= (TextView) findViewById(R.id.tvANoticias);
		nuevo_punto= (TextView) findViewById(R.id.tvNuevoPunto);
		ayuda = (TextView) findViewById(R.id.tvAyuda);
        acerca_de = (TextView) findViewById(R.id.tvAcercaDe);
        condiciones = (TextView) findViewById(R.id.tvCondiciones);
		privacidad = (TextView) findViewById(R.id.tvPrivacidad);
		explorador_linea= (View) findViewById(R.id.tvFileExplorerLinea);
		explorador = (TextView) findViewById(R.id.tvFileExplorer);
        anterior = (Button) findViewById(R.id.buttonAnterior);
		TextView titulo_ajustes = (TextView) findViewById(R.id.titulo);
		Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
		titulo_ajustes.setTypeface(typeFace);
		notificaciones.setTypeface(typeFace);
		localizador.setTypeface(typeFace);
		navegador.setTypeface(typeFace);
		noticias.setTypeface(typeFace);
		nuevo_punto.setTypeface(typeFace);
		ayuda.setTypeface(typeFace);
        acerca_de.setTypeface(typeFace);
        condiciones.setTypeface(typeFace);
		privacidad.setTypeface(typeFace);
        anterior.setTypeface(typeFace);
		explorador.setTypeface(typeFace);
		// The file explorer entry and its divider are hidden on versions before Android 11 (API
		// level R).
		if (android.os.Build.VERSION.SDK_INT <  android.os.Build.VERSION_CODES.R) {explorador_linea.setVisibility(View.GONE);explorador.setVisibility(View.GONE);}
		// The browser entry and its divider are made visible only when the named package is
		// installed; otherwise they keep the visibility the layout gives them.
		if (Funciones.appInstalledOrNot ("com.sygic.aura",context)) {navegador.setVisibility(View.VISIBLE);findViewById(R.id.vwNavegador).setVisibility(View.VISIBLE);}
		final Intent finalIntentNotificaciones = intentNotificaciones;
		// Each entry disables itself first so a quick second tap cannot start the screen twice,
		// then marks de_opciones, starts its screen and finishes this one.
		notificaciones.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Ajustes.this.notificaciones.setClickable(false);
				Valores.de_opciones = true;
				startActivity(finalIntentNotificaciones);
				finish();
			}
		});

		final Intent finalIntentLocalizador = intentLocalizador;
		localizador.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Ajustes.this.localizador.setClickable(false);
				Valores.de_opciones = true;
				startActivity(finalIntentLocalizador);
				finish();
			}
		});
		final Intent finalIntentNavegador = intentNavegador;
		navegador.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Ajustes.this.navegador.setClickable(false);
				Valores.de_opciones = true;
				startActivity(finalIntentNavegador);
				finish();
			}
		});
		final Intent finalIntentNoticias = intentNoticias;
		noticias.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Ajustes.this.noticias.setClickable(false);
				Valores.de_opciones = true;
				startActivity(finalIntentNoticias);
				finish();
			}
		});
		final Intent finalIntentNuevoPunto = intentNuevoPunto;
		nuevo_punto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Ajustes.this.nuevo_punto.setClickable(false);
				Valores.de_opciones = true;
				startActivity(finalIntentNuevoPunto);
				finish();
			}
		});

		final Intent finalIntentAyuda = intentAyuda;
		ayuda.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Ajustes.this.ayuda.setClickable(false);
				Valores.de_opciones = true;
				startActivity(finalIntentAyuda);
				finish();
			}
		});
		final Intent finalIntentAcerca = intentAcercaDe;
        acerca_de.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ajustes.this.acerca_de.setClickable(false);
				Valores.de_opciones = true;
                startActivity(finalIntentAcerca);
                finish();
            }
        });
		final Intent finalIntentCond = intentCondiciones;
		condiciones.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Ajustes.this.condiciones.setClickable(false);
				Valores.de_opciones = true;
				startActivity(finalIntentCond);
				finish();
			}
		});

		final Intent finalIntentPriv = intentPrivacidad;
		privacidad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Ajustes.this.privacidad.setClickable(false);
				Valores.de_opciones = true;
				startActivity(finalIntentPriv);
				finish();
			}
		});

        // Goes to Principal with a fresh start and finishes this screen, the same as
        // onBackPressed.
        anterior.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                Ajustes.this.anterior.setClickable(false);
				Valores.de_opciones = true;
				Intent intent = new Intent(Ajustes.this, Principal.class);
				startActivity(intent);
				finish();
			}
		});

		final Intent finalIntentfileExplor = intentExplorador;
		explorador.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Ajustes.this.explorador.setClickable(false);
				Valores.de_opciones = true;
				startActivity(finalIntentfileExplor);
				finish();
			}
		});

    }
	/**
	 * Only the ToActivity action is handled, compared without regard to case. The route test
	 * stands on its own, while the news and incident tests form one if-else chain. Prefixes are
	 * matched after trimming and are case-sensitive.
	 */
	private BroadcastReceiver activityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action != null && action.equalsIgnoreCase("ToActivity")) {
				// getString gives null when the msj extra is absent, and each test below checks
				// for that before trimming.
				String msj = intent.getExtras().getString("msj");
				//Nueva ruta recibida.
				if (msj != null && msj.trim().startsWith("Nueva ruta recibida.")) {
					marcaBotRuta();
				}
				//Nueva noticia recibida.
				if (msj != null && msj.trim().startsWith("Nueva noticia recibida.")) {
					marcaBotNoticia();
				}
				//Nueva incidencia recibida.
				else if (msj != null && msj.trim().startsWith("Nueva Incidencia recibida.")) {
					marcaBotIncidencias();
				}
			}
		}
	};
	/**
	 * Resets retraso_act_b_web to retraso_ini_b_web and raises the navegación, pulsadoRuta and
	 * bucle_web flags before opening Principal and finishing.
	 */
	private void marcaBotRuta() {
		Valores.retraso_act_b_web= Valores.retraso_ini_b_web;
		Valores.navega=true;
		Valores.pulsadoRuta=true;
		Valores.bucle_web=true;
		Intent intent = new Intent(this, Principal.class);
		startActivity(intent);
		finish();
	}
	/**
	 * Clears clickNoticia and opens the news screen; marcaBotIncidencias does the same with
	 * clickIncidencia for the incident types screen.
	 */
	private void marcaBotNoticia() {
		Valores.clickNoticia=false;
		Intent intent = new Intent(this, Noticias.class);
		startActivity(intent);
		finish();
	}
	private void marcaBotIncidencias() {
		Valores.clickIncidencia=false;
		Intent intent = new Intent(this, IncidenciasTipos.class);
		startActivity(intent);
		finish();
	}

	@Override
    protected void onResume() {
		// commit writes synchronously, so app_funcionando is on disk in "settingsCond.dat" before
		// the screen resumes; onDestroy writes false to the same key if this is still the current activity.
		Valores.funcionando = true;
        SharedPreferences valoresUbi = getSharedPreferences("settingsCond" + ".dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = valoresUbi.edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();
        // This activity is recorded as the current one in Valores; onDestroy clears both fields if still recorded.
        Valores.activity_funcionando=this;
        Valores.activity_nombre="Ajustes";
        super.onResume();
        // Entries disable themselves when tapped, so they are enabled again here for when this
        // screen returns to the front. Help, the back button and the file explorer entry are not
        // re-enabled in this list.
        notificaciones.setClickable(true);
        localizador.setClickable(true);
        navegador.setClickable(true);
        noticias.setClickable(true);
        nuevo_punto.setClickable(true);
        acerca_de.setClickable(true);
        condiciones.setClickable(true);
		privacidad.setClickable(true);
		
        
	}
	
	@Override
	public void onBackPressed() {
		// The back key leaves the same way as the anterior button: it sets de_opciones, opens
		// Principal and finishes.
		Valores.de_opciones = true;
		Intent intent = new Intent(this, Principal.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// The next screen's onResume can run before this onDestroy and record itself in Valores.
		// This check keeps that record and its app_funcionando value from being overwritten.
		if (Valores.activity_funcionando == this) {
		Valores.funcionando=false;
        SharedPreferences valoresUbi = getSharedPreferences("settingsCond" + ".dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = valoresUbi.edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();
        Valores.activity_funcionando=null;
		Valores.activity_nombre="";
		}
		// Undoes the registration made in onCreate. The field is set when the activity is built
		// and is never assigned null in this class.
		if (activityReceiver != null) unregisterReceiver(activityReceiver);
        super.onDestroy();

	}
    
}
