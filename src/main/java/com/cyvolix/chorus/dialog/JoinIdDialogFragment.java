/*
 * Asks for a numeric Chorus ID and, if it lies from 1 to 255, passes
 * NetworkUtils.getChorusHostId's result for it to a JoinCommand, which by default calls
 * StartActivity.joinClient. onCreateDialog inflates the layout and finds the field and button, and
 * init then wires the button. Any invalid entry shows a toast and leaves the dialog open.
 */
package com.cyvolix.chorus.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvolix.chorus.R;
import com.cyvolix.chorus.StartActivity;
import com.cyvolix.chorus.utils.NetworkUtils;

public class JoinIdDialogFragment extends DialogFragment {


    private EditText editText;
    private Button button;

    /**
     * Callback that receives the host string built from the entered ID.
     */
    public interface JoinCommand {
        void join(String ip);
    }

    /**
     * Default that joins through StartActivity, so join() can be called without a null check when
     * getInstance is given null, and a dialog recreated after a rotation still joins.
     */
    private JoinCommand joinCommand = new JoinCommand() {
        @Override
        public void join(String ip) {
            ((StartActivity) getActivity()).joinClient(ip);
        }
    };


    /**
     * A null joinCommand keeps the default listener.
     */
    public static JoinIdDialogFragment getInstance(JoinCommand joinCommand) {
        JoinIdDialogFragment joinIdDialogFragment = new JoinIdDialogFragment();
        if (joinCommand != null)
            joinIdDialogFragment.joinCommand = joinCommand;
        return joinIdDialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the view becomes the AlertDialog's content through
        // setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_join_ip, null);
        editText = (EditText) view.findViewById(R.id.chorus_id);
        button = (Button) view.findViewById(R.id.join);

        // Must run after both views are found, since init dereferences editText and button.
        init();
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        // Requested before the dialog is shown, which is when a window feature can still take
        // effect.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    private void init() {

        // Brings up a numeric keyboard, but pasted text can still be non-numeric, so the click
        // handler parses defensively.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field is rejected before parsing.
                if (editText.getText() != null && editText.getText().toString() != null && !editText.getText().toString().equals("")) {
                    int inp;
                    try {
                        // Fails on non-digits or on values past int range, e.g. "99999999999", and
                        // both cases show the error.
                        inp = Integer.parseInt(editText.getText().toString());
                    } catch (NumberFormatException e) {
                        error();
                        return;
                    }
                    // Only 1 to 255 pass: 0 and 256 both show the error.
                    if (inp > 0 && inp <= 255) {
                        joinCommand.join(NetworkUtils.getChorusHostId(getActivity(), inp));
                        // Closes only after a successful join call.
                        dismiss();
                    } else
                        error();
                } else
                    error();
            }
        });
    }

    /**
     * Only shows a toast; the dialog stays open so the user can correct the ID.
     */
    private void error() {
        Toast.makeText(getActivity(), "Invalid Chorus ID", Toast.LENGTH_SHORT).show();
    }

}
