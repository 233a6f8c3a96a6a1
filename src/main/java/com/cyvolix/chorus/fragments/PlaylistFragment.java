/*
 * Shows the current playlist's songs in a list that can be reordered by drag, trimmed by swipe and
 * extended through the add button, which opens AddSongsActivity. The list and the player
 * fragment's album-art pager both read PlaylistUtils.getCurrentPlaylist(), so each change to the
 * queue here is followed by notifying that pager. Rows at or before the current song index are
 * held fixed: swipes on them are ignored and drags that touch them are rolled back. Removal
 * happens in two steps. The row leaves the list at once, and the song leaves the queue only when
 * the undo snackbar closes without its action being pressed.
 */
package com.cyvolix.chorus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvolix.chorus.AddSongsActivity;
import com.cyvolix.chorus.R;
import com.cyvolix.chorus.StartActivity;
import com.cyvolix.chorus.adapter.PlaylistAdapter;
import com.cyvolix.chorus.model.Song;
import com.cyvolix.chorus.utils.PlaylistUtils;
import com.cyvolix.chorus.utils.Utils;
import com.melnykov.fab.FloatingActionButton;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

/**
 * Registers itself as the list's move listener, which lets onItemMoved roll back drags that touch
 * played or playing songs.
 */
public class PlaylistFragment extends Fragment implements OnItemMovedListener {

