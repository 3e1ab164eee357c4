/*
 * Shows a wait dialog whose text comes from an inflated layout. newInstance stores the message and
 * the cancelable flag as arguments, and onCreateDialog reads them back when it builds the
 * AlertDialog.
 */
package torsalin.emergencias.profesionales;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class DialogEspere extends DialogFragment {

    /**
     * The fragment keeps its arguments Bundle across recreation, so after rotation onCreateDialog
     * still finds both values.
     */
    public static DialogEspere newInstance(String mensaje, boolean cancelable) {
        DialogEspere frag = new DialogEspere();
        Bundle args = new Bundle();
        args.putString("mensaje", mensaje);
        args.putBoolean("cancelable", cancelable);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mensaje = getArguments().getString("mensaje");
        boolean  cancelable = getArguments().getBoolean ("cancelable");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_espere, null);
        TextView msg = (TextView) view.findViewById(R.id.mensaje_dialog_espere);
        msg.setText(mensaje);

        builder.setView(view);
        // Set on the fragment rather than the builder, this flag decides whether back or an
        // outside touch closes the dialog.
        setCancelable(cancelable);

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
