/*
 * Tests the screen that adds device songs to the shared queue, and the adapter behind it. The
 * first test seeds five MediaStore entries, one not marked as music, and follows a single queue
 * through toggling rows, selecting all, searching, going back to the queue screen, and deselecting
 * while a song plays. The second test checks the adapter's sections and filter on their own.
 */
package com.cyvolix.chorus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolix.chorus.adapter.AllSongsAdapter;
import com.cyvolix.chorus.model.Song;
import com.cyvolix.chorus.utils.MediaPlayer;
import com.cyvolix.chorus.utils.PlaylistUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

public class AddSongsTest extends ChorusTest {

    @Test
    public void fabListsSortedMusicToAddRemoveSelectAllAndSearch() throws Exception {
        // The titles differ in case and order; the expected list below shows that sorting ignores
        // case and that the non-music entry is left out.
        for (String t : new String[]{"delta", "Bravo", "alpha", "Charlie"}) addSong(t, true);
        addSong("Ringtone", false);
        StartActivity start = start();
        ActivityController<AddSongsActivity> addSongs = openAddSongs(start);
        AddSongsActivity activity = addSongs.get();
        // The start screen is paused and stopped, as leaving it for the add screen would do; it is
        // restarted when the test comes back to it.
        controller.pause().stop();
        // Left and come back to: the songs are listed once.
        addSongs.pause().stop().restart().start().resume();
        idle();
        final ListView list = (ListView) activity.findViewById(R.id.all_songs_list);
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie", "delta"), titles(list));

        PlaylistUtils queue = PlaylistUtils.getCurrentPlaylist();
        Song bravo = (Song) list.getAdapter().getItem(1);
        // A tap toggles a row: the first tap on row 1 queues that song and the second removes it
        // again, leaving the queue empty.
        list.performItemClick(null, 1, 0);
        assertEquals(Arrays.asList(bravo), queue.getSongs());
        list.performItemClick(null, 1, 0);
        assertEquals(0, queue.size());

        // Queued as Charlie, alpha, Bravo, delta: not in the list's order.
        list.performItemClick(null, 2, 0);
        list.performItemClick(null, 0, 0);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem selectAll = menu.findItem(R.id.select_all);
        // Select all adds only the two songs not yet queued, giving four, and the same menu item
        // now reads as deselect.
        activity.onOptionsItemSelected(selectAll);
        assertEquals(4, queue.size());
        assertEquals(activity.getString(R.string.deselect_all), selectAll.getTitle().toString());

        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("ARL", false);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Charlie"), titles(list));

        // Back on the queue screen, the queue shows its songs.
        activity.onBackPressed();
        controller.restart().resume();
        idle();
        ListView playlist = (ListView) start.findViewById(R.id.playlist);
        // A list that is not on screen has no child rows until it is measured and laid out; 480 by
        // 800 is enough room for all four.
        playlist.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        playlist.layout(0, 0, 480, 800);
        assertEquals(View.GONE, start.findViewById(R.id.playlist_empty).getVisibility());
        assertEquals(4, playlist.getChildCount());
        assertEquals("alpha", ((TextView) playlist.getChildAt(1).findViewById(R.id.song_name)).getText().toString());

        // While Charlie plays, deselecting all keeps Charlie alone.
        hold = 'C';
        playlist.performItemClick(playlist.getChildAt(0), 0, 0);
        await(() -> MediaPlayer.getMediaPlayer().isPlaying());
        activity = openAddSongs(start).get();
        selectAll = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.select_all);
        // The first call selects all and the second deselects, which keeps the playing song alone
        // at the head of the queue.
        activity.onOptionsItemSelected(selectAll);
        activity.onOptionsItemSelected(selectAll);
        assertEquals("Charlie", queue.getSongs().get(0).getTitle());
        assertEquals(1, queue.size());
    }

    /**
     * Taps the add button, checks that it asked for the add screen, builds that activity from the
     * captured intent, and waits until its song list has loaded.
     */
    private static ActivityController<AddSongsActivity> openAddSongs(StartActivity start) throws Exception {
        start.findViewById(R.id.fab_add).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(AddSongsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AddSongsActivity> addSongs = Robolectric.buildActivity(AddSongsActivity.class, intent).setup();
        final ListView list = (ListView) addSongs.get().findViewById(R.id.all_songs_list);
        await(() -> list.getAdapter().getCount() > 0);
        return addSongs;
    }

    @Test
    public void filterAndSectionsFollowTitles() throws Exception {
        ArrayList<Song> songs = new ArrayList<>();
        for (String t : new String[]{"Abba", "Air", "Blue", "Cat"}) {
            Song song = new Song();
            song.setTitle(t);
            songs.add(song);
        }
        AllSongsAdapter adapter = new AllSongsAdapter(app, songs);
        adapter.createBackup();
        adapter.createIndexer();
        assertArrayEquals(new Object[]{"A", "B", "C"}, adapter.getSections());
        // getPositionForSection gives a section's first row: section 1 (B) starts at row 2, and an
        // out-of-range section such as 7 gives 0.
        assertEquals(2, adapter.getPositionForSection(1));
        assertEquals(0, adapter.getPositionForSection(7));
        // getSectionForPosition maps rows back to sections: rows 0 and 1 (Abba, Air) are in A, row
        // 2 in B, and row 3 in C.
        assertEquals(0, adapter.getSectionForPosition(1));
        assertEquals(1, adapter.getSectionForPosition(2));
        assertEquals(2, adapter.getSectionForPosition(3));

        // 'a' matches anywhere in a title, keeping Abba, Air and Cat, so Cat is row 2; 'AI' keeps
        // only Air, ignoring case; an empty query brings back all four.
        adapter.getFilter().filter("a");
        await(() -> adapter.getCount() == 3);
        assertEquals("Cat", adapter.getItem(2).getTitle());
        adapter.getFilter().filter("AI");
        await(() -> adapter.getCount() == 1);
        assertEquals("Air", adapter.getItem(0).getTitle());
        adapter.getFilter().filter("");
        await(() -> adapter.getCount() == 4);
    }

    /**
     * Reads the titles from the adapter rather than from the visible rows, so it works without a
     * layout pass.
     */
    private static ArrayList<String> titles(ListView list) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((Song) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }
}
