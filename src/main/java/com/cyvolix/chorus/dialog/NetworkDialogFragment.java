/*
 * Offers a choice between Wi-Fi and hotspot and reports it to a DialogInterface.OnClickListener.
 * The Wi-Fi button passes BUTTON_POSITIVE and the hotspot button BUTTON_NEGATIVE, then the dialog
 * closes. onCreateView drops the title and inflates the layout, and onViewCreated wires the two
 * buttons.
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

import com.cyvolix.chorus.R;

public class NetworkDialogFragment extends DialogFragment {


    private Button wifi, hotspot;
    /**
     * Default that does nothing, kept when getInstance gets null or the fragment is recreated, so
     * the buttons can call it without a null check.
     */
    private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };


    public static NetworkDialogFragment getInstance(DialogInterface.OnClickListener listener) {
        NetworkDialogFragment fragment = new NetworkDialogFragment();
        if (listener != null)
            fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Title removal has to be requested before content is set on the window, which is why it
        // happens here before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.dialog_network, container, false);
        wifi = (Button) view.findViewById(R.id.wifi);
        hotspot = (Button) view.findViewById(R.id.hotSpot);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called with the still-showing dialog before dismiss runs.
                listener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                dismiss();
            }
        });
        hotspot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                dismiss();
            }
        });
    }


}
