/*
 * Each test works on the process-wide PlaylistUtils and MediaPlayer singletons fetched before it.
 * The queue is filled with bare songs titled S0, S1 and so on. next() makes the proposed index
 * current, so the following call steps from there. The expected indexes assume each test starts
 * with an empty queue and repeat off.
 */
package com.cyvolix.chorus;

import static com.cyvolix.chorus.utils.MediaPlayer.REPEAT_MODE.*;
import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.cyvolix.chorus.dialog.SyncOptionsDialogFragment;
import com.cyvolix.chorus.model.Song;
import com.cyvolix.chorus.utils.MediaPlayer;
import com.cyvolix.chorus.utils.NetworkUtils;
import com.cyvolix.chorus.utils.PlaylistUtils;

import org.junit.Before;
import org.junit.Test;

import java.util.HashSet;

/** The rules the app rests on: queue order, skip bounds, times, song identity, IDs, sync field. */
public class RulesTest extends ChorusTest {
    private PlaylistUtils q;
    private MediaPlayer mp;

    @Before
    public void singletons() {
        q = PlaylistUtils.getCurrentPlaylist();
        mp = MediaPlayer.getMediaPlayer();
    }

    private void queue(int n) {
        for (int i = 0; i < n; i++) {
            Song s = new Song();
            s.setTitle("S" + i);
            q.addSong(s);
        }
    }

    /**
     * getNextSongIndex only proposes an index; making it current is what moves the queue, so
     * chained next() calls walk it.
     */
    private int next(boolean previous) {
        int i = q.getNextSongIndex(previous);
        q.setCurrentSongIndex(i);
        return i;
    }

    @Test
    public void repeatModesStepWrapOrStay() {
        queue(3);
        // From 0 with repeat off, next goes to 1 and previous back to 0.
        assertEquals(1, next(false));
        assertEquals(0, next(true));
        mp.setRepeatMode(ALL);
        assertEquals(1, next(false));
        assertEquals(2, next(false));
        // With ALL, next from the last song, 2, wraps to 0.
        assertEquals(0, next(false));
        mp.setRepeatMode(CURRENT);
        // With CURRENT, both directions stay on song 0.
        assertEquals(0, next(false));
        assertEquals(0, next(true));
    }

    @Test
    public void shuffleKeepsCurrentFirstAndWraps() {
        queue(5);
        q.setCurrentSongIndex(3);
        // Turning shuffle on keeps song 3 current and makes it the first entry of the shuffled
        // order.
        q.enableSongsShuffle(true);
        assertEquals(3, q.getCurrentSongIndex());
        int[] order = new int[5];
        HashSet<Integer> seen = new HashSet<>();
        seen.add(order[0] = 3);
        // In shuffle mode each call advances the shuffle position itself, so four calls without
        // setting a current song still yield the rest of the order; five distinct indexes mean
        // each song appears once.
        for (int k = 1; k < 5; k++) seen.add(order[k] = q.getNextSongIndex(false));
        assertEquals(5, seen.size());
        // Past the last song without repeat is the end of the queue.
        assertEquals(5, q.getNextSongIndex(false));
        mp.setRepeatMode(ALL);
        // With ALL, the step past the end wraps to the first shuffled song, 3, and to shuffle
        // position 0.
        assertEquals(3, q.getNextSongIndex(false));
        assertEquals(0, q.getShuffleIndex());
        // Previous from position 0 wraps back to position 4.
        assertEquals(order[4], q.getNextSongIndex(true));
        assertEquals(4, q.getShuffleIndex());
        // Making a song current moves the shuffle position to where that song sits in the order,
        // here 2.
        q.setCurrentSongIndex(order[2]);
        assertEquals(2, q.getShuffleIndex());
        assertEquals(order[3], q.getNextSongIndex(false));
    }

