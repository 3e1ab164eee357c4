/*
 * Clears the shared confirmation notification reference in Valores, then closes without showing
 * anything.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.os.Bundle;

public class ConfirmationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Valores.noti_confirmacion = null;
		
		finish();
	}
}
