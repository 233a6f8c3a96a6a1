package com.cyvolix.chorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.cyvolix.chorus.loader.PlaylistLoader;
import com.cyvolix.chorus.model.Song;
import com.cyvolix.chorus.utils.MediaPlayer;
import com.cyvolix.chorus.utils.PlaylistUtils;

import org.junit.Test;

import java.util.concurrent.Callable;

public class PlayTest extends ChorusTest {
    @Test
    public void tapPlaysPausesSkipsAndEndsTheQueue() throws Exception {
        for (String title : new String[]{"C", "A", "B"}) {
            addSong(title, true);
        }
        final StartActivity activity = start();
        for (Song song : new PlaylistLoader(activity).loadInBackground()) {
            PlaylistUtils.getCurrentPlaylist().addSong(song);
        }
        activity.playlistFragment.playlistAdapter.notifyDataSetChanged();
        idle();

        hold = 'A';
        ListView list = (ListView) activity.findViewById(R.id.playlist);
        list.performItemClick(list.getChildAt(0), 0, 0);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return MediaPlayer.getMediaPlayer().isPlaying() && played.length() == 1;
            }
        });
        assertEquals("A", ((TextView) activity.findViewById(R.id.song_title)).getText().toString());
        activity.findViewById(R.id.play_pause).performClick();
        idle();
        assertFalse(MediaPlayer.getMediaPlayer().isPlaying());

        hold = 0;
        activity.findViewById(R.id.next_song).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return PlaylistUtils.getCurrentPlaylist().size() == 0;
            }
        });
        assertEquals("ABC", played.toString());
        assertEquals(activity.getString(R.string.song_title), ((TextView) activity.findViewById(R.id.song_title)).getText().toString());

        activity.findViewById(R.id.shuffle).performClick();
        assertTrue(PlaylistUtils.getCurrentPlaylist().isSongsShuffled());
        activity.findViewById(R.id.repeat).performClick();
        assertEquals(MediaPlayer.REPEAT_MODE.CURRENT, MediaPlayer.getMediaPlayer().getRepeatMode());
        activity.findViewById(R.id.repeat).performClick();
        assertEquals(MediaPlayer.REPEAT_MODE.ALL, MediaPlayer.getMediaPlayer().getRepeatMode());
    }
}
