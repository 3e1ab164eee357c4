/*
 * A settings screen that lets the user pick three location-tracking options (a time interval, a
 * distance interval and a minimum accuracy) from fixed radio choices, persists them in the
 * "settingsCond.dat" preferences file and mirrors them into static fields of Valores. onCreate
 * reads the stored values, falling back to defaults, checks the matching radio buttons and only
 * then attaches listeners that raise the shared Valores.modificado_locT flag on any change.
 * Leaving through back or the previous button asks for confirmation while that flag is set, and
 * saving through onPulsado writes every checked choice and returns to TracksMenu. A broadcast
 * receiver, registered for the screen's lifetime, can jump to other screens when a "ToActivity"
 * message arrives, and onResume and onDestroy keep Valores' record of the running activity.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import androidx.core.content.ContextCompat;
import android.app.ActivityManager;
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

public class AjustesTracks extends Activity {

    TextView tv1, tv2, tv3, tv4, tv5;
    /**
     * Each group maps to one preference key: rdgIntTiempo to "AT_IntTiempo", stored as a long of
     * milliseconds, and rdgIntDistancia and rdgPMinima to "AT_IntDistancia" and "AT_PrecMinima",
     * both stored as floats in the metres shown by the button comments.
     */
    RadioGroup rdgIntTiempo, rdgIntDistancia, rdgPMinima;
    RadioButton rdbITMinimo, rdbIT2s, rdbIT5s, rdbIT10s, rdbIT20s, rdbIT30s, rdbIT1m; // Intervalo de Tiempo
    RadioButton rdbID1, rdbID5, rdbID10, rdbID20, rdbID50, rdbID100; // Intervalo de Distancia
    RadioButton rdbPM10, rdbPM20, rdbPM30, rdbPM50, rdbPM75, rdbPM100; // Precisión Mínima
    Button buttonATAnterior, buttonATGuardar;
    /**
     * Time of the last accepted press, in elapsedRealtime milliseconds; onPulsado ignores presses
     * that come within 800 ms of it. Starting at 0 lets the first press through.
     */
    private long tiempoPulsado = 0;

    /* ************************************************************************* */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since requesting a window feature after content is set
        // throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // activityReceiver is built by a field initializer, so it already exists when onCreate
        // runs and this test always passes; the matching unregisterReceiver is in onDestroy.
        if (activityReceiver!=null) {
            IntentFilter intentFil =new IntentFilter("ToActivity");
            // With RECEIVER_NOT_EXPORTED only broadcasts from this app are delivered, on every Android
            // version.
            ContextCompat.registerReceiver(AjustesTracks.this, activityReceiver, intentFil, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // The layout has to be set before the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.activity_ajustes_tracks);

        tv1 = (TextView)findViewById(R.id.tv1);
        tv2 = (TextView)findViewById(R.id.tv2);
        tv3 = (TextView)findViewById(R.id.tv3);
        tv4 = (TextView)findViewById(R.id.tv4);
        tv5 = (TextView)findViewById(R.id.tv5);

        rdgIntTiempo = (RadioGroup)findViewById(R.id.rdgIntTiempo);
        rdbITMinimo = (RadioButton)findViewById(R.id.rdbITMinimo); // 1s
        rdbIT2s = (RadioButton)findViewById(R.id.rdbIT2s); // 2s
        rdbIT5s = (RadioButton)findViewById(R.id.rdbIT5s); // 5s
        rdbIT10s = (RadioButton)findViewById(R.id.rdbIT10s); // 10s
        rdbIT20s = (RadioButton)findViewById(R.id.rdbIT20s); // 20s
        rdbIT30s = (RadioButton)findViewById(R.id.rdbIT30s); // 30s
        rdbIT1m = (RadioButton)findViewById(R.id.rdbIT1m); // 1m

        rdgIntDistancia = (RadioGroup)findViewById(R.id.rdgIntDistancia);
        rdbID1 = (RadioButton)findViewById(R.id.rdbID1); // 1m
        rdbID5 = (RadioButton)findViewById(R.id.rdbID5); // 5m
        rdbID10 = (RadioButton)findViewById(R.id.rdbID10); // 10m
        rdbID20 = (RadioButton)findViewById(R.id.rdbID20); // 20m
        rdbID50 = (RadioButton)findViewById(R.id.rdbID50); // 50m
        rdbID100 = (RadioButton)findViewById(R.id.rdbID100); // 100m

        rdgPMinima = (RadioGroup)findViewById(R.id.rdgPMinima);
        rdbPM10 = (RadioButton)findViewById(R.id.rdbPM10); //  10m
        rdbPM20 = (RadioButton)findViewById(R.id.rdbPM20); //  20m
        rdbPM30 = (RadioButton)findViewById(R.id.rdbPM30); //  30m
        rdbPM50 = (RadioButton)findViewById(R.id.rdbPM50); //  50m
        rdbPM75 = (RadioButton)findViewById(R.id.rdbPM75); //  75m
        rdbPM100 = (RadioButton)findViewById(R.id.rdbPM100); // 100m

        buttonATAnterior = (Button)findViewById(R.id.buttonATAnterior);
        buttonATGuardar = (Button)findViewById(R.id.buttonATGuardar);

        // The font is loaded once from the app assets and applied to every label, radio button and
        // button found above.
        Typeface RobotoLi = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        tv1.setTypeface(RobotoLi);
        tv2.setTypeface(RobotoLi);
        tv3.setTypeface(RobotoLi);
        tv4.setTypeface(RobotoLi);
        tv5.setTypeface(RobotoLi);
        rdbITMinimo.setTypeface(RobotoLi);
        rdbIT2s.setTypeface(RobotoLi);
        rdbIT5s.setTypeface(RobotoLi);
        rdbIT10s.setTypeface(RobotoLi);
        rdbIT20s.setTypeface(RobotoLi);
        rdbIT30s.setTypeface(RobotoLi);
        rdbIT1m.setTypeface(RobotoLi);
        rdbID1.setTypeface(RobotoLi); //  1m
        rdbID5.setTypeface(RobotoLi); //  5m
        rdbID10.setTypeface(RobotoLi); //  10m
        rdbID20.setTypeface(RobotoLi); //  20m
        rdbID50.setTypeface(RobotoLi); //  50m
        rdbID100.setTypeface(RobotoLi); // 100m
        rdbPM10.setTypeface(RobotoLi); //  10m
        rdbPM20.setTypeface(RobotoLi); //  20m
        rdbPM30.setTypeface(RobotoLi); //  30m
        rdbPM50.setTypeface(RobotoLi); //  50m
        rdbPM75.setTypeface(RobotoLi); //  75m
        rdbPM100.setTypeface(RobotoLi); // 100m
        buttonATAnterior.setTypeface(RobotoLi);
        buttonATGuardar.setTypeface(RobotoLi);


        // --------- Cargar Valores de Intervalo ---------

        SharedPreferences prefs = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        int aux_iTi = 0;
        // The interval is read as a long and narrowed to int for the switch; 2000L is used when
        // the key is absent. If the key holds another type, getLong throws ClassCastException, and
        // the catch replaces the entry with 2000L so later reads succeed.
        try {
            aux_iTi = (int)prefs.getLong("AT_IntTiempo", 2000L);
        } catch (java.lang.ClassCastException ex) {
            // The remove and the put are two separate synchronous commits, and the remove is
            // applied first.
            prefs.edit().remove("AT_IntTiempo").commit();
            prefs.edit().putLong("AT_IntTiempo", 2000L).commit();
            aux_iTi = 2000;
        }

        // Maps milliseconds to a button; for example, a stored 5000 checks rdbIT5s. Any value
        // outside the seven listed ones, such as 3000, falls to the default and shows the 2 s
        // button without changing the stored value.
        switch (aux_iTi) {
            case 1000:
                rdgIntTiempo.clearCheck();
                rdgIntTiempo.check(R.id.rdbITMinimo);
            break;
            case 2000:
                rdgIntTiempo.clearCheck();
                rdgIntTiempo.check(R.id.rdbIT2s);
            break;
            case 5000:
                rdgIntTiempo.clearCheck();
                rdgIntTiempo.check(R.id.rdbIT5s);
            break;
            case 10000:
                rdgIntTiempo.clearCheck();
                rdgIntTiempo.check(R.id.rdbIT10s);
            break;
            case 20000:
                rdgIntTiempo.clearCheck();
                rdgIntTiempo.check(R.id.rdbIT20s);
            break;
            case 30000:
                rdgIntTiempo.clearCheck();
                rdgIntTiempo.check(R.id.rdbIT30s);
            break;
            case 60000:
                rdgIntTiempo.clearCheck();
                rdgIntTiempo.check(R.id.rdbIT1m);
            break;
            default:
                rdgIntTiempo.clearCheck();
                rdgIntTiempo.check(R.id.rdbIT2s);
        }

        int aux_iDis = 0;
        // Distance is stored as a float and truncated to int, so 5.0f becomes 5, while a
        // fractional 7.5f becomes 7 and reaches the default branch. A wrong-type entry is replaced
        // with 10f, as with the time key.
        try {
            aux_iDis = (int)prefs.getFloat("AT_IntDistancia", 10f);
        } catch(java.lang.ClassCastException ex) {
            prefs.edit().remove("AT_IntDistancia").commit();
            prefs.edit().putFloat("AT_IntDistancia", 10f).commit();
            aux_iDis = 10;
        }

        // There is no case 10: the default key value 10 and any unlisted value both reach the
        // default branch, which checks rdbID10.
        switch (aux_iDis) {
            case 1:
                rdgIntDistancia.clearCheck();
                rdgIntDistancia.check(R.id.rdbID1);
            break;
            case 5:
                rdgIntDistancia.clearCheck();
                rdgIntDistancia.check(R.id.rdbID5);
            break;
            case 20:
                rdgIntDistancia.clearCheck();
                rdgIntDistancia.check(R.id.rdbID20);
            break;
            case 50:
                rdgIntDistancia.clearCheck();
                rdgIntDistancia.check(R.id.rdbID50);
            break;
            case 100:
                rdgIntDistancia.clearCheck();
                rdgIntDistancia.check(R.id.rdbID100);
            break;
            default:
                rdgIntDistancia.clearCheck();
                rdgIntDistancia.check(R.id.rdbID10);
        }


        int aux_iPre = 0;
        // Precision follows the same read-or-repair pattern with default 10f, and the cast
        // truncates toward zero.
        try {
            aux_iPre = (int)prefs.getFloat("AT_PrecMinima", 10f);
        } catch (java.lang.ClassCastException ex) {
            prefs.edit().remove("AT_PrecMinima").commit();
            prefs.edit().putFloat("AT_PrecMinima", 10f).commit();
            aux_iPre = 10;
        }

        // As with distance, 10 has no case of its own; the default branch checks rdbPM10 for it
        // and for any unlisted value.
        switch (aux_iPre) {
            case 20:
                rdgPMinima.clearCheck();
                rdgPMinima.check(R.id.rdbPM20);
            break;
            case 30:
                rdgPMinima.clearCheck();
                rdgPMinima.check(R.id.rdbPM30);
            break;
            case 50:
                rdgPMinima.clearCheck();
                rdgPMinima.check(R.id.rdbPM50);
            break;
            case 75:
                rdgPMinima.clearCheck();
                rdgPMinima.check(R.id.rdbPM75);
            break;
            case 100:
                rdgPMinima.clearCheck();
                rdgPMinima.check(R.id.rdbPM100);
            break;
            default:
                rdgPMinima.clearCheck();
                rdgPMinima.check(R.id.rdbPM10);
        }


        // Se ha modificado alguna opcion
        rdgIntTiempo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Valores.modificado_locT = true;
            }
        });
        rdgIntDistancia.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Valores.modificado_locT = true;
            }
        });
        rdgPMinima.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Valores.modificado_locT = true;
            }
        });
        // modificado_locT is static and may still be true from an earlier visit, so it is reset
        // here to mark the freshly loaded screen as unchanged.
        Valores.modificado_locT = false;
    }


    /* ************************************** Gestion Internas ************************************** */

    public void showAlert(String retorno, final boolean sal){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(AjustesTracks.this);
                myAlertDialog.setTitle("ATENCIÓN");
                myAlertDialog.setMessage(retorno).setCancelable(false)
                        .setPositiveButton("Si",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // With sal true, "Si" opens TracksMenu and finishes this
                                        // screen without writing anything, so the unsaved radio
                                        // choices are dropped.
                                        if (sal) {
                                            Intent menuActivit = new Intent(AjustesTracks.this, TracksMenu.class);
                                            startActivity(menuActivit);
                                            finish();
                                        }
                                    }
                                })
                        .setNegativeButton("No", null);
                AlertDialog alert = myAlertDialog.create();
                alert.show();
            }
        });
    }

    public void onPulsado(View v) {
        // A press counts only if more than 800 ms of elapsedRealtime have passed since the last
        // accepted one; with presses at 10000 and 10500 ms, only the first is handled. The
        // timestamp is updated before any branch runs.
        if (SystemClock.elapsedRealtime() - tiempoPulsado > 800L) {
            tiempoPulsado = SystemClock.elapsedRealtime();
            SharedPreferences prefs = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            switch (v.getId()) {
                case R.id.buttonATAnterior:
                    // With pending changes the user is asked first; otherwise TracksMenu opens
                    // directly and this activity finishes, the same path onBackPressed takes.
                    if (Valores.modificado_locT) {
                        showAlert("Perderá las opciones modificadas y no guardadas.\n¿Desea salir?",true);
                    } else {
                        Intent menuActivit = new Intent(AjustesTracks.this, TracksMenu.class);
                        startActivity(menuActivit);
                        finish();
                    }
                break;
                case R.id.buttonATGuardar: {
                    int rdbIT = 0;
                    int rdbID = 0;
                    int rdbPM = 0;

                    // getCheckedRadioButtonId returns -1 when nothing in a group is checked. None
                    // of the branches below match then, and that key is left untouched.
                    rdbIT = rdgIntTiempo.getCheckedRadioButtonId();
                    rdbID = rdgIntDistancia.getCheckedRadioButtonId();
                    rdbPM = rdgPMinima.getCheckedRadioButtonId();
                    // The ActivityManager is passed to Funciones.servicioGpsFuncionandoC before
                    // any value is written; its return value is not used here.
                    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    Funciones.servicioGpsFuncionandoC(manager);
                    // Intervalo de Tiempo
                    if (rdbIT == R.id.rdbITMinimo) { // 1s
                        // Each time branch compares the stored value with the chosen one and
                        // raises modificado_locT only when they differ. It then writes the choice
                        // with a synchronous commit and copies it into Valores.tiempo_gpsC. For
                        // example, choosing rdbIT10s over a stored 2000 raises the flag, stores
                        // 10000 and sets tiempo_gpsC to 10000.
                        if (prefs.getLong("AT_IntTiempo", 2000L)!=1000L)
                            Valores.modificado_locT = true;
                        editor.putLong("AT_IntTiempo", 1000L);editor.commit(); Valores.tiempo_gpsC = 1000L;
                    } else if (rdbIT == R.id.rdbIT2s) {
                        if (prefs.getLong("AT_IntTiempo", 2000L)!=2000)
                            Valores.modificado_locT = true;
                        editor.putLong("AT_IntTiempo" , 2000); editor.commit(); Valores.tiempo_gpsC = 2000;
                    } else if (rdbIT == R.id.rdbIT5s) {
                        if (prefs.getLong("AT_IntTiempo", 2000L)!=5000)
                            Valores.modificado_locT = true;
                        editor.putLong("AT_IntTiempo" , 5000); editor.commit(); Valores.tiempo_gpsC = 5000;
                    } else if (rdbIT == R.id.rdbIT10s) {
                        if (prefs.getLong("AT_IntTiempo", 2000L)!=10000)
                            Valores.modificado_locT = true;
                        editor.putLong("AT_IntTiempo" , 10000); editor.commit(); Valores.tiempo_gpsC = 10000;
                    } else if (rdbIT == R.id.rdbIT20s) {
                        if (prefs.getLong("AT_IntTiempo", 2000L)!=20000)
                            Valores.modificado_locT = true;
                        editor.putLong("AT_IntTiempo" , 20000); editor.commit(); Valores.tiempo_gpsC = 20000;
                    } else if (rdbIT == R.id.rdbIT30s) {
                        if (prefs.getLong("AT_IntTiempo", 2000L)!=30000)
                            Valores.modificado_locT = true;
                        editor.putLong("AT_IntTiempo" , 30000); editor.commit(); Valores.tiempo_gpsC = 30000;
                    } else if (rdbIT == R.id.rdbIT1m) {
                        if (prefs.getLong("AT_IntTiempo", 2000L)!=60000)
                            Valores.modificado_locT = true;
                        editor.putLong("AT_IntTiempo" , 60000); editor.commit(); Valores.tiempo_gpsC = 60000;
                    }

                    // Intervalo de Distancia
                    if (rdbID == R.id.rdbID1) {
                        // The distance branches work the same way but compare floats, and each
                        // sets both Valores.distancia_locC and Valores.distancia_gpsC to the
                        // chosen metres; rdbID50, for instance, stores 50f in the preference and
                        // in both fields.
                        if (prefs.getFloat("AT_IntDistancia",10f)!=1f)
                            Valores.modificado_locT = true;
                        editor.putFloat("AT_IntDistancia", 1f); editor.commit(); Valores.distancia_locC = 1;
                        Valores.distancia_gpsC = 1;
                    } else if (rdbID == R.id.rdbID5) {
                        if (prefs.getFloat("AT_IntDistancia",10f)!=5f)
                            Valores.modificado_locT = true;
                        editor.putFloat("AT_IntDistancia", 5f); editor.commit(); Valores.distancia_locC = 5;
                        Valores.distancia_gpsC = 5;
                    } else if (rdbID == R.id.rdbID10) {
                        if (prefs.getFloat("AT_IntDistancia",10f)!=10f)
                            Valores.modificado_locT = true;
                        editor.putFloat("AT_IntDistancia", 10f); editor.commit(); Valores.distancia_locC = 10;
                        Valores.distancia_gpsC = 10f;
                    } else if (rdbID == R.id.rdbID20) {
                        if (prefs.getFloat("AT_IntDistancia",10f)!=20f)
                            Valores.modificado_locT = true;
                        editor.putFloat("AT_IntDistancia", 20f); editor.commit(); Valores.distancia_locC = 20f;
                        Valores.distancia_gpsC = 20f;
                    } else if (rdbID == R.id.rdbID50) {
                        if (prefs.getFloat("AT_IntDistancia",10f)!=50f)
                            Valores.modificado_locT = true;
                        editor.putFloat("AT_IntDistancia", 50f); editor.commit(); Valores.distancia_locC = 50f;
                        Valores.distancia_gpsC = 50f;
                    } else if (rdbID == R.id.rdbID100) {
                        if (prefs.getFloat("AT_IntDistancia",10f)!=100f)
                            Valores.modificado_locT = true;
                        editor.putFloat("AT_IntDistancia", 100f); editor.commit(); Valores.distancia_locC = 100f;
                        Valores.distancia_gpsC = 100f;
                    }

                    // Precision Mínima
                    if (rdbPM == R.id.rdbPM10) {
                        // The precision branches store the chosen value in "AT_PrecMinima" and in
                        // Valores.min_precisionC, raising the flag when it differs from the stored
                        // one.
                        if (prefs.getFloat("AT_PrecMinima",10f)!=10f)
                            Valores.modificado_locT = true;
                        editor.putFloat("AT_PrecMinima", 10f); editor.commit(); Valores.min_precisionC = 10f;
                    } else if (rdbPM == R.id.rdbPM20) {
                        if (prefs.getFloat("AT_PrecMinima",10f)!=20f)
                            Valores.modificado_locT = true;
                        editor.putFloat("AT_PrecMinima", 20f); editor.commit(); Valores.min_precisionC = 20f;
                    } else if (rdbPM == R.id.rdbPM30) {
                        if (prefs.getFloat("AT_PrecMinima",10f)!=30f)
                            Valores.modificado_locT = true;
                        editor.putFloat("AT_PrecMinima", 30f); editor.commit(); Valores.min_precisionC = 30f;
                    } else if (rdbPM == R.id.rdbPM50) {
                        if (prefs.getFloat("AT_PrecMinima",10f)!=50f)
                            Valores.modificado_locT = true;
                        editor.putFloat("AT_PrecMinima", 50f); editor.commit(); Valores.min_precisionC = 50f;
                    } else if (rdbPM == R.id.rdbPM75) {
                        if (prefs.getFloat("AT_PrecMinima",10f)!=75f)
                            Valores.modificado_locT = true;
                        editor.putFloat("AT_PrecMinima", 75f); editor.commit(); Valores.min_precisionC = 75f;
                    } else if (rdbPM == R.id.rdbPM100) {
                        if (prefs.getFloat("AT_PrecMinima",10f)!=100f)
                            Valores.modificado_locT = true;
                        editor.putFloat("AT_PrecMinima", 100f); editor.commit(); Valores.min_precisionC = 100f;
                    }

                    // Once the three groups are written, the screen always returns to TracksMenu,
                    // with no confirmation on save.
                    Intent menuActivit = new Intent(AjustesTracks.this, TracksMenu.class);
                    startActivity(menuActivit);
                    finish();
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Back follows the same route as the previous-screen button: it asks for confirmation when
     * changes are pending and otherwise returns to TracksMenu.
     */
    @Override
    public void onBackPressed() {
        if (Valores.modificado_locT) {
            showAlert("Perderá las opciones modificadas y no guardadas.\n¿Desea salir?",true);
        } else {
            Intent menuActivit = new Intent(AjustesTracks.this, TracksMenu.class);
            startActivity(menuActivit);
            finish();
        }
    }

    /**
     * Only the broadcast receiver calls this. It copies retraso_ini_b_web into retraso_act_b_web
     * and raises navega, pulsadoRuta and bucle_web before starting Principal, so those static
     * values are set when Principal starts. This screen is finished without the unsaved-changes
     * prompt.
     */
    private void marcaBotRuta() {
        Valores.retraso_act_b_web=Valores.retraso_ini_b_web;
        Valores.navega=true;
        Valores.pulsadoRuta=true;
        Valores.bucle_web=true;
        Intent inicio = new Intent(AjustesTracks.this, Principal.class);
        startActivity(inicio);
        finish();
    }

    private void marcaBotNoticia() {
        // Called from the receiver: it clears Valores.clickNoticia, then opens Noticias and
        // finishes this screen.
        Valores.clickNoticia = false;
        Intent listaNoticias = new Intent(AjustesTracks.this, Noticias.class); // Listado de noticias
        startActivity(listaNoticias);
        finish();
    }

    private void marcaBotIncidencias(){
        // Same pattern for incidences: it clears Valores.clickIncidencia, opens IncidenciasTipos
        // and finishes this screen.
        Valores.clickIncidencia = false;
        Intent listaIncidencias = new Intent(AjustesTracks.this, IncidenciasTipos.class); // Listado tipo incidencia
        startActivity(listaIncidencias);
        finish();
    }

    /* ******************************** Gestion Vida Activity ******************************** */

    @Override
    protected void onResume() {
        // Sets Valores.funcionando and persists it under "app_funcionando", then registers this
        // instance as the current activity so that onDestroy can tell whether it still owns that
        // record.
        Valores.funcionando = true;
        SharedPreferences prefs = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();
        Valores.activity_funcionando = AjustesTracks.this;
        Valores.activity_nombre = "AjustesTracks";
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // When this screen finishes into another one, the next activity's onResume normally runs
        // before this onDestroy and has already registered itself in Valores.activity_funcionando.
        // The identity check clears the record only while this instance is still the registered
        // one, so that newer entry is not wiped.
        if (Valores.activity_funcionando == AjustesTracks.this) {
            Valores.funcionando = false;
            SharedPreferences prefs = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("app_funcionando", Valores.funcionando);
            editor.commit();
            Valores.activity_funcionando = null;
            Valores.activity_nombre = "";
        }

        // Pairs with the registration in onCreate; the test always passes for the same reason.
        if (activityReceiver!=null) {
            unregisterReceiver(activityReceiver);
        }
        super.onDestroy();
    }

    /* ********************************* Recibir de Servicio ********************************* */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        // Runs on the main thread for "ToActivity" broadcasts. The action is checked again
        // ignoring case, then the "msj" extra is matched by trimmed prefix. One prefix leads to
        // marcaBotRuta, and two others, tested as an if/else-if pair, lead to marcaBotNoticia or
        // marcaBotIncidencias. A null or unmatched message leaves the screen as it is.
        @Override
        public void onReceive(Context body_context, Intent data) {
            // Recibimos un aviso de algún proceso lanzado
            String action = data.getAction();
            if (action != null && action.equalsIgnoreCase("ToActivity")) {
                Bundle extras = data.getExtras();
                String mensaje = extras.getString("msj");

                // Ha buscado nuevas rutas
                if (mensaje != null && mensaje.trim().startsWith("Nueva ruta recibida.")) {
                    marcaBotRuta();
                }

                // Ha buscado nuevas noticias
                if (mensaje!=null && mensaje.trim().startsWith("Nueva noticia recibida."))
                    marcaBotNoticia();
                    // Ha buscado nuevas incidencias
                else if (mensaje!=null && mensaje.trim().startsWith("Nueva Incidencia recibida."))
                    marcaBotIncidencias();
            }
        }
    };
}
