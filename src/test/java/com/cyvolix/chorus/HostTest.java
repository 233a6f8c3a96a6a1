package com.cyvolix.chorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class HostTest extends ChorusTest {

    private StartActivity host() throws Exception {
        connectWifi("127.0.0.5");
        StartActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.host);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getField(MusicPlayerService.class, service, "serverSocket") != null;
            }
        });
        return activity;
    }

    @Test
    public void hostAnswersOnTcpAndUdpAndStops() throws Exception {
        StartActivity activity = host();
        assertEquals("Chorus ID: 5", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        Socket socket = new Socket("127.0.0.1", 8080);
        new PrintWriter(socket.getOutputStream(), true).println("DETAILS\tBob");
        assertEquals("Welcome", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        socket.close();

        DatagramSocket udp = new DatagramSocket();
        udp.setSoTimeout(5000);
        udp.send(new DatagramPacket("Hello".getBytes(), 5, InetAddress.getByName("127.0.0.1"), 4747));
        DatagramPacket reply = new DatagramPacket(new byte[64], 64);
        udp.receive(reply);
        assertEquals("Tester", new String(reply.getData(), 0, reply.getLength()));
        udp.close();

        shadowOf(activity).clickMenuItem(R.id.stop_host);
        idle();
        try {
            new Socket("127.0.0.1", 8080).close();
            throw new AssertionError("still hosting");
        } catch (ConnectException expected) {
        }
        new DatagramSocket(4747).close();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.host).isVisible());
    }

    @Test
    public void hostSeesUsersAndKicksOne() throws Exception {
        StartActivity activity = host();
        final Socket socket = new Socket("127.0.0.1", 8080);
        new PrintWriter(socket.getOutputStream(), true).println("DETAILS\tBob");
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        assertEquals("Welcome", reader.readLine());

        shadowOf(activity).clickMenuItem(R.id.users);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        final DynamicListView users = (DynamicListView) dialog.findViewById(R.id.list_users);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return users.getAdapter().getCount() == 1;
            }
        });
        users.measure(0, 0);
        users.layout(0, 0, 480, 800);
        TextView row = (TextView) users.getChildAt(0).findViewById(android.R.id.text2);
        assertEquals("127.0.0.1:" + socket.getLocalPort(), row.getText().toString());

        users.dismiss(0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("com.cyvolix.chorus.kicked", reader.readLine());
        assertEquals(0, users.getAdapter().getCount());
        socket.close();
    }
}
