/*
 * Lists the given users and lets a swipe kick one. Each swiped entry is split on tabs, its second
 * and third fields are joined with ':' and passed to MediaPlayer.kickUser, and the entry is
 * removed from the adapter. The adapter is wrapped in a fade-in animation adapter, drag and drop
 * is turned off, and Done closes the dialog.
 */
package com.cyvolix.chorus.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.cyvolix.chorus.R;
import com.cyvolix.chorus.adapter.UsersAdapter;
import com.cyvolix.chorus.utils.MediaPlayer;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import java.util.ArrayList;

public class UsersDialogFragment extends DialogFragment {

    private Button done;
    private DynamicListView listView;
    private UsersAdapter usersAdapter;
    private ArrayList<String> users;
    private View emptyView;

    /**
     * The list is stored in a field and is not put into the fragment's arguments, so a dialog
     * recreated after a rotation does not get it back.
     */
    public static UsersDialogFragment getInstance(ArrayList<String> users) {
        UsersDialogFragment fragment = new UsersDialogFragment();
        fragment.users = users;
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_users, null);
        done = (Button) view.findViewById(R.id.done);
        listView = (DynamicListView) view.findViewById(R.id.list_users);
        emptyView = view.findViewById(R.id.empty_view);
        init();
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return alertDialog;
    }

    public void init() {
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        usersAdapter = new UsersAdapter(users);
        AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(usersAdapter);
        // The animation adapter needs the list view it animates.
        alphaInAnimationAdapter.setAbsListView(listView);
        listView.setAdapter(alphaInAnimationAdapter);
        listView.enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(@NonNull ViewGroup listView, @NonNull int[] reverseSortedPositions) {
                // Positions arrive highest first, e.g. [5, 2], so removing 5 leaves index 2
                // pointing at the same entry.
                for (int position : reverseSortedPositions) {
                    String[] userId = usersAdapter.getItem(position).split("\t");
                    MediaPlayer.getMediaPlayer().kickUser(userId[1] + ":" + userId[2]);
                    usersAdapter.remove(position);
                }
                // Refreshes the list once, after all swiped entries are removed.
                usersAdapter.notifyDataSetChanged();
            }
        }
        );
        listView.disableDragAndDrop();
        // Shown in place of the list when no users remain.
        listView.setEmptyView(emptyView);
    }

}
