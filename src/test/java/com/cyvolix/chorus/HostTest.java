/*
 * Runs the app as host on loopback and talks to it the way clients do. TCP on port 8080 takes a
 * DETAILS line and answers Welcome, and a UDP datagram to port 4747 is answered with the host's
 * user name. The tests cover the foreground notification, stopping and freeing both ports, giving
 * up when both ports are already taken, and listing users and kicking one.
 */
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
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class HostTest extends ChorusTest {

    /**
     * The server starts on its own thread, so this waits for serverSocket to be set before any
     * client connects.
     */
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

    /**
     * Sends the details line and returns the reader once Welcome arrives; the caller owns the
     * socket and decides when it closes.
     */
    private static BufferedReader join(Socket socket, String name) throws Exception {
        new PrintWriter(socket.getOutputStream(), true).println("DETAILS\t" + name);
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        assertEquals("Welcome", reader.readLine());
        return reader;
    }

    @Test
    public void hostAnswersOnTcpAndUdpAndStops() throws Exception {
        StartActivity activity = host();
        // The Chorus ID shown is the last part of the Wi-Fi address, 127.0.0.5.
        assertEquals("Chorus ID: 5", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        Socket socket = new Socket("127.0.0.1", 8080);
        socket.setSoTimeout(5000);
        BufferedReader reader = join(socket, "Bob");

        DatagramSocket udp = new DatagramSocket();
        udp.setSoTimeout(5000);
        // A datagram reading "Hello" is answered with the saved user name.
        udp.send(new DatagramPacket("Hello".getBytes(), 5, InetAddress.getByName("127.0.0.1"), 4747));
        DatagramPacket reply = new DatagramPacket(new byte[64], 64);
        udp.receive(reply);
        assertEquals("Tester", new String(reply.getData(), 0, reply.getLength()));
        udp.close();

        shadowOf(activity).clickMenuItem(R.id.stop_host);
        idle();
        // Stopping first tells each connected client with a stop line.
        assertEquals("com.cyvolix.chorus.stop", reader.readLine());
        socket.close();
        // Each port is let go once its thread, woken from accept or receive, leaves it.
        await(() -> {
            try {
                // The TCP port counts as freed once a connection is refused.
                new Socket("127.0.0.1", 8080).close();
                return false;
            } catch (ConnectException closed) {
                return true;
            }
        });
        await(() -> {
            try {
                // The UDP port counts as freed once a new socket can bind to it; the probe socket
                // is closed at once, so it does not hold the port itself.
                new DatagramSocket(4747).close();
                return true;
            } catch (BindException bound) {
                return false;
            }
        });
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once hosting has stopped, the menu offers Host again.
        assertTrue(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.host).isVisible());
    }

    @Test
    public void hostWhosePortsAreTakenStopsTrying() throws Exception {
        connectWifi("127.0.0.5");
        StartActivity activity = start();
        // Another app holds both ports.
        ServerSocket tcp = new ServerSocket(8080);
        DatagramSocket udp = new DatagramSocket(4747);
        shadowOf(activity).clickMenuItem(R.id.host);
        idle();
        // The thread is read right after the click, and the test passes once it ends on its own
        // while both ports are still held.
        final Thread server = (Thread) getField(MusicPlayerService.class, service, "serverThread");
        await(() -> !server.isAlive());
        // The ports are closed only after that, so they stay taken for the whole attempt.
        tcp.close();
        udp.close();
    }

    @Test
    public void hostSeesUsersAndKicksOne() throws Exception {
        StartActivity activity = host();
        final Socket socket = new Socket("127.0.0.1", 8080);
        BufferedReader reader = join(socket, "Bob");
        // Ann joins and leaves: only Bob stays listed.
        Socket ann = new Socket("127.0.0.1", 8080);
        join(ann, "Ann");
        ann.close();
        // Reads the activity's private users list directly; it drops to one entry once the host
        // notices that the other connection has closed.
        final List<?> listed = (List<?>) getField(StartActivity.class, activity, "users");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return listed.size() == 1;
            }
        });

        shadowOf(activity).clickMenuItem(R.id.users);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        final DynamicListView users = (DynamicListView) dialog.findViewById(R.id.list_users);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return users.getAdapter().getCount() == 1;
            }
        });
        // Measuring and laying out creates the first row; its second line shows the client's
        // address and local port.
        users.measure(0, 0);
        users.layout(0, 0, 480, 800);
        TextView row = (TextView) users.getChildAt(0).findViewById(android.R.id.text2);
        assertEquals("127.0.0.1:" + socket.getLocalPort(), row.getText().toString());

        // Dismissing row 0 kicks that user, and two seconds of looper time let the dismissal
        // finish and the kicked line go out.
        users.dismiss(0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("com.cyvolix.chorus.kicked", reader.readLine());
        assertEquals(0, users.getAdapter().getCount());
        socket.close();
    }
}
