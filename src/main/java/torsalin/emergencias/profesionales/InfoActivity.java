/*
 * Shows an information screen in the Roboto Light font. While it is open, it listens for in-app
 * "ToActivity" broadcasts whose "msj" text announces a new route, news item or incident, and
 * replaces itself with the matching screen. onResume records this activity as the running one in
 * Valores and in the settingsCond.dat preferences, and onDestroy clears that record. Both the
 * accept button and the back key leave for Ajustes after clearing Valores.de_opciones.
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

public class InfoActivity extends Activity {

    /**
     * Time of the last accepted tap, in elapsedRealtime milliseconds; 0 lets the first tap
     * through.
     */
    private long tiempoPulsado=0;
    private BroadcastReceiver activityReceiver=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action!=null && action.equalsIgnoreCase("ToActivity")) {
                Bundle bundle = intent.getExtras();
                String msj = bundle.getString("msj");
                // Prefixes are matched after trimming, so leading spaces in the message do not
                // matter, and because the three prefixes differ at most one branch fires. A
                // message matching none of them leaves the screen as it is.
                if (msj!=null && msj.trim().startsWith("Nueva ruta recibida.")) {
                    marcaBotRuta();
                }
                if (msj!=null && msj.trim().startsWith("Nueva noticia recibida.")) {
                    marcaBotNoticia();
                }
                else if (msj!=null && msj.trim().startsWith("Nueva Incidencia recibida.")) {
                    marcaBotIncidencias();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(activityReceiver != null) {
            final IntentFilter filter = new IntentFilter("ToActivity");

            // RECEIVER_NOT_EXPORTED stops other apps from delivering "ToActivity" here, on every Android
            // version.
            ContextCompat.registerReceiver(InfoActivity.this, activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        setContentView(R.layout.activity_info);
        Funciones.hayDatos(getApplicationContext());

        TextView tv0 = (TextView) findViewById(R.id.tv0);
        TextView tv1 = (TextView) findViewById(R.id.tv1);
        TextView tv2 = (TextView) findViewById(R.id.tv2);
        TextView tv3 = (TextView) findViewById(R.id.tv3);
        Button aceptar = (Button) findViewById(R.id.aceptar);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        tv0.setTypeface(font);
        tv1.setTypeface(font);
        tv2.setTypeface(font);
        tv3.setTypeface(font);
        aceptar.setTypeface(font);
    }

    public void onPulsado(View v) {
        // Drops taps that come within 800 ms of the last accepted one. A tap at 1000 ms sets the
        // mark, a second at 1500 ms is ignored, and one at 1900 ms goes through.
        if (SystemClock.elapsedRealtime() - tiempoPulsado <= 800) {return;}
        tiempoPulsado = SystemClock.elapsedRealtime();
        if (v.getId() == R.id.aceptar) {
            Valores.de_opciones = false;
            Intent i = new Intent(this, Ajustes.class);
            startActivity(i);
            this.finish();
        }
    }

    private void marcaBotRuta() {
        // Restarts the web delay from its initial value and raises the navigation and route flags
        // before Principal is started, so they are already set when it opens.
        Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
        Valores.navega = true;
        Valores.pulsadoRuta = true;
        Valores.bucle_web = true;

        Intent i = new Intent(this, Principal.class);
        startActivity(i);
        finish();


    }

    private void marcaBotNoticia() {
        Valores.clickNoticia = false;
        Intent i = new Intent(this, Noticias.class);
        startActivity(i);
        finish();
    }

    private void marcaBotIncidencias() {
        Valores.clickIncidencia = false;
        Intent i = new Intent(this, IncidenciasTipos.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onResume() {
        Valores.funcionando = true;
        // commit writes synchronously, so the stored app_funcionando flag is updated before
        // onResume returns.
        SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();
        // Registers this instance as the current activity under the name "dh".
        Valores.activity_funcionando = this;
        Valores.activity_nombre = "dh";
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back does not just close this screen: it opens Ajustes and finishes, the same as the
        // accept button.
        Valores.de_opciones = false;
        Intent i = new Intent(this, Ajustes.class);
        startActivity(i);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Undoes onResume while this is still the current activity: the flag is cleared and the
        // static Valores reference is dropped so it does not outlive this activity. The receiver
        // registered in onCreate is removed here.
        if (Valores.activity_funcionando == this) {
        Valores.funcionando = false;
        SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();

        Valores.activity_funcionando = null;
        Valores.activity_nombre = "";
        }

        if(activityReceiver != null) {
            unregisterReceiver(activityReceiver);
        }
        super.onDestroy();
    }

}
