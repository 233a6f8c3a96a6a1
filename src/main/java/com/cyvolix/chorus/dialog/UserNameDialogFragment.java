/*
 * Asks for a user name, stores it with Utils.setUserName and derives the hotspot name from it,
 * e.g. "abc" gives "abc's Chorus Network". It then notifies an optional listener and closes. The
 * dialog cannot be cancelled, so a non-empty name must be entered to close it.
 */
package com.cyvolix.chorus.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolix.chorus.R;
import com.cyvolix.chorus.utils.Utils;

public class UserNameDialogFragment extends DialogFragment {

    private EditText editText;
    private Button button;
    /**
     * No default listener is set; the save button calls whatever getInstance stored. A dialog
     * recreated after a rotation has none.
     */
    private DialogInterface.OnDismissListener dismissListener;


    public static UserNameDialogFragment getInstance(DialogInterface.OnDismissListener dismissListener) {
        UserNameDialogFragment fragment = new UserNameDialogFragment();
        fragment.dismissListener = dismissListener;
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Title removal is requested before the content view is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // Both the dialog and the fragment are made non-cancelable so the back key and outside
        // touches cannot skip the name.
        getDialog().setCancelable(false);
        setCancelable(false);

        // Same layout as the join-ID dialog; the field and button IDs are reused as the name field
        // and save button.
        View view = inflater.inflate(R.layout.dialog_join_ip, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.username);
        editText = (EditText) view.findViewById(R.id.chorus_id);
        button = (Button) view.findViewById(R.id.join);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editText.setHint(getString(R.string.enter_user_name));
        button.setText(getString(R.string.save));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is rejected; spaces are accepted and stored untrimmed.
                if (editText.getText() != null && editText.getText().toString() != null && !editText.getText().toString().equals("")) {
                    Utils.setUserName(getActivity(), editText.getText().toString());
                    // Built from the same untrimmed text as the user name.
                    Utils.setHotspotName(getActivity(), editText.getText().toString() + "'s Chorus Network");
                    if (dismissListener != null)
                        dismissListener.onDismiss(getDialog());
                    dismiss();
                } else
                    error();
            }
        });
    }

    private void error() {
        Toast.makeText(getActivity(), R.string.invalid_username, Toast.LENGTH_SHORT).show();
    }
}