    @Test
    public void skipStopsAtTheEndsInRepeatNone() {
        // Empty callbacks let nextSong and previousSong run without any screen to update.
        mp.setMediaPlayerCallbacks(new MediaPlayer.MediaPlayerCallbacks() {
            public void changeState() {}
            public void clientNextSong() {}
            public void resetUI() {}
            public void serverNextSong() {}
        });
        queue(2);
        // Previous on the first song stays at 0.
        mp.previousSong(0);
        assertEquals(0, q.getCurrentSongIndex());
        // Two nexts on two songs stop at the last one, index 1, rather than running past it.
        mp.nextSong();
        mp.nextSong();
        assertEquals(1, q.getCurrentSongIndex());
        // previousSong's argument decides the outcome: 3001 keeps the current song while 3000
        // steps back, so the boundary lies between them.
        mp.previousSong(3001);
        assertEquals(1, q.getCurrentSongIndex());
        mp.previousSong(3000);
        assertEquals(0, q.getCurrentSongIndex());
        q.enableSongsShuffle(true);
        mp.previousSong(0);
        mp.nextSong();
        mp.nextSong();
        // With shuffle on, the same skips stop at shuffle position 1 of two.
        assertEquals(1, q.getShuffleIndex());
    }

    @Test
    public void timesRoundTripAndProgressIsBounded() {
        // "1:01" and "1:00:05" parse to milliseconds and format back unchanged.
        for (String t : new String[]{"1:01", "1:00:05"})
            assertEquals(t, Song.milliSecondsToTimer(Song.timerToMillis(t)));
        // 1 hour, 0 minutes and 5 seconds: 3 600 000 + 5 000 = 3 605 000 ms.
        assertEquals(3605000, Song.timerToMillis("1:00:05"));
        // 25 percent of 100 000 000 is 25 000 000.
        assertEquals(25000000, Song.progressToMillis(25, 100000000));
        // A zero total gives 0 rather than failing on a division by zero.
        assertEquals(0, Song.getProgressPercentage(5, 0));
        assertEquals(50, Song.getProgressPercentage(30500, 61000));
        // Progress past the total is capped at 100: 70 000 of 61 000 would otherwise be about 114.
        assertEquals(100, Song.getProgressPercentage(70000, 61000));
    }

    @Test
    public void songsOfOneRowAreOneSong() {
        MatrixCursor c = new MatrixCursor(new String[]{Media._ID, Media.TITLE, Media.ALBUM,
                Media.ARTIST, Media.DURATION, Media.DATA, Media._ID, Media.MIME_TYPE});
        c.addRow(new Object[]{1, "T", "Al", "Ar", 61000, "/m/a.mp3", 1, "audio/mpeg"});
        c.addRow(new Object[]{2, "T", "Al", "Ar", 61000, "/m/b.mp3", 2, "audio/mpeg"});
        c.moveToFirst();
        // Two Songs built from the same cursor row must be equal and hash alike.
        Song a = new Song(c), b = new Song(c);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        c.moveToNext();
        q.addSong(a);
        q.addSong(b);
        q.addSong(new Song(c));
        // Three adds give two songs: the repeat from row one is dropped, and row two, with its own
        // ID and path, is kept.
        assertEquals(2, q.size());
    }

    @Test
    public void chorusIdIsTheLastPartOfTheAddress() throws Exception {
        // With no Wi-Fi connection, the address comes back as the string "error".
        assertEquals("error", NetworkUtils.getIpAddress(app));
        connectWifi("127.0.0.5");
        assertEquals("127.0.0.5", NetworkUtils.getIpAddress(app));
        // The host ID is the last part of the address. Given 7, the first three parts of the
        // current address are kept and 7 takes the last place.
        assertEquals("5", NetworkUtils.getChorusHostId(app));
        assertEquals("127.0.0.7", NetworkUtils.getChorusHostId(app, 7));
    }

    @Test
    public void syncFieldTakesASignOnlyFirst() {
        StartActivity activity = start();
        DialogFragment d = SyncOptionsDialogFragment.getInstance();
        d.show(activity.getSupportFragmentManager(), "sync");
        idle();
        EditText e = (EditText) d.getDialog().findViewById(R.id.edit_sync_options);
        // numberSigned's key listener passes '+' first and '-' before text: only this filter drops them.
        String[][] cases = {{"", "-", "-"}, {"", "7", "7"}, {"", "+", ""}, {"1", "-", "1"}, {"1", "2", "21"}};
        for (String[] c : cases) {
            e.setText(c[0]);
            e.getText().insert(0, c[1]);
            assertEquals(c[2], e.getText().toString());
        }
    }
}
