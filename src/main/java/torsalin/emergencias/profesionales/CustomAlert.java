/*
 * Untitled dialog built from the dialog_espere layout that shows a waiting message. Its text and
 * cancel setting are applied in onCreate, which runs when the dialog is first created or shown, so
 * any setCancelable call made before that is overwritten.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class CustomAlert extends Dialog {

    private Activity actividad;
    private String mensaje = null;
    private Boolean cancelable;

    public CustomAlert(Activity activity) {
        super(activity);
        actividad = activity;
        mensaje = null;
    }

    public CustomAlert(Activity activity, String mensa) {
        super(activity);
        actividad = activity;
        mensaje = mensa;
    }

    public CustomAlert(Activity activity, String mensa, Boolean cance) {
        super(activity);
        actividad = activity;
        mensaje = mensa;
        cancelable = cance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_espere);
        TextView tv = (TextView) findViewById(R.id.mensaje_dialog_espere);
        // A null message keeps the layout's own text, while a blank one is replaced with
        // "Espere...".
        if (mensaje != null) {
            if(mensaje.trim().equals("")) {
                tv.setText("Espere...");
            }
            else {
                tv.setText(mensaje);
            }
        }
        // el valor indicado decide si el diálogo es cancelable
        if (cancelable != null) {
            setCancelable(cancelable);
        } else {
            // The first two constructors leave cancelable null, so their dialogs ignore back
            // presses and outside taps.
            setCancelable(false);
        }
    }
}
