/*
 * Asks for a playlist name and passes it, trimmed and lower-cased, to an OnDismissListener, which
 * by default saves a playlist through M3UUtil and toasts whether that worked. It reuses the
 * join-ID layout, changing its title, hint and button text. An input filter drops any insertion
 * containing characters from a fixed set, and a blank name shows an error and keeps the dialog
 * open.
 */
package com.cyvolix.chorus.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolix.chorus.R;
import com.cyvolix.chorus.utils.M3UUtil;

public class PlaylistNameDialogFragment extends DialogFragment {

    private EditText editText;
    private Button button;


    /**
     * Default that saves the playlist, kept when getInstance is given null and by a dialog
     * recreated after a rotation.
     */
    private OnDismissListener dismissListener = new OnDismissListener() {
        @Override
        public void onDismiss(String value) {
            // savePlaylist's boolean result picks the saved or not-saved message.
            Toast.makeText(getActivity(), M3UUtil.getInstance().savePlaylist(value) ? R.string.playlist_saved : R.string.playlist_not_saved, Toast.LENGTH_SHORT).show();
        }
    };


    public static PlaylistNameDialogFragment getInstance(OnDismissListener dismissListener) {
        PlaylistNameDialogFragment fragment = new PlaylistNameDialogFragment();
        if (dismissListener != null)
            fragment.dismissListener = dismissListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        // Same layout as the join-ID dialog; the field and button IDs are reused as the name field
        // and save button.
        View view = inflater.inflate(R.layout.dialog_join_ip, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.playlist);
        editText = (EditText) view.findViewById(R.id.chorus_id);
        button = (Button) view.findViewById(R.id.join);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editText.setHint(getString(R.string.enter_playlist_name));
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // Checks only the newly inserted characters, source from start to end.
                for (int i = start; i < end; i++) {
                    if ("?:\"*|/\\<>".indexOf(source.charAt(i)) != -1)
                        return "";
                }
                // Null accepts the insertion unchanged.
                return null;
            }
        }});

        editText.setSingleLine(true);
        button.setText(getString(R.string.save));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only names are rejected because the text is trimmed before the empty
                // check.
                if (editText.getText() != null && editText.getText().toString() != null && !editText.getText().toString().trim().equals("")) {
                    // E.g. " Road Trip " is passed on as "road trip".
                    dismissListener.onDismiss(editText.getText().toString().trim().toLowerCase());
                    dismiss();
                } else
                    error();
            }
        });
    }

    private void error() {
        Toast.makeText(getActivity(), R.string.invalid_playlist_name, Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives the cleaned-up name when the save button is pressed with valid input.
     */
    public interface OnDismissListener {
        void onDismiss(String fileName);
    }

}
