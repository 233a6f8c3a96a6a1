/*
 * Finds servers on the local network by broadcasting a UDP "Hello" to port 4747 and listing each
 * device that answers, then joins the one the user taps. search starts a ServerLocator AsyncTask
 * unless one is still running. onPreExecute clears the shared users list, doInBackground sends the
 * broadcast and collects replies until five seconds pass without one, and onProgressUpdate adds
 * each reply to users on the UI thread. Each entry is the reply text, a tab and the sender's
 * address; a tap joins that address, and the join button switches to the join-by-ID dialog.
 */
package com.cyvolix.chorus.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvolix.chorus.R;
import com.cyvolix.chorus.StartActivity;
import com.cyvolix.chorus.adapter.ServersAdapter;
import com.cyvolix.chorus.utils.Logger;
import com.cyvolix.chorus.utils.NetworkUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class JoinServersDialogFragment extends DialogFragment {

    private Button join, refresh;
    private ListView listView;
    /**
     * Shared by the adapter, the locator and the item click; entries take the form "reply
     * text\tsender address".
     */
    private ArrayList<String> users;
    private ServersAdapter serversAdapter;
    private View emptyView;
    /**
     * The most recently started scan, which search checks before starting another.
     */
    private ServerLocator locator;

    public static JoinServersDialogFragment getInstance() {
        return new JoinServersDialogFragment();
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_join_servers, null);
        join = (Button) view.findViewById(R.id.join);
        refresh = (Button) view.findViewById(R.id.refresh);
        listView = (ListView) view.findViewById(R.id.list_users);
        emptyView = view.findViewById(R.id.empty_view);
        // Created before init because the adapter is built on this list.
        users = new ArrayList<>();

        init();
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Scans only on first creation; a dialog recreated after a rotation starts with a new
        // empty list until Refresh is pressed.
        if (savedInstanceState == null)
            search();
        return alertDialog;
    }

    public void init() {
        join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((StartActivity) getActivity()).showJoinDialog();
                // Dismissed after the activity opens the join-by-ID dialog.
                dismiss();
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

        // The adapter holds this same list, so notifyDataSetChanged is enough to show additions
        // and clears.
        serversAdapter = new ServersAdapter(getActivity(), users);
        listView.setAdapter(serversAdapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                ((StartActivity) getActivity()).joinClient(users.get(position).split("\t")[1]);
                dismiss();
            }
        });
    }

    private void search() {
        // A new scan is refused while the previous locator runs and has not been cancelled. The
        // receive timeout below cancels it; an error ends it.
        if (locator != null && !locator.isCancelled() && locator.getStatus() != AsyncTask.Status.FINISHED)
            Toast.makeText(getActivity(), getString(R.string.refresh_in_progress), Toast.LENGTH_SHORT).show();
        else {
            // A new task is created for each scan because an AsyncTask can execute only once.
            locator = new ServerLocator();
            locator.execute();
        }
    }

    private class ServerLocator extends AsyncTask<Void, String, Void> {

        private DatagramSocket socket;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so old results vanish as the scan
            // starts.
            users.clear();
            serversAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String broadcast = NetworkUtils.getIpAddress(getActivity());
            if (broadcast != null && !broadcast.equals("error") && NetworkUtils.isWifiEnabled(getActivity()) && NetworkUtils.isWifiConnected(getActivity())) {
                broadcast = broadcast.substring(0, broadcast.lastIndexOf("."));
            }
            broadcast = broadcast + ".255";

            // The payload sent to the listening servers.
            byte[] bytes = "Hello".getBytes();
            DatagramPacket datagramPacket;
            try {
                // Bound to any free local port; if this fails the task ends with an empty list.
                socket = new DatagramSocket();
            } catch (Exception e) {
                Logger.error(e);
                return null;
            }
            try {
                datagramPacket = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(broadcast), 4747);
            } catch (Exception e) {
                Logger.error(e);
                socket.close();
                return null;
            }
            try {
                // A failed send is only logged, and the loop still waits for replies.
                socket.send(datagramPacket);
            } catch (Exception e) {
                Logger.error(e);
            }
            // Replies longer than 1024 bytes are cut to that length by receive.
            final byte buffer[] = new byte[1024];
            DatagramPacket reply = new DatagramPacket(buffer, 0, buffer.length);
            String user;
            // Collect replies until no server answers within the timeout
            while (true) {
                try {
                    // Each wait allows 5000 ms, so the scan ends five seconds after the last
                    // reply.
                    socket.setSoTimeout(5000);
                    // receive shrinks the packet length to the last reply's size, so it is reset
                    // to the full buffer before each call; otherwise a short reply would cut off
                    // the next, longer one.
                    reply.setLength(buffer.length);
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    // Marking the task cancelled lets search start a new scan and makes
                    // onCancelled close the socket.
                    cancel(true);
                    break;
                } catch (Exception e) {
                    Logger.error(e);
                    // Any other receive error ends the loop without cancelling, and the task then
                    // finishes normally.
                    break;
                }
                if (reply.getData() != null) {
                    // The reply text is trimmed and joined to the sender's address with a tab, the
                    // format the item click splits on.
                    user = new String(reply.getData(), 0, reply.getLength()).trim() + "\t" + reply.getAddress().getHostAddress();
                    // Skips replies coming from this device's own address.
                    if (!user.split("\t")[1].equals(NetworkUtils.getIpAddress(getActivity()))) {
                        // onProgressUpdate adds it on the UI thread, which owns the adapter's list.
                        publishProgress(user);
                    }
                } else {
                    Logger.log("No data");
                }
            }
            // Closed here as well as in onCancelled; the second close there is guarded.
            socket.close();

            return null;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Skips duplicate entries.
            if (!users.contains(values[0]))
                users.add(values[0]);
            // Called even for a duplicate, which leaves the list as it was.
            serversAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            try {
                // May already be closed by doInBackground, so any error is ignored.
                socket.close();
            } catch (Exception ignored) {
            }
            socket = null;
        }
    }


}
