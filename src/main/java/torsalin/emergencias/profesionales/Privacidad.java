package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

/**
 * Shows the privacy policy page in a WebView, with only the back button to Ajustes, as
 * CondicionesActivity does for the terms when opened from the options.
 */
public class Privacidad extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_privacidad);
		WebView webprivacidad = (WebView) findViewById(R.id.webprivacidad);
		webprivacidad.getSettings().setBuiltInZoomControls(true);
		webprivacidad.getSettings().setTextZoom(100);
		webprivacidad.loadUrl(Valores.RUTA_POLITICA);
		Button volver = (Button) findViewById(R.id.buttonVolverP);
		volver.setTypeface(Typeface.createFromAsset(getAssets(), Valores.FUENTE));
		volver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Valores.de_opciones = false;
		startActivity(new Intent(Privacidad.this, Ajustes.class));
		finish();
	}
}
