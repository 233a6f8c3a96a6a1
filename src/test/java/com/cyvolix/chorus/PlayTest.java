/*
 * Drives playback from the queue screen against the shared MediaPlayer and PlaylistUtils
 * singletons. A tap on a queue row starts play, and the seek bar, play/pause, next, shuffle and
 * repeat controls then act on that state. A refused audio focus request is reported by a toast.
 * startWithQueue builds each test's starting point: songs are added through addSong and read back
 * by PlaylistLoader into the current playlist. The adapter is then told, so the ListView has rows
 * to click.
 */
package com.cyvolix.chorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvolix.chorus.loader.PlaylistLoader;
import com.cyvolix.chorus.model.Song;
import com.cyvolix.chorus.utils.MediaPlayer;
import com.cyvolix.chorus.utils.PlaylistUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class PlayTest extends ChorusTest {
    private StartActivity startWithQueue(String... titles) throws Exception {
        for (String title : titles) {
            addSong(title, true);
        }
        final StartActivity activity = start();
        // loadInBackground is called directly on this thread, so the playlist is full before the
        // first idle.
        for (Song song : new PlaylistLoader(activity).loadInBackground()) {
            PlaylistUtils.getCurrentPlaylist().addSong(song);
        }
        // The songs went straight into the playlist, so the adapter must be told before the list
        // can lay out rows for the clicks below.
        activity.playlistFragment.playlistAdapter.notifyDataSetChanged();
        idle();
        return activity;
    }

    @Test
    @Config(shadows = ClientTest.SeekingExtractor.class)
    public void tapPlaysPausesSkipsAndEndsTheQueue() throws Exception {
        // Added as C, A, B, yet the first row plays A and the run ends as "ABC", so the loader
        // hands the songs back in title order.
        final StartActivity activity = startWithQueue("C", "A", "B");
        hold = 'A';
        ListView list = (ListView) activity.findViewById(R.id.playlist);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Waits until the player reports playing and played holds exactly one character.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return MediaPlayer.getMediaPlayer().isPlaying() && played.length() == 1;
            }
        });
        assertEquals("A", ((TextView) activity.findViewById(R.id.song_title)).getText().toString());
        // The thumb touched and let go without a drag: the song goes where the bar stands.
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seek_bar);
        // 50 on the bar must reach the extractor as 30 500 000, which is 50 percent of 61 000 000.
        bar.setProgress(50);
        // -1 marks that no seek has happened yet, so the assert below shows that releasing the
        // thumb caused one.
        ClientTest.SeekingExtractor.position = -1;
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals(30500000L, ClientTest.SeekingExtractor.position);
        activity.findViewById(R.id.play_pause).performClick();
        idle();
        assertFalse(MediaPlayer.getMediaPlayer().isPlaying());

        hold = 0;
        // Next from A, with hold cleared, lets B and C play through until the queue is empty and
        // played reads "ABC".
        activity.findViewById(R.id.next_song).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Songs leave the queue as they finish, so an empty queue marks the end of the
                // last one.
                return PlaylistUtils.getCurrentPlaylist().size() == 0;
            }
        });
        assertEquals("ABC", played.toString());
        // With nothing left to play, the title falls back to the layout's placeholder string.
        assertEquals(activity.getString(R.string.song_title), ((TextView) activity.findViewById(R.id.song_title)).getText().toString());

        activity.findViewById(R.id.shuffle).performClick();
        assertTrue(PlaylistUtils.getCurrentPlaylist().isSongsShuffled());
        // Each tap on repeat advances the mode: the first to CURRENT, the second to ALL.
        activity.findViewById(R.id.repeat).performClick();
        assertEquals(MediaPlayer.REPEAT_MODE.CURRENT, MediaPlayer.getMediaPlayer().getRepeatMode());
        activity.findViewById(R.id.repeat).performClick();
        assertEquals(MediaPlayer.REPEAT_MODE.ALL, MediaPlayer.getMediaPlayer().getRepeatMode());
    }

    @Test
    public void deniedAudioFocusIsToldAndPlayStillPlaysToTheEnd() throws Exception {
        StartActivity activity = startWithQueue("A");
        // The shadow AudioManager answers the focus request with a refusal.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        ListView list = (ListView) activity.findViewById(R.id.playlist);
        list.performItemClick(list.getChildAt(0), 0, 0);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.no_audio_focus), ShadowToast.getTextOfLatestToast());
        // The refusal kept the tap from playing: nothing has been recorded in played.
        assertEquals("", played.toString());

        // Play/pause still starts the song after the refusal, and it plays until the queue is
        // empty.
        activity.findViewById(R.id.play_pause).performClick();
        await(() -> PlaylistUtils.getCurrentPlaylist().size() == 0);
        assertEquals("A", played.toString());
    }
}
