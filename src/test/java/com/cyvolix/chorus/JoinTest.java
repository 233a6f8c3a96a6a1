/*
 * Tests the client path end to end against a second MusicPlayerService in the same process acting
 * as host, and the server scan in the join dialog. The first test seeds one song and starts the
 * second service hosting it through its Messenger. It then finds the host by scanning, joins
 * across two recreations, checks playback, the client-mode UI and a ranged HTTP download, and
 * finally destroys the host and waits for the client to reset. The second test checks that Refresh
 * replaces a scan that has already finished.
 */
package com.cyvolix.chorus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolix.chorus.adapter.AlbumArtPagerAdapter;
import com.cyvolix.chorus.dialog.JoinServersDialogFragment;
import com.cyvolix.chorus.fragments.PlayerFragment;
import com.cyvolix.chorus.loader.PlaylistLoader;
import com.cyvolix.chorus.utils.MediaPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class JoinTest extends ChorusTest {

    @Test
    public void clientFindsHostJoinsPlaysAndResetsWhenHostStops() throws Exception {
        String path = addSong("Anthem", true);
        // The song file is rewritten with byte values counting 0 to 255 and wrapping, so the
        // ranged download can be compared byte for byte.
        byte[] file = new byte[2048];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        FileOutputStream out = new FileOutputStream(path);
        out.write(file);
        out.close();
        connectWifi("127.0.0.5");
        StartActivity first = start();

        // The other phone: a service of its own hosting the song, driven as its MediaPlayer does.
        MusicPlayerService host = Robolectric.buildService(MusicPlayerService.class).create().get();
        Messenger toHost = new Messenger(host.onBind(null));
        Message welcome = Message.obtain(null, MusicPlayerService.WELCOME);
        // WELCOME carries a reply Messenger on the main looper, so messages the host service sends
        // back go to a handler that the test idles.
        welcome.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
        toHost.send(welcome);
        Message play = Message.obtain(null, MusicPlayerService.START);
        Bundle song = new Bundle();
        // START carries the first song that PlaylistLoader loads, which is the only one seeded.
        song.putSerializable(MusicPlayerService.START_KEY, new PlaylistLoader(app).loadInBackground().get(0));
        play.setData(song);
        toHost.send(play);
        // START_SERVER is sent after START, so the host already has its song when clients join.
        toHost.send(Message.obtain(null, MusicPlayerService.START_SERVER));
        byte[] stream = new byte[2048];
        Arrays.fill(stream, (byte) 'Z');
        addAudio("http://127.0.0.1:8080/song.mp3", stream);
        hold = 'Z';
        idle();

        shadowOf(first).clickMenuItem(R.id.join);
        idle();
        // Turned, as a rotation does: the list comes back, and Refresh scans again.
        controller.recreate();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.refresh).performClick();
        final ListView hosts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_users);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return hosts.getAdapter().getCount() == 1;
            }
        });
        // Each host found is listed as its user name, a tab, and its address.
        assertEquals("Tester\t127.0.0.1", hosts.getAdapter().getItem(0));
        hosts.performItemClick(null, 0, 0);
        // Turned again while it joins: the client stays one, and its "please wait" still goes.
        controller.recreate();
        final StartActivity activity = controller.get();
        // The pager adapter is read from the fragment after the recreate, so the wait checks that
        // the recreated screen got the album art.
        final Object pager = getField(PlayerFragment.class, activity.playerFragment, "albumArtPagerAdapter");
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MediaPlayer.getMediaPlayer().isPlaying() && getField(AlbumArtPagerAdapter.class, pager, "customAlbumArt") != null;
            }
        });
        // Removing 'A' ignores the host service decoding the seeded song from its own track, so
        // the client must have decoded only the stream's 'Z'.
        assertEquals("Z", played.toString().replace("A", ""));
        assertEquals("Anthem", ((TextView) activity.findViewById(R.id.song_title)).getText().toString());
        // In client mode the next button is disabled, Leave is shown, and the dialog tagged
        // joinDialog is gone.
        assertFalse(activity.findViewById(R.id.next_song).isEnabled());
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.leave).isVisible());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("joinDialog"));

        // The song as the host streams it: a range from byte 100 on.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8080/song.mp3").openConnection();
        http.setRequestProperty("Range", "bytes=100-");
        // 206 Partial Content: the host honours the Range header and returns bytes 100 to 2047,
        // which is 1948 bytes.
        assertEquals(206, http.getResponseCode());
        byte[] part = new byte[file.length - 100];
        new DataInputStream(http.getInputStream()).readFully(part);
        assertArrayEquals(Arrays.copyOfRange(file, 100, file.length), part);

        // Destroying the host ends the session; the client puts back the default title and offers
        // Join again.
        host.onDestroy();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) activity.findViewById(R.id.song_title)).getText().toString().equals(activity.getString(R.string.song_title));
            }
        });
        idle();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.join).isVisible());
    }

    @Test
    public void refreshScansAgainAfterAScanThatFailed() throws Exception {
        connectWifi("127.0.0.5");
        StartActivity activity = start();
        // With Wi-Fi turned off there is no broadcast address, and the scan ends at once.
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf(activity).clickMenuItem(R.id.join);
        idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("joinServers");
        // The dialog's scan task is read by reflection and awaited until FINISHED, so that Refresh
        // is pressed only after the scan has ended.
        final AsyncTask<?, ?, ?> scan = (AsyncTask<?, ?, ?>) getField(JoinServersDialogFragment.class, dialog, "locator");
        await(() -> scan.getStatus() == AsyncTask.Status.FINISHED);
        ShadowToast.reset();
        ShadowDialog.getLatestDialog().findViewById(R.id.refresh).performClick();
        // Refresh shows no toast and replaces the finished task with a new one.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNotSame(scan, getField(JoinServersDialogFragment.class, dialog, "locator"));
    }
}
