/*
 * Shows the four track screens plus a way back to Principal, each reached through abre, which
 * starts the target and finishes this menu. While the activity lives, a local receiver listens for
 * "ToActivity" broadcasts whose "msj" text can send the user to Principal for a new route, to the
 * news or to the incident types. onResume and onDestroy record in Valores and in settingsCond.dat
 * whether this screen is the one running.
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
import android.widget.Button;
import android.widget.TextView;

/**
 * Menu of the track screens: record a track, my tracks, received tracks and track settings.
 */
public class TracksMenu extends Activity {

	TextView tvTituloTM, buttonTMGrabar, buttonTMMisTracks, buttonTMRecibidos, buttonTMAjustes;
	Button buttonAnteriorTM;
    /**
     * Uptime of the last accepted tap; starting at 0 lets the first tap through once the device
     * has been up over a second.
     */
    private long tiempoPulsado = 0;
    private BroadcastReceiver activityReceiver = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Recibe los mensajes difundidos con la acción "ToActivity"
    	activityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
	            // The filter already limits delivery to "ToActivity"; the action is still checked,
	            // ignoring case.
	            if(action != null && action.equalsIgnoreCase("ToActivity")) {
	    			String msj = intent.getExtras().getString("msj");
	    			if( msj!=null ) {
	    		 		// The three prefixes differ, so at most one branch opens a screen for a
	    		 		// given message.
	    		 		if(msj.trim().startsWith("Nueva ruta recibida.")){
		   				    marcaBotRuta();
	   				    }
	    		 		if(msj.trim().startsWith("Nueva noticia recibida.")){
		   				    abre(Noticias.class);
	   				    } else if(msj.trim().startsWith("Nueva Incidencia recibida.")){
		   				    abre(IncidenciasTipos.class);
	   				    }
	    			}
	            }
			}
        };
        IntentFilter filter = new IntentFilter("ToActivity");
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; this registration
        // is paired with unregisterReceiver in onDestroy.
        ContextCompat.registerReceiver(TracksMenu.this, activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        setContentView(R.layout.activity_tracks_menu);

        tvTituloTM        = findViewById(R.id.tvTituloTM);
        buttonTMGrabar    = findViewById(R.id.buttonTMGrabar);
        buttonTMMisTracks = findViewById(R.id.buttonTMMisTracks);
        buttonTMRecibidos = findViewById(R.id.buttonTMRecibidos);
        buttonTMAjustes   = findViewById(R.id.buttonTMAjustes);
        buttonAnteriorTM  = findViewById(R.id.buttonAnteriorTM);

        Typeface df = Typeface.createFromAsset(getAssets(), Valores.FUENTE);
        tvTituloTM.setTypeface(df);
        buttonTMGrabar.setTypeface(df);
        buttonTMMisTracks.setTypeface(df);
        buttonTMRecibidos.setTypeface(df);
        buttonTMAjustes.setTypeface(df);
        buttonAnteriorTM.setTypeface(df);
	}

	/**
	 * Handles the taps of the five buttons, told apart by view id.
	 */
	public void onPulsado(View v) {
        // Evita doble pulsacion
        if (SystemClock.elapsedRealtime() - tiempoPulsado <= 1000)
        	return;
        tiempoPulsado = SystemClock.elapsedRealtime();

		// An id outside the five cases opens nothing, though tiempoPulsado has already been
		// updated.
		switch (v.getId()) {
			case R.id.buttonTMGrabar: abre(Tracks.class); break;
			case R.id.buttonTMMisTracks: abre(MisTracks.class); break;
			case R.id.buttonTMRecibidos: abre(RecibidosTracks.class); break;
			case R.id.buttonTMAjustes: abre(AjustesTracks.class); break;
			case R.id.buttonAnteriorTM: abre(Principal.class); break;
		}
    }

	private void abre(Class<?> pantalla) {
		// Opening news or incident types clears their pending flag, as the cancel receivers do
		// when the notification is dismissed.
		if (pantalla == Noticias.class) Valores.clickNoticia = false;
		if (pantalla == IncidenciasTipos.class) Valores.clickIncidencia = false;
		startActivity(new Intent(TracksMenu.this, pantalla));
		// finish makes each change of screen replace this menu rather than stack on it.
		finish();
	}

	// Marca de botones si hay una nueva ruta, como IncidenciasMenu
	private void marcaBotRuta(){
	    // These values are set before abre so they are in place when Principal starts.
	    Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
    	Valores.navega = true;
        Valores.pulsadoRuta = true;
        Valores.bucle_web = true;
		abre(Principal.class);
	}

	@Override
	public void onBackPressed(){
		abre(Principal.class);
	}

	@Override
	protected void onResume() {
		// Marked running both in Valores and in the prefs file before the base onResume.
		guardaFuncionando(true);
		Valores.activity_funcionando = this;
		Valores.activity_nombre = "TracksMenu";
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Clears the record only if it still points here: a screen opened next may already have
		// set itself in its onResume, and clearing then would wipe its entry.
		if (Valores.activity_funcionando == this) {
			guardaFuncionando(false);
			Valores.activity_funcionando = null;
			Valores.activity_nombre = "";
		}
		// Unregistered whatever the check above found, since registration in onCreate is
		// unconditional.
		unregisterReceiver(activityReceiver);
		super.onDestroy();
	}

	private void guardaFuncionando(boolean funcionando) {
		Valores.funcionando = funcionando;
        SharedPreferences prefs = this.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        // commit writes before returning, so the stored flag matches Valores.funcionando once this
        // method ends.
        prefs.edit().putBoolean("app_funcionando", Valores.funcionando).commit();
	}
}
