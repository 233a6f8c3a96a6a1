package com.cyvolix.chorus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.cyvolix.chorus.utils.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A client against a host that only listens: what the client sends is what the test reads.
 */
public class ClientTest extends ChorusTest {
    private ServerSocket host;

    @Before
    public void listen() throws Exception {
        host = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"));
        host.setSoTimeout(10000);
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    private BufferedReader accept() throws Exception {
        Socket socket = host.accept();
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText id = (EditText) dialog.findViewById(R.id.chorus_id);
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
    public void clientAdjustsSyncOffsetAndAsksHostToSync() throws Exception {
        connectWifi("127.0.0.5");
        StartActivity activity = start();
        activity.joinClient("127.0.0.1");
        idle();
        BufferedReader fromClient = accept();

        shadowOf(activity).clickMenuItem(R.id.sync);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.adjust_sync_positive).performClick();
        dialog.findViewById(R.id.adjust_sync_positive).performClick();
        dialog.findViewById(R.id.adjust_sync_negative).performClick();
        assertEquals(10L, MediaPlayer.syncValue);
        assertEquals("10", ((EditText) dialog.findViewById(R.id.edit_sync_options)).getText().toString());
        dialog.findViewById(R.id.adjust_sync).performClick();
        idle();
        assertEquals("com.cyvolix.chorus.requestsync", fromClient.readLine());
    }
}
