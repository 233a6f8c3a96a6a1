/*
 * Lets a client edit the shared static MediaPlayer.syncValue. The field starts at the current
 * value, the plus and minus buttons step it by 10, and the adjust button stores the typed number,
 * calls syncOptionsComplete and closes. While MediaPlayer reports isHosted, each button does
 * nothing.
 */
package com.cyvolix.chorus.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.cyvolix.chorus.R;
import com.cyvolix.chorus.utils.MediaPlayer;

public class SyncOptionsDialogFragment extends DialogFragment {

    private Button adjust_sync_positive,adjust_sync_negative, adjust_sync;
    private EditText edit_sync;

    public static SyncOptionsDialogFragment getInstance() {
        return new SyncOptionsDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sync_options, null);
        adjust_sync_positive = (Button) view.findViewById(R.id.adjust_sync_positive);
        adjust_sync_negative = (Button) view.findViewById(R.id.adjust_sync_negative);
        adjust_sync = (Button) view.findViewById(R.id.adjust_sync);
        edit_sync = (EditText) view.findViewById(R.id.edit_sync_options);

        init();
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return alertDialog;
    }

    public void init() {

        // Shows the current value so that Adjust applies it unchanged if the user edits nothing.
        edit_sync.setText(String.valueOf(MediaPlayer.syncValue));
        edit_sync.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Once the field has any text, each inserted character must be a digit, so a '-'
                // cannot be added later or in front of digits.
                if (dest.length() > 0) {

                    for (int i = 0; i < source.length(); i++) {
                        if (!Character.isDigit(source.charAt(i)))
                            return "";
                    }
                } else {
                    // Into an empty field a single typed character may be a digit or '-', e.g.
                    // typing "-" then "25" gives -25.
                    if (source.length() == 1 && source.charAt(0) != '-' && !Character.isDigit(source.charAt(0)))
                        return "";
                }

                // Null keeps the insertion as typed.
                return null;
            }
        }});

        adjust_sync_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MediaPlayer.getMediaPlayer().isHosted()) {
                    // Changes syncValue at once, e.g. 40 becomes 50, and shows the new value so a
                    // later Adjust keeps it.
                    MediaPlayer.syncValue += 10L;
                    edit_sync.setText(String.valueOf(MediaPlayer.syncValue));
                }
            }
        });

        adjust_sync_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MediaPlayer.getMediaPlayer().isHosted()) {
                    // Lowers the value by 10, e.g. 40 becomes 30, and may go below zero.
                    MediaPlayer.syncValue -= 10L;
                    edit_sync.setText(String.valueOf(MediaPlayer.syncValue));

                }
            }
        });

        adjust_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MediaPlayer.getMediaPlayer().isHosted()) {
                    // Applies the field's value, else the current syncValue, and closes the
                    // dialog; on the host the dialog stays open.
                    try {
                        // A lone "-", an empty field or a number beyond long's range throws and is
                        // ignored.
                        MediaPlayer.syncValue = Long.parseLong(edit_sync.getText().toString());
                    } catch (NumberFormatException ignored) {
                    }
                    // Called only after syncValue holds the final value.
                    MediaPlayer.getMediaPlayer().syncOptionsComplete();
                    dismiss();
                }
            }
        });
    }

}