    /**
     * Set in onViewCreated. onResume, onItemMoved and remove all use it, so each of them assumes
     * the view has already been created.
     */
    public PlaylistAdapter playlistAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist, container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up through the activity rather than the inflated view, so these ids
        // must be unique in the activity's layout and the view must already be attached.
        final DynamicListView playlistView = (DynamicListView)getActivity().findViewById(R.id.playlist);
        // The drag callback lets a row start a drag of itself by position, and the list is looked
        // up again each time the callback runs.
        playlistAdapter = new PlaylistAdapter(PlaylistUtils.getCurrentPlaylist().getSongs(),new PlaylistAdapter.ItemDragClicked() {
            @Override
            public void itemDragRequested(int position,long itemID) {
                DynamicListView dv = (DynamicListView)getActivity().findViewById(R.id.playlist);
                dv.startDragging(position);
            }
        });
        // Requires the host to be a StartActivity; with any other activity this cast fails.
        playlistAdapter.setThemeColor(((StartActivity)getActivity()).themeColor);
        playlistView.setAdapter(playlistAdapter);
        playlistView.enableDragAndDrop();
        // Positions come highest first, so removing one leaves the lower ones still valid. Only
        // rows after the current song index are removed. For example, with the current index at 2,
        // a swipe reporting [5, 1] removes row 5 and leaves row 1.
        playlistView.enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(@NonNull ViewGroup viewGroup, @NonNull int[] reverseSortedPositions) {
                for (int position : reverseSortedPositions) {
                    if (position > PlaylistUtils.getCurrentPlaylist().getCurrentSongIndex())
                        remove(position);
                }
            }
        });
        // Shows the playlist_empty view in place of the list whenever the adapter has no rows.
        playlistView.setEmptyView(getActivity().findViewById(R.id.playlist_empty));
        playlistView.setOnItemClickListener(((StartActivity)getActivity()).itemClickListener);
        playlistView.setOnItemMovedListener(this);
        FloatingActionButton fab = (FloatingActionButton)getActivity().findViewById(R.id.fab_add);
        fab.attachToListView(playlistView);
        fab.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       startActivity(new Intent(getActivity(), AddSongsActivity.class));
                       // Called right after startActivity, so the new screen enters with
                       // add_songs_show while this one fades out.
                       getActivity().overridePendingTransition(R.anim.add_songs_show,android.R.anim.fade_out);
                   }
               });
        playlistAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Add songs changes the queue's list while this screen is away.
        playlistAdapter.notifyDataSetChanged();
    }

    /**
     * The list has already applied the move when this runs: position1 is the row the drag began
     * on, and position2 holds the dragged song.
     */
    @Override
    public void onItemMoved(int position1, int position2) {
        // A drag from or to a row at or before the current song index is undone by moving the
        // song at position2 back to position1. For example, with the current index at 3, dragging
        // row 5 to row 2 puts the song back at row 5. In every case the album-art pager is then
        // rebuilt and jumps to the current song, so its pages follow the new order.
        if (position1 <= PlaylistUtils.getCurrentPlaylist().getCurrentSongIndex() || position2 <= PlaylistUtils.getCurrentPlaylist().getCurrentSongIndex()){
            Song song = PlaylistUtils.getCurrentPlaylist().get(position2);
            PlaylistUtils.getCurrentPlaylist().getSongs().remove(position2);
            PlaylistUtils.getCurrentPlaylist().getSongs().add(position1,song);
        }
        ((StartActivity)getActivity()).playerFragment.albumArtPagerAdapter.notifyDataSetChanged();
        ((StartActivity)getActivity()).playerFragment.albumArtPager.setAdapter(((StartActivity)getActivity()).playerFragment.albumArtPagerAdapter);
        ((StartActivity)getActivity()).playerFragment.albumArtPager.setCurrentItem(PlaylistUtils.getCurrentPlaylist().getCurrentSongIndex());
        playlistAdapter.notifyDataSetChanged();
    }

    /**
     * Colors the add button from one theme color: the color itself when idle, a darker shade when
     * pressed and an accent shade for the ripple, both derived by Utils.
     */
    public void themeFAB(int themeColor){
        FloatingActionButton fab = (FloatingActionButton)getActivity().findViewById(R.id.fab_add);
        fab.setColorNormal(themeColor);
        fab.setColorPressed(Utils.getDarkColor(themeColor));
        fab.setColorRipple(Utils.getAccentColor(themeColor));
    }

    public void remove(final int position){
        // The Song built from what the adapter's remove returns is the value that both undo and
        // the final removal from the queue use.
        final Song song = new Song(playlistAdapter.remove(position));
        // The pager counts the queue's songs, so it must hear of the change before its next layout.
        ((StartActivity) getActivity()).playerFragment.albumArtPagerAdapter.notifyDataSetChanged();
        SnackbarManager.show(
                Snackbar.with(getActivity())
                        .text(R.string.song_removed)
                        .actionLabel(R.string.undo)
                        .actionColor(getActivity().getResources().getColor(R.color.app_color_dark))
                        .eventListener(new EventListener() {
                            @Override
                            public void onShow(Snackbar snackbar) {
                                // Raises the button by the snackbar's height so the snackbar does
                                // not cover it. onDismiss lowers it by the same amount, so the two
                                // shifts cancel.
                                getActivity().findViewById(R.id.fab_add)
                                        .animate()
                                        .translationYBy(-(snackbar.getHeight()));

                            }

                            @Override
                            public void onDismiss(Snackbar snackbar) {
                                getActivity().findViewById(R.id.fab_add)
                                        .animate()
                                        .translationYBy((snackbar.getHeight()));
                                if (!snackbar.isActionClicked()) {
                                    // The song leaves the queue's set too, so it can be added again.
                                    PlaylistUtils.getCurrentPlaylist().remove(song);
                                    ((StartActivity) getActivity()).playerFragment.albumArtPagerAdapter.notifyDataSetChanged();
                                    ((StartActivity) getActivity()).playerFragment.albumArtPager.setAdapter(((StartActivity) getActivity()).playerFragment.albumArtPagerAdapter);
                                    playlistAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onShowByReplace(Snackbar snackbar) {

                            }

                            @Override
                            public void onShown(Snackbar snackbar) {

                            }

                            @Override
                            public void onDismissByReplace(Snackbar snackbar) {

                            }

                            @Override
                            public void onDismissed(Snackbar snackbar) {

                            }
                        })
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                // Undo puts the song back at the row it was swiped from, even if
                                // rows before it changed while the snackbar was showing.
                                playlistAdapter.add(position,song);
                                ((StartActivity) getActivity()).playerFragment.albumArtPagerAdapter.notifyDataSetChanged();
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }));
    }

}
