/*
 * Lets the user choose the navigation option that is stored: ask each time, Navigation or Sygic,
 * saved as 0, 1 or 2. onCreate restyles the views with a light font and checks the radio button
 * that matches the stored value. The save button writes the checked choice to settingsCond.dat and
 * Valores.navegador, then returns to Ajustes. Back and the back button return to Ajustes without
 * saving. The screen shares the other screens' ToActivity broadcast handling and their Valores
 * bookkeeping in onResume and onDestroy.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/*************************
 * Acti de seleccion del navegador externo
 * 
 * Se puede guardar preguntar, Navigation o Sygic
 *************************/

public class SeleccionNavegadorActivity extends Activity {

	// declaro variables globales
	TextView tv1;
	TextView tv2;
	TextView tv3;
	TextView tvAclaracion;
	/**
	 * The group whose checked id decides what the save button stores; like the other views, it is
	 * null until onCreate finds it.
	 */
	RadioGroup rdgPreguntar;
	RadioButton rdbPreguntar;
	RadioButton rdbNavigation;
	RadioButton rdbSygic;
	Button btn_na_anterior;
	Button btn_na_guardar;
	/**
	 * elapsedRealtime of the last handled tap; taps within 800 ms of it are ignored, and starting
	 * at 0 lets the first tap through.
	 */
	private long tiempoPulsado = 0;

	// Me comunico con el activity desde otro sitio
	private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String accion = intent.getAction();
			if (accion != null) {
				if (accion.equalsIgnoreCase("ToActivity")) {
					Bundle bunextras = intent.getExtras();
					String msj = bunextras.getString("msj");
					// The checks are chained with else, so at most one handler runs per message
					// and other text is ignored.
					if (msj != null) {
						if (msj.trim().startsWith("Nueva ruta recibida.")) {
							marcaBotRuta();
						} else {
							if (msj.trim()
									.startsWith("Nueva noticia recibida.")) {
								marcaBotNoticia();
							} else {
								if (msj.trim()
										.startsWith(
												"Nueva Incidencia recibida.")) {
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (activityReceiver!=null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("ToActivity");
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, on every Android version.
			ContextCompat.registerReceiver(SeleccionNavegadorActivity.this, activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		// Called before setContentView, so it runs before any view of this screen exists.
		Funciones.hayDatos(this.getApplicationContext());
		setContentView(R.layout.activity_a_navegador);

		tv1 = findViewById(R.id.tv1);
		tv2 = findViewById(R.id.tv2);
		tv3 = findViewById(R.id.tv3);
		tvAclaracion = findViewById(R.id.tvAclaracion);

		rdgPreguntar = findViewById(R.id.rdgPreguntar);
		rdbPreguntar = findViewById(R.id.rdbPreguntar);
		rdbNavigation = findViewById(R.id.rdbNavigation);
		rdbSygic = findViewById(R.id.rdbSygic);

		btn_na_anterior = findViewById(R.id.buttonNAnterior);
		btn_na_guardar = findViewById(R.id.buttonNGuardar);

		Typeface robotolight = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");

		tv1.setTypeface(robotolight);
		tv2.setTypeface(robotolight);
		tv3.setTypeface(robotolight);

		tvAclaracion.setTypeface(robotolight);

		rdbPreguntar.setTypeface(robotolight);
		rdbNavigation.setTypeface(robotolight);
		rdbSygic.setTypeface(robotolight);

		btn_na_anterior.setTypeface(robotolight);
		btn_na_guardar.setTypeface(robotolight);

		//// leo el navegador predefinido
		// obtengo el navegador predeterminado desde fichero y selecciono
		SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);

		// A missing key reads as 0. A value of 2 checks Sygic, 1 checks Navigation, and anything
		// else falls back to Preguntar; for example, a stored 5 shows Preguntar.
		int n = settings.getInt("navegador", 0);
		if (n == 2) {
			rdgPreguntar.clearCheck();
			rdgPreguntar.check(R.id.rdbSygic);
		} else if (n == 1) {
			rdgPreguntar.clearCheck();
			rdgPreguntar.check(R.id.rdbNavigation);
		} else {
			rdgPreguntar.clearCheck();
			rdgPreguntar.check(R.id.rdbPreguntar);
		}

	}

	// creador de alertas
	public void showAlert(final String retorno, final boolean sal) {
		// Posts the dialog to the UI thread, so callers on any thread can use it. The dialog
		// cannot be cancelled, so only OK closes it; when sal is true, OK also opens Ajustes and
		// finishes this screen.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SeleccionNavegadorActivity.this);
				builder.setTitle("ATENCIÓN");
				builder.setMessage(retorno)
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) { 
										if (sal) {
											Intent i = new Intent(
													SeleccionNavegadorActivity.this,
													Ajustes.class);
											startActivity(i);
											finish();
										}
									}
								});
				builder.create().show();
			}
		});
	}

