/*
 * Shows a spinner dialog with a message that the user cannot cancel. getInstance stores the
 * message in the fragment's arguments and onCreateDialog reads it from there.
 */
package com.cyvolix.chorus.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Window;

public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment getInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        // Kept in the arguments, which a fragment recreated after a rotation gets back.
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Requested before the dialog is shown, which is when a window feature can still take
        // effect.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Cancelability is turned off on the fragment as well as on the dialog, so neither the
        // back key nor a touch outside closes it; only code can dismiss it.
        setCancelable(false);
        // Relies on the arguments set by getInstance.
        dialog.setMessage(getArguments().getString("message"));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }
}
