/*
 * Acts as the host by hand: a ServerSocket on loopback port 8080 takes the app's client
 * connection, and each test reads the client's lines and writes replies. One test checks how the
 * join dialog validates the ID; the other walks through the handshake, the song details, and sync
 * requests, while a shadow MediaExtractor records where the client seeks.
 */
package com.cyvolix.chorus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaExtractor;
import android.widget.EditText;

import com.cyvolix.chorus.utils.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * A client against a host that only listens: what the client sends is what the test reads.
 */
public class ClientTest extends ChorusTest {
    private ServerSocket host;
    private PrintWriter toClient;

    @Before
    public void listen() throws Exception {
        host = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"));
        host.setSoTimeout(10000);
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    /**
     * The client's first line must be its details with the saved user name; the caller reads every
     * later line from the returned reader.
     */
    private BufferedReader accept() throws Exception {
        Socket socket = host.accept();
        toClient = new PrintWriter(socket.getOutputStream(), true);
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        assertEquals("DETAILS\tTester", reader.readLine());
        return reader;
    }

    @Test
    public void joinByChorusIdTakesOneTo255() throws Exception {
        connectWifi("127.0.0.5");
        StartActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.join);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.join).performClick();
        idle();
        // Turned, as a rotation does: the dialog comes back and still joins.
        controller.recreate();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText id = (EditText) dialog.findViewById(R.id.chorus_id);
        // Zero, 256, letters and empty input all give the same toast; the input is the assertion
        // message, so a failure shows which case broke.
        for (String invalid : new String[]{"0", "256", "abc", ""}) {
            ShadowToast.reset();
            id.setText(invalid);
            dialog.findViewById(R.id.join).performClick();
            assertEquals(invalid, "Invalid Chorus ID", ShadowToast.getTextOfLatestToast());
        }
        id.setText("1");
        dialog.findViewById(R.id.join).performClick();
        idle();
        accept();
    }

    @Test
    @Config(shadows = SeekingExtractor.class)
    public void clientAdjustsSyncOffsetAndSeeksByIt() throws Exception {
        connectWifi("127.0.0.5");
        StartActivity activity = start();
        byte[] stream = new byte[2048];
        Arrays.fill(stream, (byte) 'Z');
        // The client streams from this URL; its track is all 'Z', and holding 'Z' keeps the song
        // playing through the sync checks.
        addAudio("http://127.0.0.1:8080/song.mp3", stream);
        hold = 'Z';
        activity.joinClient("127.0.0.1");
        idle();
        BufferedReader fromClient = accept();
        // In the handshake the host welcomes the client, the client asks for the song, the host
        // sends five tab-separated fields, the client asks for album art, and the host answers 0.
        toClient.println("Welcome");
        assertEquals("com.cyvolix.chorus.getsong", fromClient.readLine());
        toClient.println("Zed\tArtist\t61000\t35\tAlbum");
        assertEquals("com.cyvolix.chorus.albumart", fromClient.readLine());
        toClient.println("0");
        await(() -> MediaPlayer.getMediaPlayer().isPlaying());

        shadowOf(activity).clickMenuItem(R.id.sync);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each button moves the offset by 5 ms, so two up and one down leave 10.
        dialog.findViewById(R.id.adjust_sync_positive).performClick();
        dialog.findViewById(R.id.adjust_sync_positive).performClick();
        dialog.findViewById(R.id.adjust_sync_negative).performClick();
        EditText field = (EditText) dialog.findViewById(R.id.edit_sync_options);
        assertEquals("10", field.getText().toString());
        // A lone '-' is no number: the buttons' 10 ms stand.
        field.setText("");
        field.append("-");
        // The host reports 5000000 µs, and the client seeks to that plus the offset in
        // microseconds: 5000000 + 10 × 1000 = 5010000.
        assertEquals(5010000L, syncTo(dialog, fromClient));

        shadowOf(activity).clickMenuItem(R.id.sync);
        idle();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_sync_options)).setText("250");
        // A typed 250 ms gives 5000000 + 250000 = 5250000.
        assertEquals(5250000L, syncTo(dialog, fromClient));
    }

    /** Applies the offset; the host answers its position, 5 s, and the client seeks. */
    private long syncTo(Dialog dialog, BufferedReader fromClient) throws Exception {
        dialog.findViewById(R.id.adjust_sync).performClick();
        idle();
        assertEquals("com.cyvolix.chorus.requestsync", fromClient.readLine());
        // Reset to -1 before the reply, so the wait below ends only on this seek.
        SeekingExtractor.position = -1;
        toClient.println("com.cyvolix.chorus.requestsync\t5000000");
        await(() -> SeekingExtractor.position != -1);
        return SeekingExtractor.position;
    }

    /** The decoder's extractor, keeping the position it is asked to seek to (microseconds). */
    @Implements(MediaExtractor.class)
    public static class SeekingExtractor extends ShadowMediaExtractor {
        /**
         * Volatile because it is written on the thread that seeks and read by the test thread.
         */
        static volatile long position;

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            position = timeUs;
        }
    }
}