	public void onPulsado(View v) {
		if ((SystemClock.elapsedRealtime() - tiempoPulsado) > 800) {
			tiempoPulsado = SystemClock.elapsedRealtime();
			// The editor is created for every handled tap, though only the save branch writes
			// through it.
			SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			switch (v.getId()) {
			case R.id.buttonNAnterior:
				Valores.de_opciones = false;
				Intent i = new Intent(SeleccionNavegadorActivity.this,
						Ajustes.class);
				startActivity(i);
				finish();
				break;
			// If no button is checked, getCheckedRadioButtonId gives -1: nothing is written and
			// Valores.navegador keeps its value, but the screen still returns to Ajustes.
			case R.id.buttonNGuardar:
				// pulsado aceptar
				int selected = rdgPreguntar.getCheckedRadioButtonId();
				// find the radiobutton by returned id
				if (selected == R.id.rdbPreguntar) {
					// commit writes synchronously, so the choice is on disk before Ajustes opens;
					// the in-memory copy in Valores is updated to match.
					editor.putInt("navegador", 0);
					editor.commit(); // Very important
					Valores.navegador = 0;
				} else if (selected == R.id.rdbNavigation) {
					editor.putInt("navegador", 1);
					editor.commit(); // Very important
					Valores.navegador = 1;
				} else if (selected == R.id.rdbSygic) {
					editor.putInt("navegador", 2);
					editor.commit(); // Very important
					Valores.navegador = 2;
				}
				Valores.de_opciones = false;
				Intent ir = new Intent(SeleccionNavegadorActivity.this,
						Ajustes.class);
				startActivity(ir);
				finish();
				break;

			}
		}

	}

    /**
     * Resets the web update delay and raises the navigate, route-pressed and web-loop flags, then
     * replaces this screen with Principal.
     */
    private void marcaBotRuta() {
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.navega = true; //activo navega
        Valores.pulsadoRuta = true; //pulso la ruta
        Valores.bucle_web = true; // activo actualizacion web
        //cargo el activity
        Intent i = new Intent(SeleccionNavegadorActivity.this,
                Principal.class);
        startActivity(i);
        finish();
    }
    private void marcaBotNoticia() {
        Valores.clickNoticia = false;
        //cierro este y carga el activity
        Intent i = new Intent(SeleccionNavegadorActivity.this,
                Noticias.class);
        startActivity(i);
        finish();
    }
    private void marcaBotIncidencias() {
        Valores.clickIncidencia = false;
        // cerrar este y carga el activity
        Intent i = new Intent(SeleccionNavegadorActivity.this,
                IncidenciasTipos.class);
        startActivity(i);
        finish();
    }

	@Override
	public void onBackPressed() {
		// Leaves without saving; a checked but unsaved radio choice is discarded.
		Valores.de_opciones = false;
		Intent i = new Intent(SeleccionNavegadorActivity.this,
				Ajustes.class);
		startActivity(i);
		finish();
	}



	/**
	 * Overrides Activity.onResume even without the annotation, marks the app as running, and
	 * records this instance under the tag "bn".
	 */
	protected void onResume() {
        Valores.funcionando = true;
        // guardo variable en fichero
        SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();
        Valores.activity_funcionando = this;
        Valores.activity_nombre = "bn";
		super.onResume();
	}
	
	@Override
    protected void onDestroy() {
		// Only the screen still recorded as current clears the running flag and the current-screen
		// references.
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
