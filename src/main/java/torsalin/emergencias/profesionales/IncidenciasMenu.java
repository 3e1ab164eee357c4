/*
 * Shows an incidents menu whose three buttons (new incident, received incidents, back to
 * Principal) go through onPulsado, which starts the target screen and finishes this one. A
 * "ToActivity" broadcast receiver reacts to route, news or incident messages by updating flags in
 * Valores and jumping to the matching screen. onResume and onDestroy keep Valores and the
 * "app_funcionando" preference in step with the activity on screen.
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

public class IncidenciasMenu extends Activity {
	
	/**
	 * buttonNIncidencia and buttonIncidenciasRecibidas are typed as TextView, so the layout views
	 * only need to be TextView or a subclass of it.
	 */
	TextView tvTituloMI, buttonNIncidencia, buttonIncidenciasRecibidas;
	Button buttonAnteriorMI;
    /**
     * elapsedRealtime of the last accepted tap in milliseconds; 0 until the first one.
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
	            if(action != null && action.equalsIgnoreCase("ToActivity")) {
	         	    Bundle bundle = intent.getExtras();
	    			// Trimmed before the prefix checks; the news and incident checks form an
	    			// if/else chain, while the route check stands alone.
	    			String msj = bundle.getString("msj");
	    			if( msj!=null )
	    			{
	    				// Nueva ruta recibida
	    		 		if(msj.trim().startsWith("Nueva ruta recibida.")){
		   				    marcaBotRuta();
	   				    }							   				    
	   				    
	    		 		// Nueva noticia recibida
	    		 		if(msj.trim().startsWith("Nueva noticia recibida.")){
		   				    marcaBotNoticia();
	   				    }
	    		 		else			                    
		   				// Nueva incidencia recibida
	    		 		if(msj.trim().startsWith("Nueva Incidencia recibida.")){
		   				    marcaBotIncidencias();
	   				    }
	    			}
	            }
			}
        };    
                
        if(activityReceiver!=null){
            IntentFilter filter = new IntentFilter("ToActivity");			
        	ContextCompat.registerReceiver(IncidenciasMenu.this, activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
    	// ---------------------------------------------------------------
        
        setContentView(R.layout.activity_incidencias_menu);
        
        tvTituloMI              = findViewById(R.id.tvTituloMI);
        buttonNIncidencia       = findViewById(R.id.buttonNIncidencia);
        buttonIncidenciasRecibidas = findViewById(R.id.buttonIncidenciasRecibidas);
        buttonAnteriorMI        = findViewById(R.id.buttonAnteriorMI);
        
        Typeface df = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        
        tvTituloMI.setTypeface(df);
        buttonNIncidencia.setTypeface(df);
        buttonIncidenciasRecibidas.setTypeface(df);
        buttonAnteriorMI.setTypeface(df);
	}
	
	/**
	 * Dispatches on the tapped view's id; an id not listed only updates the tap time.
	 */
	public void onPulsado(View v) {
        
        // Evita doble pulsacion
        if (SystemClock.elapsedRealtime() - tiempoPulsado <= 1000) 
        	return;
        
        // Reached only when more than 1000 ms passed since the last accepted tap: with the last at
        // 5000, a tap at 5400 is dropped and one at 6100 passes. Dropped taps leave this time
        // unchanged.
        tiempoPulsado = SystemClock.elapsedRealtime();
        
		switch (v.getId()) {
			
			case R.id.buttonNIncidencia:
				Intent intent1 = new Intent(IncidenciasMenu.this, NuevaIncidencia.class);
				startActivity(intent1);
				finish();
			break;
			
			case R.id.buttonIncidenciasRecibidas:
				Intent intent2 = new Intent(IncidenciasMenu.this, IncidenciasTipos.class);
				startActivity(intent2);
				finish();
			break;
				
			case R.id.buttonAnteriorMI:
				Intent intent3 = new Intent(IncidenciasMenu.this, Principal.class);
				startActivity(intent3);
				finish();
			break;
		}
    }
	
	// ==========================================================================
	// Seccion de marca de botones si hay una nueva ruta
	// ==========================================================================
	private void marcaBotRuta(){

		// Recarga
	    Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
	    
    	// Raises the new-route flags, with the delay reset above, then returns to Principal and
    	// finishes this menu.
    	Valores.navega = true;
        Valores.pulsadoRuta = true;
        Valores.bucle_web = true;
        
        Intent intent = new Intent(IncidenciasMenu.this, Principal.class);
		startActivity(intent);

		finish();
	}
	
	private void marcaBotNoticia(){
		// Clears the flag and opens Noticias directly instead of leaving the flag set for another
		// screen.
		Valores.clickNoticia = false;
   		
  		Intent intent = new Intent(IncidenciasMenu.this, Noticias.class);
		startActivity(intent);
		
   		finish();
	}
	
	private void marcaBotIncidencias(){
		// Same pattern: clear the flag and open IncidenciasTipos.
		Valores.clickIncidencia = false;
   		
  		Intent intent = new Intent(IncidenciasMenu.this, IncidenciasTipos.class);
		startActivity(intent);
		
   		finish();
	}
	   
	/**
	 * These lifecycle overrides only call through to the superclass.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
	}
	
	@Override
	protected void onStart(){
		
		super.onStart();
	}
	
	@Override
	protected void onRestart(){
		
		super.onRestart();
	}
	
	@Override
	protected void onStop(){
		
		super.onStop();
	}
	
	@Override
	public void onBackPressed(){
		
		// Back always goes to Principal instead of just finishing.
		Intent intent1 = new Intent(IncidenciasMenu.this, Principal.class);
		startActivity(intent1);
		finish();
	    return;
	}
	
	@Override
	protected void onResume() {
		// Marks the app as running, saves it as "app_funcionando", and records this instance as
		// the current activity for the check in onDestroy.
		Valores.funcionando = true;
        
		// Guarda preferencias        
        SharedPreferences prefs = this.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE); 
        SharedPreferences.Editor editor   = prefs.edit();

        // Guarda datos
        editor.putBoolean("app_funcionando", Valores.funcionando);
        
        editor.commit(); 
		
		// Activity actual
		Valores.activity_funcionando = this;
		Valores.activity_nombre = "IncidenciasMenu";
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		
		// Only the activity still recorded as current clears the running state, so a newer screen
		// that already resumed keeps it.
		if(Valores.activity_funcionando == this){
		Valores.funcionando = false;
        
		// Guarda preferencias        
        SharedPreferences prefs = this.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE); 
        SharedPreferences.Editor editor   = prefs.edit();

        // Guarda datos
        editor.putBoolean("app_funcionando", Valores.funcionando);
        
        editor.commit(); 
		
		// Activity actual
		Valores.activity_funcionando = null;
		Valores.activity_nombre = "";
		}
		
		if(activityReceiver!=null)
			unregisterReceiver(activityReceiver);
	
		super.onDestroy();
	} 
}
