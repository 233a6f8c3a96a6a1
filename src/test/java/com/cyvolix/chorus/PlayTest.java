package com.cyvolix.chorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.cyvolix.chorus.model.Song;
import com.cyvolix.chorus.utils.MediaPlayer;
import com.cyvolix.chorus.utils.PlaylistUtils;

import org.junit.Test;

import java.util.concurrent.Callable;

public class PlayTest extends ChorusTest {

    @Test
    public void tapPlaysThroughTheQueue() throws Exception {
        StartActivity activity = start();
        for (String title : new String[]{"A", "B", "C"}) {
            String path = addSong(title, true);
            Song song = new Song();
            song.setTitle(title);
            setField(Song.class, song, "path", path);
            setField(Song.class, song, "mimeType", "audio/mpeg");
            PlaylistUtils.getCurrentPlaylist().addSong(song);
        }
        ListView list = (ListView) activity.findViewById(R.id.playlist);
        activity.playlistFragment.playlistAdapter.notifyDataSetChanged();
        idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return PlaylistUtils.getCurrentPlaylist().size() == 0;
            }
        });
        System.out.println("done");
    }
}
