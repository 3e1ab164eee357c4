/*
 * On any broadcast it receives, reads the es_oficial preference; when the value is 1, it starts
 * LocationTrackingService and opens Presentacion in a new task.
 */
package torsalin.emergencias.profesionales;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartupReceiver extends BroadcastReceiver {

	// ---ctes. ---
	private static final int MODE_PRIVATE = 0;

	public StartupReceiver() {}

	@Override
	public void onReceive(Context context, Intent intent) {
	  SharedPreferences perferencias = context.getSharedPreferences("settingsCond.dat", MODE_PRIVATE);

	  Valores.es_oficial = 0;  // debe ser la preferencia de 0 o 1
	  // getInt throws ClassCastException when the key holds a boolean; true is converted to 1, and
	  // the key is rewritten as an int so later reads succeed.
	  try
		 {Valores.es_oficial   = perferencias.getInt("es_oficial",0); 
		 } catch(ClassCastException e) 
		    {if (perferencias.getBoolean("es_oficial", false)) Valores.es_oficial = 1;
			 perferencias.edit().remove("es_oficial").commit();
			 perferencias.edit().putInt("es_oficial",Valores.es_oficial).commit();	
		} 	  
	  if (Valores.es_oficial == 1)
		 { context.startService(new Intent(context, LocationTrackingService.class));
	       // activo la app
           Intent deviceBootIntent = new Intent(context, Presentacion.class);
           // A receiver has no activity task, so FLAG_ACTIVITY_NEW_TASK is required to start an
           // activity from here.
           deviceBootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
           context.startActivity(deviceBootIntent);
		 }
    }
}
