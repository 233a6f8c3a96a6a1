/*
 * Edits to the queue from the playlist screen. Drags that would move the current song, or put
 * another song in or before its place, are reverted. A swipe removal can be undone from its
 * snackbar. The playlist's membership set and the player's album-art pager must keep up with these
 * edits. The fields hold the shared queue, the loader's songs in their first order and the
 * fragment, so songs(...) names an expected order by indexes into that first list.
 */
package com.cyvolix.chorus;

import static org.junit.Assert.*;

import com.cyvolix.chorus.fragments.PlaylistFragment;
import com.cyvolix.chorus.loader.PlaylistLoader;
import com.cyvolix.chorus.model.Song;
import com.cyvolix.chorus.utils.PlaylistUtils;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class QueueEditTest extends ChorusTest {
    private PlaylistUtils queue;
    private List<Song> s;
    private PlaylistFragment fragment;

    /** Queue A..E from MediaStore, the second song current. */
    private void startWithQueue() throws Exception {
        for (String t : new String[]{"A", "B", "C", "D", "E"}) addSong(t, true);
        queue = PlaylistUtils.getCurrentPlaylist();
        s = new PlaylistLoader(app).loadInBackground();
        for (Song song : s) queue.addSong(song);
        // B, at index 1, is current; every drag expectation below is measured against this place.
        queue.setCurrentSongIndex(1);
        fragment = start().playlistFragment;
    }

    /** A tap on the player bar opens the player, laying out its album-art pager. */
    private void openPlayer() {
        controller.get().findViewById(R.id.player_button_layout).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(controller.get().isExpanded);
    }

    /** As DynamicListView does: moves the row in the live list, then tells the fragment. */
    private void drag(int from, int to) {
        queue.getSongs().add(to, queue.getSongs().remove(from));
        fragment.onItemMoved(from, to);
        // Idles the main looper for a second so work posted by the fragment runs before the
        // asserts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private List<Song> songs(int... order) {
        List<Song> list = new ArrayList<>();
        for (int i : order) list.add(s.get(i));
        return list;
    }

    @Test
    public void dragAfterCurrentStaysSwipeUndoPutsBack() throws Exception {
        startWithQueue();
        // 4 to 2 lands after the current song at 1, so it stands: A, B, E, C, D.
        drag(4, 2);
        assertEquals(songs(0, 1, 4, 2, 3), queue.getSongs());
        // 3 to 1 would put C in the current song's place, so the queue comes back unchanged.
        drag(3, 1);
        assertEquals(songs(0, 1, 4, 2, 3), queue.getSongs());
        // The current song stays where it is, too.
        drag(1, 3);
        assertEquals(songs(0, 1, 4, 2, 3), queue.getSongs());

        // Removes C at index 3, leaving A, B, E, D; the snackbar's action then puts it back at 3.
        fragment.remove(3);
        idle();
        assertEquals(songs(0, 1, 4, 3), queue.getSongs());
        Snackbar bar = SnackbarManager.getCurrentSnackbar();
        assertEquals(app.getString(R.string.song_removed), bar.getText().toString());
        bar.findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        idle();
        assertEquals(songs(0, 1, 4, 2, 3), queue.getSongs());
        // The player must still open over the edited queue.
        openPlayer();
    }

    /** The queue's set and the art pager follow the list. */
    @Test
    public void queueMembershipFollowsEdits() throws Exception {
        startWithQueue();
        // 3 to 0 lands before the current song, so it is reverted and the queue stays A to E.
        // Adding D again then changes nothing, because the set still holds it.
        drag(3, 0);
        queue.addSong(s.get(3));
        assertEquals(s, queue.getSongs());

        fragment.remove(4);
        openPlayer();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Once E is removed and the player has settled, the set no longer holds E, so adding it
        // again appends it in its old last place.
        assertFalse(queue.contains(s.get(4)));
        queue.addSong(s.get(4));
        assertEquals(s, queue.getSongs());
    }
}
