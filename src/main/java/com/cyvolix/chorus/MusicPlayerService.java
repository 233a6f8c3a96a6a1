/*
 * Plays one song at a time, either from a local path or streamed over HTTP from a host on port
 * 8080, and lets this device act as host or guest for other devices. A bound UI talks to it
 * through a Messenger: ClientHandler passes each Message to handleMessage, which dispatches on its
 * `what` code, and replies go back through the Messenger saved on WELCOME. Playback runs in a
 * SongLoader AsyncTask, either MediaPlayer-based or a MediaExtractor, MediaCodec and AudioTrack
 * decoder. The loader calls playerReady once prepared and updates the shared isPlaying and
 * currentTimeMicros fields. As host, ServerThread hands each TCP connection to a HandleClient
 * thread that speaks a line protocol and serves HTTP GETs for the song and album art, while
 * UDPLocator answers discovery datagrams. As guest, ClientThread connects to the host and steps
 * through CLIENT_COMMUNICATE_STATUS from details to song metadata, album-art hash and playback,
 * then reacts to host broadcasts.
 */
package com.cyvolix.chorus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cyvolix.chorus.model.Song;
import com.cyvolix.chorus.model.User;
import com.cyvolix.chorus.utils.Logger;
import com.cyvolix.chorus.utils.NetworkUtils;
import com.cyvolix.chorus.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("FieldCanBeLocal")
public class MusicPlayerService extends Service {

    /**
     * Message `what` codes used in both directions between the bound UI and this service:
     * handleMessage switches on them and sendMessageToClient sends them back, so every value must
     * stay distinct.
     */
    public static final int WELCOME = 0;
    public static final int START = 1;
    public static final int CURRENT_SONG_POSITION = 2;
    public static final int SONG_COMPLETE = 3;
    public static final int CHANGE_STATE = 4;
    public static final int SEEK_TO = 5;
    public static final int JOIN_SERVER = 6;
    public static final int PREPARED = 7;
    public static final int PAUSE = 8;
    public static final int START_SERVER = 9;
    public static final int HOST_COMMAND = 10;
    public static final int USER_DATA = 11;
    public static final int NEXT_SONG = 12;
    public static final int CLIENT_START = 13;
    public static final int CLIENT_COMMAND = 14;
    public static final int STOP_HOST = 15;
    public static final int STOP_CLIENT = 16;
    public static final int SYNC_OPTIONS = 47;
    /**
     * Bundle keys shared with the UI; the guest path also uses the literal keys "data", "extra"
     * and "what".
     */
    public static final String START_KEY = "start";
    public static final String CURRENT_SONG_POSITION_KEY = "currentSongPosition";
    public static final String SEEK_TO_KEY = "seekTo";
    public static final String SONG_DETAILS = "songDetails";
    public static final String ALBUM_ART_DETAILS = "albumArtDetails";
    /**
     * onBind hands out this Messenger's binder, and every incoming message lands on ClientHandler.
     * The handler is built while the service is constructed, so messages are handled on the main
     * looper.
     */
    private Messenger sender = new Messenger(new ClientHandler(this));
    private SongLoader songLoader;
    /**
     * The UI's Messenger, set by WELCOME. sendMessageToClient uses it without a null check, so
     * WELCOME must arrive before anything that replies to the UI.
     */
    private Messenger client;
    /**
     * Assigned by ServerThread once port 8080 is bound; killServer only tears down when it is
     * non-null.
     */
    private ServerSocket serverSocket;
    private Song currentSong;
    private ServerThread serverThread;
    /**
     * Shared by the main thread, the decoder thread and the phone listener. Loaders set it in
     * startPlayer and pausePlayer, and the JellyBean decode loop waits while it is false.
     */
    private boolean isPlaying;
    private UDPLocator udpLocator;
    /**
     * Playback position in microseconds, written by the ICS position timer or by the JellyBean
     * decode loop. It is reported to the UI on CURRENT_SONG_POSITION and to guests on requestsync.
     */
    private long currentTimeMicros = 0;
    /**
     * Millisecond offset received with SYNC_OPTIONS. Each loader's seekTo applies it, and it
     * returns to 0 when a song completes.
     */
    private long syncOptions = 0;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Registered in playerReady and unregistered in onDestroy; it pauses playback on an incoming
     * call and resumes it when the line goes idle.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Ringing pauses only a playing song; CHANGE_STATE lets the UI redraw its play state.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (songLoader != null && isPlaying) {
                    songLoader.pausePlayer();
                    isPlaying = false;
                    sendMessageToClient(CHANGE_STATE, null);
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // Idle resumes any loaded song that is not playing.
                if (songLoader != null && !isPlaying) {
                    songLoader.startPlayer();
                    isPlaying = true;
                    sendMessageToClient(CHANGE_STATE, null);
                }
            }
        }
    };
    private ConcurrentHashMap<String, User> activeClients = new ConcurrentHashMap<>();
    /**
     * Answer given to a guest's nextsong query; the UI sets it through NEXT_SONG, and it starts
     * out true.
     */
    private boolean nextSong = true;
    /**
     * Guest-side connection to the host. ClientThread opens it, and killClient or the end of
     * ClientThread closes and clears it.
     */
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;
    private ClientThread clientThread;
    /**
     * Host address set by startClient. It is used by ClientThread to connect, by preparePlayer to
     * build the song URL, and by the JellyBean download fallback.
     */
    private String SERVER_IP = null;
    /**
     * Guest handshake step. At -1 it sends DETAILS, at 0 it waits for song details, and at 1 it
     * waits for the album-art hash. After the hash it moves to 3, where lines are host broadcasts.
     * Trace: connect sends DETAILS; "Welcome" lifts -1 to 0 and sends getsong; the details line
     * lifts it to 1 and sends albumart; the hash lifts it to 2, starts playback and goes to 3.
     */
    private int CLIENT_COMMUNICATE_STATUS = -1;

    /**
     * Runs on the main thread for every message from the UI. Host and guest codes are split off to
     * handleHostMessage and handleClientMessage.
     */
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case WELCOME:
                client = msg.replyTo;
                break;
            case START:
                // The Song comes in the bundle and becomes currentSong, which HandleClient also
                // serves to guests. A local path starts with "/", so preparePlayer plays it from
                // the file.
                currentSong = (Song) msg.getData().getSerializable(START_KEY);
                preparePlayer(currentSong.getPath());
                break;
            // Pauses locally only; unlike CHANGE_STATE, nothing is broadcast to guests.
            case PAUSE:
                if (songLoader != null)
                songLoader.pausePlayer();
                break;
            // Replies with the last stored position rather than querying the player.
            case CURRENT_SONG_POSITION:
                try {
                    sendMessageToClient(CURRENT_SONG_POSITION, obtainBundle(CURRENT_SONG_POSITION_KEY, currentTimeMicros));
                } catch (IllegalStateException ex) {
                    Logger.error(ex);
                }
                break;
            // Toggles first so the broadcast carries the new value: each loader's startPlayer and
            // pausePlayer update isPlaying before returning.
            case CHANGE_STATE:
                changeState();
                sendToAll("com.cyvolix.chorus.changeplaystate\t" + isPlaying);
                break;
            // The UI sends milliseconds and the loaders take microseconds, so 90000 becomes
            // 90,000,000. Guests are told "seeknow", and each answers by asking the host for its
            // position through requestsync.
            case SEEK_TO:
                try {
                    if (songLoader != null) {
                        songLoader.seekTo(msg.getData().getInt(SEEK_TO_KEY) * 1000L);
                        sendToAll("com.cyvolix.chorus.seeknow");
                    }
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                break;
            // The data string is a host address, not a "/" path, so preparePlayer turns it into
            // the host's song URL.
            case JOIN_SERVER:
                preparePlayer(msg.getData().getString("data"));
                break;
            case START_SERVER:
                startServer();
                break;
            case CLIENT_START:
            case CLIENT_COMMAND:
            case STOP_CLIENT:
                handleClientMessage(msg);
                break;
            case HOST_COMMAND:
            case USER_DATA:
            case NEXT_SONG:
            case STOP_HOST:
                handleHostMessage(msg);
                break;
            // Stores the offset, then asks the host for its position so the offset takes effect at
            // once. sendClientCommand does nothing when this device is not a guest.
            case SYNC_OPTIONS:
                this.syncOptions = msg.getData().getLong("data");
                sendClientCommand("com.cyvolix.chorus.requestsync");
                break;
        }
    }

    /**
     * Puts only Long, String or Boolean values; any other type, or null, yields an empty Bundle
     * under no key.
     */
    private Bundle obtainBundle(String key, Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        }
        if (value instanceof String) {
            bundle.putString(key, (String) value);
        }
        if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        }

        return bundle;
    }

    /**
     * extras may be null, as with PREPARED and SONG_COMPLETE. The UI side reads only the keys each
     * code carries.
     */
    private void sendMessageToClient(int what, Bundle extras) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.setData(extras);

        try {
            client.send(msg);
        } catch (RemoteException ex) {
            Logger.error(ex);
        }
    }

    /**
     * Every binding gets the same Messenger, so all bound components share one handler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return sender.getBinder();
    }

    /**
     * Start intents carry no work. START_STICKY asks the system to recreate the service if it is
     * killed while started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Guests are told to stop only when hosting. Playback stops before the server and client
     * connections are torn down, and the phone listener is removed last.
     */
    @Override
    public void onDestroy() {
        if (serverThread != null) {
            sendToAll("com.cyvolix.chorus.stop");
        }
        killMediaPlayer();
        killServer();
        killClient();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * Called when a loader is prepared: the ICS loader calls it from onPrepared, the JellyBean
     * loader from its decoder thread. Focus is requested only while audioManager is null, which is
     * the first call after killMediaPlayer; later calls keep the default GRANTED result.
     */
    public void playerReady() {
        int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            result = audioManager.requestAudioFocus(audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                @SuppressLint("NewApi")
                public void onAudioFocusChange(int focusChange) {
                    // Ducking silences the song completely rather than lowering it, and regaining
                    // focus restores full volume; a full loss changes nothing here.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        if (songLoader != null && isPlaying) {
                            songLoader.setVolume(0.0f);
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        if (songLoader != null && isPlaying) {
                            songLoader.setVolume(1.0f);
                        }
                    }
                }
            }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // On grant it starts playback, begins listening for calls and tells the UI PREPARED. It
        // starts songLoader, the service's current loader, so the caller must be that loader.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            songLoader.startPlayer();

            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(
                    phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            sendMessageToClient(PREPARED, null);
        } else {
            // The decoder calls this from its own thread, so the toast is shown from the main one.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_audio_focus), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * cancel(true) interrupts the loader's thread. An ICS loader, or a decoder that has already
     * finished, is flushed right here, which releases its MediaPlayer or codec. A cancelled
     * AsyncTask skips onPostExecute, so a stopped song sends no SONG_COMPLETE.
     */
    private void killMediaPlayer() {
        try {
            if (songLoader != null) {
                songLoader.cancel(true);
                // A decoder that still runs stops at the top of its loop and flushes itself.
                if (!(songLoader instanceof SongLoaderJellyBean) || songLoader.getStatus() == AsyncTask.Status.FINISHED) {
                    songLoader.flush();
                }
            }
            songLoader = null;
            isPlaying = false;
            // Gives back focus and detaches the listener, so later focus changes do not reach a
            // dead loader.
            if (audioManager != null) {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
            // The next song asks for focus again.
            audioManager = null;
        } catch (IllegalStateException ex) {
        }
    }

    private void preparePlayer(final String dataSource) {
        try {
            killMediaPlayer();
            if (songLoader == null || !songLoader.isRunning()) {
                songLoader = Utils.hasJellyBean() ? new SongLoaderJellyBean() : new SongLoaderICS();
                songLoader.execute(dataSource.startsWith("/") ? dataSource : "http://" + dataSource + ":8080/song.mp3");
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Only calls the loader; the loader itself updates isPlaying.
     */
    private void changeState() {
        if (songLoader != null) {
            if (isPlaying) {
                songLoader.pausePlayer();
            } else {
                songLoader.startPlayer();
            }
        }
    }

    /**
     * HOST_COMMAND carries a command in "data" and, for single-guest commands, a client key in
     * "what".
     */
    private void handleHostMessage(Message msg) {
        switch (msg.what) {
            case HOST_COMMAND:
                sendHostCommandToClient(msg);
                break;
            case NEXT_SONG:
                this.nextSong = msg.getData().getBoolean("data");
                break;
            // Guests are told to stop before the server sockets close; the broadcast thread writes
            // through each guest's own writer.
            case STOP_HOST:
                sendToAll("com.cyvolix.chorus.stop");
                killMediaPlayer();
                killServer();
                break;
        }
    }

    /**
     * The service stops when unbound only if no guests are connected; otherwise it keeps hosting
     * until the last guest leaves and HandleClient calls stopSelf.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (activeClients.size() == 0) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    /**
     * Removes the foreground notification when the task is swiped away; the service itself keeps
     * running until stopSelf.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopForeground(true);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sends the UI one "name\tip\tport" line per guest. Names that are null or the text "null" are
     * skipped, and their slots stay null at the end of the array.
     */
    private void sendUserData() {
        Bundle bundle = new Bundle();
        String[] data = new String[activeClients.values().size()];
        int index = 0;
        for (User user : activeClients.values()) {
            if (user.getUserName() != null && !user.getUserName().equalsIgnoreCase("null")) {
                data[index++] = user.getUserName() + "\t" +
                        user.getIpAddress() + "\t" + user.getPort();
            }
        }
        bundle.putSerializable("data", data);
        sendMessageToClient(USER_DATA, bundle);
    }

    /**
     * Runs once while serverThread is null. It starts the TCP listener and the UDP discovery
     * responder, then goes foreground with a notification showing the host id; tapping it reopens
     * StartActivity without stacking a new copy.
     */
    private void startServer() {
        if (serverThread == null) {
            serverThread = new ServerThread();
            serverThread.start();

            udpLocator = new UDPLocator();
            udpLocator.start();

            startForeground(47, new NotificationCompat.Builder(MusicPlayerService.this)
                    .setAutoCancel(false)
                    .setContentIntent(PendingIntent.getActivity(MusicPlayerService.this, 47, new Intent(MusicPlayerService.this, StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle("Chorus ID: " + NetworkUtils.getChorusHostId(MusicPlayerService.this))
                    .setSmallIcon(R.drawable.ic_chorus_notification)
                    .build());
        }
    }

    /**
     * Keyed on serverSocket, which ServerThread sets only after binding. Closing the socket
     * unblocks accept, and interrupt ends ServerThread's loop. Closing the UDP socket makes
     * receive throw, which ends UDPLocator. The catches cover fields that are still null.
     */
    private void killServer() {
        if (serverSocket != null) {
            safeClose(serverSocket);
            try {
                serverThread.interrupt();
            } catch (Exception e) {

            }
            serverThread = null;
            try {
                safeClose(udpLocator.server);
                udpLocator.interrupt();
            } catch (Exception e) {

            }
            udpLocator = null;
            stopForeground(true);
        }
    }

    /**
     * Play-state, next-song, seek and stop go to every guest. Any other command goes only to the
     * guest whose "ip:port" key arrives under "what".
     */
    private void sendHostCommandToClient(Message msg) {
        String command = msg.getData().getString("data");
        if (command.equals("com.cyvolix.chorus.changeplaystate") || command.equals("com.cyvolix.chorus.nextsong") || command.equals("com.cyvolix.chorus.seeknow") || command.equals("com.cyvolix.chorus.stop")) {
            sendToAll(command);
        } else {
            sendHostCommand(msg.getData().getString("what"), command);
        }
    }

    /**
     * Socket writes run on a new thread because the caller is on the main thread, where Android
     * rejects network I/O. An unknown key gives a null user, and that exception is swallowed.
     */
    private void sendHostCommand(final String ip, final String command) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    User user = activeClients.get(ip);
                    PrintWriter writer = user.getPrintWriter();
                    writer.println(command);
                    writer.flush();
                } catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * Each broadcast gets its own thread and writes the line to every connected guest. A guest
     * whose write fails is skipped silently.
     */
    private void sendToAll(final String command) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (activeClients != null) {
                    for (User user : activeClients.values()) {
                        try {
                            PrintWriter writer = user.getPrintWriter();
                            writer.println(command);
                            writer.flush();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Null is ignored and close errors are swallowed, so teardown code can call it on
     * half-initialised resources.
     */
    private void safeClose(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Uses the same "hostAddress:port" key as removeClient and HandleClient; a repeat DETAILS from
     * the same socket replaces the entry.
     */
    private synchronized void addClient(Socket socket) {
        activeClients.put(socket.getInetAddress().getHostAddress() + ":" + socket.getPort(), new User(socket));
    }

    /**
     * The UI list is refreshed only when an entry was really removed. The socket is always closed.
     */
    private synchronized void removeClient(Socket socket) {
        if (socket != null && socket.getInetAddress() != null) {
            // Song and album-art requests come on sockets that were never clients.
            if (activeClients.remove(socket.getInetAddress().getHostAddress() + ":" + socket.getPort()) != null) {
                sendUserData();
            }
        }
        safeClose(socket);
    }

    /**
     * Each byte is masked to 0–255 and written as two hex digits: -1 gives "ff" and 10 gives "a",
     * padded to "0a". A 16-byte MD5 digest therefore yields 32 characters.
     */
    public String MD5ToString(byte[] md5hash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5hash) {
            String h = Integer.toHexString(0xff & b);
            while (h.length() < 2) {
                h = "0" + h;
            }
            sb.append(h);
        }
        return sb.toString();
    }

    /**
     * Resets the handshake to -1 so the first line the new connection sends is DETAILS.
     */
    private void readyClient() {
        CLIENT_COMMUNICATE_STATUS = -1;
        clientThread = new ClientThread();
        clientThread.start();
    }

    private void handleClientMessage(Message msg) {
        switch (msg.what) {
            case CLIENT_START:
                startClient(msg.getData().getString("data"));
                break;
            case CLIENT_COMMAND:
                sendClientCommand(msg.getData().getString("data"));
                break;
            case STOP_CLIENT:
                killMediaPlayer();
                killClient();
                break;
        }
    }

    /**
     * Only records the host and starts ClientThread; the connection opens on that thread.
     */
    private void startClient(String ip) {
        this.SERVER_IP = ip;
        readyClient();
    }

    /**
     * Closing the socket makes ClientThread's blocked readLine fail, so its loop ends; the
     * interrupt covers a thread that is not reading.
     */
    private void killClient() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ex) {

            }
            socket = null;
            try {
                clientThread.interrupt();
            } catch (Exception e) {

            }
            clientThread = null;
        }
    }

    /**
     * Does nothing when this device is not a guest, which makes SYNC_OPTIONS harmless while
     * hosting.
     */
    private void sendClientCommand(String command) {
        if (clientThread != null) {
            Logger.log("Client Said --> " + command);
            clientThread.sendCommand(command);
        }
    }

    /**
     * Wraps a plain string reply as "data" for the UI; it is used for connection errors.
     */
    @SuppressWarnings("SameParameterValue")
    private void sendCommandToUi(int type, String command) {
        sendMessageToClient(type, obtainBundle("data", command));
    }

    /**
     * Guest events reach the UI as CLIENT_COMMAND with the event name in "data" and an optional
     * "extra" typed as String, Song or Boolean. A null extra adds no "extra" key.
     */
    private void sendServerCommandForClient(String command, Object extra) {
        Message msg = Message.obtain();
        msg.what = CLIENT_COMMAND;
        Bundle bundle = new Bundle();
        bundle.putString("data", command);
        if (extra instanceof String) {
            bundle.putString("extra", (String) extra);
        } else if (extra instanceof Song) {
            bundle.putSerializable("extra", (Song) extra);
        } else if (extra instanceof Boolean) {
            bundle.putBoolean("extra", (Boolean) extra);
        }
        msg.setData(bundle);
        try {
            client.send(msg);
        } catch (RemoteException ex) {
            Logger.error(ex);
        }
    }

    /**
     * Assumes clientThread is set; it is called from ClientThread's own run and from handshake
     * replies it reads.
     */
    private void sendClientMessage(String message) {
        clientThread.sendCommand(message);
    }

    /**
     * Sends the request for the current handshake step; any other status sends nothing.
     */
    private void clientCommunicate() {
        switch (CLIENT_COMMUNICATE_STATUS) {
            case -1:
                sendClientMessage("DETAILS" + "\t" + Utils.getUserName(this));
                break;
            case 0:
                sendClientMessage("com.cyvolix.chorus.getsong");
                break;
            case 1:
                sendClientMessage("com.cyvolix.chorus.albumart");
                break;
        }
    }

    /**
     * Status -1, 0 and 1 mean a handshake reply is expected; once the handshake finishes the
     * status is 3, and every line is a host broadcast.
     */
    private void handleServerResponseForClient(String response) {
        if (CLIENT_COMMUNICATE_STATUS <= 2) {
            clientResponse(response);
        } else {
            otherResponse(response);
        }
    }

    /**
     * Each reply advances the handshake by one step. The "Welcome" answer to DETAILS matches no
     * case and only advances the status.
     */
    private void clientResponse(String response) {
        switch (CLIENT_COMMUNICATE_STATUS) {
            // The line is "title\tartist\tlengthMs\tsdk\talbum", for example
            // "Song\tArtist\t215000\t21\tAlbum", giving a length of 215000 ms. Field 3 is not
            // read. A line with too few fields sends the same request again without advancing.
            case 0:
                try {
                    currentSong = new Song();
                    currentSong.setTitle(response.split("\t")[0]);
                    currentSong.setArtist(response.split("\t")[1]);
                    currentSong.setTrackLengthInMillis(Long.parseLong(response.split("\t")[2]));
                    currentSong.setTrackLength(Song.milliSecondsToTimer(currentSong.getTrackLengthInMillis()));
                    currentSong.setAlbum(response.split("\t")[4]);
                    sendServerCommandForClient(SONG_DETAILS, currentSong);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    clientCommunicate();
                    return;
                }
                break;
            // The line is the host's album-art MD5 in hex, passed to the UI unchanged.
            case 1:
                sendServerCommandForClient(ALBUM_ART_DETAILS, response);
                break;
        }
        // Status moves 0 to 1 to ask for album art; from 1 it reaches 2, playback starts from the
        // host, and it moves to 3 so later lines go to otherResponse.
        CLIENT_COMMUNICATE_STATUS++;
        if (CLIENT_COMMUNICATE_STATUS < 2) {
            clientCommunicate();
        } else {
            preparePlayer(SERVER_IP);
            CLIENT_COMMUNICATE_STATUS++;
        }
    }

    /**
     * Exact matches are tested before the prefix matches, so the bare "nextsong" broadcast is
     * handled before the "nextsong\t<bool>" reply.
     */
    private void otherResponse(String response) {
        // The host removed this guest: the UI is told, then playback and the connection stop.
        if (response.equals("com.cyvolix.chorus.kicked")) {
            sendServerCommandForClient("com.cyvolix.chorus.kicked", null);
            killMediaPlayer();
            killClient();
        } else if (response.equals("com.cyvolix.chorus.seeknow")) {
            clientThread.sendCommand("com.cyvolix.chorus.requestsync");
        } else if (response.equals("com.cyvolix.chorus.stop")) {
            sendServerCommandForClient("com.cyvolix.chorus.stop", null);
            killMediaPlayer();
            killClient();
        } else if (response.startsWith("com.cyvolix.chorus.changeplaystate")) {
            if (songLoader != null) {
                if (response.split("\t")[1].equalsIgnoreCase(String.valueOf(true))) {
                    songLoader.startPlayer();
                } else {
                    songLoader.pausePlayer();
                }
                sendServerCommandForClient("com.cyvolix.chorus.changeplaystate", isPlaying);
            }
        } else if (response.equals("com.cyvolix.chorus.nextsong")) {
            if (songLoader != null) {
                songLoader.seekTo(currentSong.getTrackLengthInMillis() * 1000L);
            }
        } else if (response.equals("com.cyvolix.chorus.redownload")) {
            CLIENT_COMMUNICATE_STATUS = 0;
            sendMessageToClient(SONG_COMPLETE, null);
            killMediaPlayer();
        } else if (response.startsWith("com.cyvolix.chorus.nextsong")) {
            if (response.split("\t")[1].equalsIgnoreCase(String.valueOf(true))) {
                CLIENT_COMMUNICATE_STATUS = 0;
                clientCommunicate();
            } else {
                sendServerCommandForClient("com.cyvolix.chorus.stop", null);
                killMediaPlayer();
                killClient();
            }
        } else if (response.startsWith("com.cyvolix.chorus.requestsync")) {
            if (songLoader != null) {
                songLoader.seekTo(Long.parseLong(response.split("\t")[1]));
            }
        }
    }

    /**
     * doInBackground runs loadSong on a pool thread with the one source string. isRunning is true
     * from onPreExecute until a normal finish; a cancelled task gets onCancelled instead of
     * onPostExecute, so it stays true.
     */
    public abstract class SongLoader extends AsyncTask<String, Void, Void> {
        private boolean isRunning;

        public boolean isRunning() {
            return isRunning;
        }

        abstract void loadSong(String dataSource);

        abstract void seekTo(long position);

        abstract void flush();

        abstract void startPlayer();

        abstract void pausePlayer();

        abstract void setVolume(float volume);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isRunning = true;
        }

        @Override
        protected Void doInBackground(String... params) {
            loadSong(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isRunning = false;
        }
    }

    /**
     * loadSong only configures the MediaPlayer and starts prepareAsync, so the AsyncTask ends
     * almost at once. Readiness and the end of the song arrive later through onPrepared and
     * onCompletion.
     */
    public class SongLoaderICS extends SongLoader implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
        private MediaPlayer player;
        private Timer currentPosUpdater;

        @SuppressWarnings("ResultOfMethodCallIgnored")
        @Override
        public void loadSong(String dataSource) {
            try {
                if (player == null) {
                    player = new MediaPlayer();
                }
                // A local path is opened and its descriptor is handed to the player; a URL goes
                // straight to setDataSource.
                if (dataSource.startsWith("/")) {
                    FileInputStream stream = new FileInputStream(new File(dataSource));
                    player.setDataSource(stream.getFD());
                    stream.close();
                } else {
                    player.setDataSource(dataSource);
                }
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                player.prepareAsync();
                // Every 100 ms the timer copies the player's millisecond position into
                // currentTimeMicros, multiplied by 1000. It starts before preparation ends, so
                // early reads may throw IllegalStateException, which the task ignores.
                currentPosUpdater = new Timer();
                currentPosUpdater.scheduleAtFixedRate(getPositionUpdater(), 100, 100);
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        /**
         * Converts microseconds to milliseconds and subtracts the offset: 90,000,000 µs with
         * syncOptions 200 gives 90000 − 200 = 89800 ms.
         */
        @Override
        public void seekTo(long position) {
            if (player != null) {
                player.seekTo((int) (position / 1000) - (int) syncOptions);
            }
        }

        /**
         * Stops only a playing player, then releases it and cancels the position timer; both
         * fields end null, so a second call does nothing.
         */
        @Override
        public void flush() {
            if (player != null) {
                if (isPlaying) player.stop();
                player.release();
            }
            player = null;
            if (currentPosUpdater != null) {
                currentPosUpdater.cancel();
            }
            currentPosUpdater = null;
        }

        /**
         * isPlaying becomes true even when no player exists yet.
         */
        @Override
        public void startPlayer() {
            if (player != null) {
                player.start();
            }
            isPlaying = true;
        }

        @Override
        public void pausePlayer() {
            if (player != null) {
                player.pause();
            }
            isPlaying = false;
        }

        @Override
        public void setVolume(float volume) {
            if (player != null) {
                player.setVolume(volume, volume);
            }
        }

        /**
         * Tells the UI the song ended, sends SYNC_OPTIONS with no bundle, then clears the offset
         * for the next song.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            sendMessageToClient(SONG_COMPLETE, null);
            sendMessageToClient(SYNC_OPTIONS, null);
            syncOptions = 0;
        }

        /**
         * Returning false makes MediaPlayer call onCompletion next, so an error is treated as the
         * end of the song.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }

        /**
         * Readiness goes straight to playerReady, which requests focus and starts this player.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            playerReady();
        }

        private TimerTask getPositionUpdater() {
            return new TimerTask() {
                @Override
                public void run() {
                    if (player != null) {
                        try {
                            currentTimeMicros = player.getCurrentPosition() * 1000L;
                        } catch (IllegalStateException ex) {

                        }
                    }
                }
            };
        }
    }

    /**
     * Decodes the song itself on the AsyncTask thread. The loop feeds extractor samples to a
     * MediaCodec and writes the PCM output to a streaming AudioTrack. It sleeps while paused and
     * ends at end of stream, after ten rounds with no audio, or on cancel. The end of the song is
     * reported from onPostExecute.
     */
    @TargetApi(16)
    public class SongLoaderJellyBean extends SongLoader {

        private AudioTrack player;
        private MediaCodec codec;
        private MediaExtractor extractor;

        @SuppressLint("NewApi")
        @Override
        public void loadSong(String dataSource) {
            // Opening the source directly is tried first. If that fails, the whole file is
            // downloaded from the host root, which the host answers with the current song. The
            // copy goes to cache/stream.mp3 and is opened from there.
            extractor = new MediaExtractor();
            try {
                extractor.setDataSource(dataSource);
            } catch (Exception ex) {
                Logger.log(ex);
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = new URL("http://" + SERVER_IP + ":8080/").openConnection().getInputStream();
                    fos = new FileOutputStream(new File(getCacheDir() + "/stream.mp3"));
                    int read;
                    byte[] b = new byte[16384];
                    while ((read = is.read(b)) != -1) {
                        if (read > 0) {
                            fos.write(b, 0, read);
                            fos.flush();
                        }
                    }
                    is.close();
                    fos.close();
                    extractor.setDataSource(getCacheDir() + "/stream.mp3");
                } catch (Exception ex_) {
                    Logger.error(ex_);
                    safeClose(is);
                    safeClose(fos);
                    return;
                }
            }
            try {
                // Track 0 is taken as the audio track. If no decoder can be created, codec stays
                // null, the task ends without playing, and onPostExecute still reports completion.
                codec = MediaCodec.createDecoderByType(extractor.getTrackFormat(0).getString(MediaFormat.KEY_MIME));
            } catch (IOException ex) {
                Logger.error(ex);
            }
            if (codec != null) {
                codec.configure(extractor.getTrackFormat(0), null, null, 0);
                codec.start();

                if (player == null) {
                    // The AudioTrack uses 16-bit PCM at the track's sample rate: mono for one
                    // channel, stereo otherwise. Its buffer is the minimum size for that format.
                    player = new AudioTrack(AudioManager.STREAM_MUSIC,
                            extractor.getTrackFormat(0).getInteger(MediaFormat.KEY_SAMPLE_RATE),
                            extractor.getTrackFormat(0).getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            AudioTrack.getMinBufferSize(extractor.getTrackFormat(0).getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                    extractor.getTrackFormat(0).getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                                    AudioFormat.ENCODING_PCM_16BIT),
                            AudioTrack.MODE_STREAM);
                } else {
                    player.setPlaybackRate(extractor.getTrackFormat(0).getInteger(MediaFormat.KEY_SAMPLE_RATE));
                }

                // A song stopped while it opened goes no further: playerReady starts the service's
                // loader, which is another one by now, or none.
                if (isCancelled()) {
                    flush();
                    return;
                }
                // playerReady starts the AudioTrack through startPlayer, which sets isPlaying, so
                // the wait loop below does not hold the first pass.
                playerReady();
                extractor.selectTrack(0);

                // start decoding
                final long kTimeOutUs = 1000;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean sawInputEOS = false;
                boolean sawOutputEOS = false;
                // Counts loop rounds without non-empty output and is reset whenever audio comes
                // out; ten rounds in a row end decoding.
                int noOutputCounter = 0;
                int noOutputCounterLimit = 10;


                while (!sawOutputEOS && noOutputCounter < noOutputCounterLimit) {
                    // Pause is a 10 ms sleep poll; a cancel also ends the wait so the loop can
                    // exit.
                    while (!isPlaying && !isCancelled()) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception ex) {

                        }
                    }
                    if (isCancelled()) {
                        break;
                    }
                    noOutputCounter++;
                    // read a buffer before feeding it to the decoder
                    if (!sawInputEOS) {
                        int inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);
                        if (inputBufIndex >= 0) {
                            ByteBuffer dstBuf;
                            if (Utils.hasLollipop()) {
                                dstBuf = codec.getInputBuffer(inputBufIndex);
                            } else {
                                dstBuf = codec.getInputBuffers()[inputBufIndex];
                            }
                            // A negative size marks the end of input. An empty buffer is then
                            // queued with the end-of-stream flag so the decoder can drain.
                            // currentTimeMicros tracks the sample just read, which runs slightly
                            // ahead of what is heard.
                            int sampleSize = extractor.readSampleData(dstBuf, 0);
                            long presentationTimeUs = 0;
                            if (sampleSize < 0) {
                                sawInputEOS = true;
                                sampleSize = 0;
                            } else {
                                currentTimeMicros = extractor.getSampleTime();
                            }
                            // Presentation time is always 0, since output is written straight to
                            // the AudioTrack rather than scheduled by timestamp.
                            codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            if (!sawInputEOS)
                                extractor.advance();
                        }
                    } // !sawInputEOS

                    // Negative results, such as a timeout or a format or buffer change, are
                    // skipped, and the loop tries again.
                    int res = codec.dequeueOutputBuffer(info, kTimeOutUs);
                    if (res >= 0) {
                        if (info.size > 0) {
                            noOutputCounter = 0;
                        }
                        ByteBuffer outputBuffer;
                        if (Utils.hasLollipop()) {
                            outputBuffer = codec.getOutputBuffer(res);
                        } else {
                            outputBuffer = codec.getOutputBuffers()[res];
                        }
                        // The PCM is copied out before the buffer is released. In stream mode,
                        // AudioTrack.write blocks until the data is queued, which paces decoding
                        // to playback.
                        final byte[] chunk = new byte[info.size];
                        outputBuffer.get(chunk);
                        outputBuffer.clear();
                        if (chunk.length > 0) {
                            player.write(chunk, 0, chunk.length);
                        }
                        codec.releaseOutputBuffer(res, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sawOutputEOS = true;
                        }
                    }
                } // while (!sawOutputEOS && noOutputCounter < noOutputCounterLimit)
                // Releases extractor, codec and track after a normal end or a cancel;
                // onPostExecute then runs only if the task was not cancelled.
                flush();
            }
        }

        /**
         * Adds the offset in microseconds, so 90,000,000 with syncOptions 200 seeks to 90,200,000.
         * It lands on the next sync sample, and the decode loop picks it up on its next read.
         */
        @Override
        public void seekTo(long position) {
            if (extractor != null) {
                extractor.seekTo(syncOptions * 1000 + position, MediaExtractor.SEEK_TO_NEXT_SYNC);
            }
        }

        /**
         * Clears isPlaying first, then releases each resource and nulls it, so repeated calls are
         * harmless.
         */
        @Override
        public void flush() {
            isPlaying = false;
            if (extractor != null) {
                extractor.release();
            }
            extractor = null;
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            codec = null;
            if (player != null) {
                player.flush();
                player.release();
            }
            player = null;
        }

        /**
         * With no AudioTrack yet, isPlaying is left unchanged, unlike the ICS loader.
         */
        @Override
        public void pausePlayer() {
            if (player != null) {
                isPlaying = false;
                player.pause();
            }
        }

        @Override
        public void startPlayer() {
            if (player != null) {
                isPlaying = true;
                player.play();
            }
        }

        /**
         * Calls the player without a null check; callers reach it only through the focus listener
         * while a song is playing.
         */
        @SuppressLint("NewApi")
        @Override
        @SuppressWarnings("deprecation")
        public void setVolume(float volume) {
            if (Utils.hasLollipop()) {
                player.setVolume(volume);
            } else {
                player.setStereoVolume(volume, volume);
            }
        }

        /**
         * Runs only after a normal finish. It reports the end to the UI, removes any downloaded
         * cache copy and clears the offset.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Logger.log("Song Complete!");
            sendMessageToClient(SONG_COMPLETE, null);
            sendMessageToClient(SYNC_OPTIONS, null);
            if (new File(getCacheDir() + "/stream.mp3").exists()) {
                new File(getCacheDir() + "/stream.mp3").delete();
            }
            syncOptions = 0;
        }
    }

    /**
     * Holds the service weakly so queued messages do not keep it alive; get() is assumed to return
     * the live service.
     */
    private static class ClientHandler extends Handler {
        private WeakReference<MusicPlayerService> serviceWeakReference;

        public ClientHandler(MusicPlayerService service) {
            this.serviceWeakReference = new WeakReference<MusicPlayerService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            serviceWeakReference.get().handleMessage(msg);
        }
    }

    /**
     * Serves one accepted socket. Lines starting with GET get an HTTP response for the song or
     * album art, after which the connection ends; other lines are protocol commands answered on
     * the same connection.
     */
    private class HandleClient extends Thread {
        private BufferedReader inputStream;
        private OutputStream outputStream;
        private PrintWriter writer;
        private Socket socket;
        /**
         * Byte range from the request's Range header; -1 means the bound was not given.
         */
        private long rangeStart = -1;
        private long rangeEnd = -1;
        private InetAddress address;
        private int PORT;


        public HandleClient(User user) {
            inputStream = new BufferedReader(new InputStreamReader(user.getInputStream()));
            outputStream = user.getOutputStream();
            writer = user.getPrintWriter();
            socket = user.getSocket();
            address = socket.getInetAddress();
            PORT = socket.getPort();
        }

        @Override
        public void run() {
            // The inner loop reads until end of stream or a GET, then the guest is removed and the
            // outer loop breaks. After an exception the socket is closed by removeClient, so the
            // next pass skips the inner loop and breaks.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    while (socket != null && !socket.isClosed() && socket.isConnected()) {
                        String request = inputStream.readLine();
                        if (request == null) {
                            break;
                        }
                        Logger.log("Request: " + request);
                        // Header lines are read until a blank one. "Range: bytes=100-" gives start
                        // 100 and end -1, while "Range: bytes=100-199" gives 100 and 199.
                        if (request.startsWith("GET")) {
                            String read;
                            do {
                                read = inputStream.readLine();
                                if (read.startsWith("Content-Range:") || read.startsWith("Range:")) {
                                    read = read.substring(read.indexOf("bytes") + 6);
                                    String[] data = read.split("-");
                                    rangeStart = Long.parseLong(data[0]);
                                    rangeEnd = data.length == 1 ? -1 : Long.parseLong(data[1]);
                                }
                            } while (read.length() > 1);
                        }
                        sendResponse(request);
                        if (request.contains("GET")) {
                            break;
                        }
                    }

                    // Every connection passes here on close, downloads included. stopSelf ends the
                    // service only once nothing is bound.
                    rangeStart = -1;
                    rangeEnd = -1;
                    removeClient(socket);
                    if (activeClients.size() == 0) {
                        stopSelf();
                    }
                    break;
                } catch (Exception ex) {
                    Logger.error(ex);
                    removeClient(socket);
                }
            }
            safeClose(inputStream);
            safeClose(outputStream);
        }

        private void sendResponse(String request) throws IOException {
            // The art is encoded as PNG at full quality and sent with a 200 header, then streamed
            // in 32 KB chunks. The socket is closed afterwards.
            if (request.contains("com.cyvolix.chorus.albumart") && request.contains("GET")) {
                Bitmap bmp = Song.getAlbumArt(getApplicationContext(), currentSong.getAlbumArtPath(), currentSong.getPath());
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, buffer);

                ByteArrayInputStream fis = new ByteArrayInputStream(buffer.toByteArray());

                writer.print("HTTP/1.1 200 OK" + " \r\n");
                writer.print("Date: " + (new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US).format(new Date())) + "\r\n");
                writer.print("Accept-Ranges: bytes\r\n");
                writer.print("Content-Length: " + buffer.toByteArray().length + "\r\n");
                writer.print("Content-Type: image/png" + "\r\n");
                writer.print("\r\n");
                writer.flush();
                int count;
                int BUFFER_SIZE = 1024 * 32;
                byte[] buff = new byte[BUFFER_SIZE];
                // For a ByteArrayInputStream this is the full PNG length, counted down as chunks
                // are written.
                int pending = fis.available();
                while (pending > 0) {
                    count = fis.read(buff, 0, pending > BUFFER_SIZE ? BUFFER_SIZE : pending);
                    if (count > 0 && !socket.isClosed() && socket.isConnected()) {
                        outputStream.write(buff, 0, count);
                        outputStream.flush();
                    } else {
                        break;
                    }
                    pending -= count;
                }
                outputStream.flush();
                safeClose(fis);
                safeClose(buffer);
                safeClose(outputStream);
                socket.close();
                bmp.recycle();
                return;
            } else if (request.contains("GET")) {
                // A missing end becomes the last byte, and available is overridden to the range
                // length. A 1000-byte file asked for bytes=100- gets end 999, and 999 − 100 + 1 =
                // 900 bytes with status 206. Without a range it gets all 1000 bytes with 200.
                File f = new File(currentSong.getPath());
                rangeEnd = rangeEnd == -1 ? (int) f.length() - 1 : rangeEnd;
                FileInputStream fis = new FileInputStream(currentSong.getPath()) {
                    @Override
                    public int available() throws IOException {
                        return (int) ((rangeEnd - (rangeStart == -1 ? 0 : rangeStart)) + 1);
                    }
                };

                writer.print("HTTP/1.1 " + (rangeStart == -1 ? "200 OK" : "206 Partial Content") + " \r\n");
                writer.print("Date: " + (new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US).format(new Date())) + "\r\n");
                writer.print("Accept-Ranges: bytes \r\n");
                writer.print("Content-Type: " + currentSong.getMimeType() + " \r\n");
                writer.print("Content-Length: " + fis.available() + "\r\n");
                writer.print("\r\n");
                writer.flush();
                if (rangeStart > 0) {
                    fis.skip(rangeStart);
                }
                int BUFFER_SIZE = 1024 * 16;
                int count;
                // pending starts at the range length, so reading stops at rangeEnd even though the
                // file continues.
                int pending = fis.available();
                byte[] buff = new byte[BUFFER_SIZE];
                while (pending > 0) {
                    count = fis.read(buff, 0, pending > BUFFER_SIZE ? BUFFER_SIZE : pending);
                    if (count > 0) {
                        try {
                            outputStream.write(buff, 0, count);
                        } catch (Exception ignored) {
                            // The client has gone: the rest is not read.
                            break;
                        }
                    } else {
                        break;
                    }
                    pending -= count;
                }
                outputStream.flush();
                safeClose(fis);
                return;
            } else if (request.contains("DETAILS")) {
                String userName = request.split("\t")[1];
                addClient(socket);
                activeClients.get(address.getHostAddress() + ":" + PORT).setUserName(userName);
                sendUserData();
                writer.println("Welcome");
            } else if (request.equals("com.cyvolix.chorus.getsong")) {
                writer.println((currentSong.getTitle() + "\t" + currentSong.getArtist() + "\t" + currentSong.getTrackLengthInMillis() + "\t" + Build.VERSION.SDK_INT + "\t" + currentSong.getAlbum()));
            } else if (request.equals("com.cyvolix.chorus.albumart")) {
                try {
                    MessageDigest algo = MessageDigest.getInstance("MD5");
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    Bitmap bitmap = Song.getAlbumArt(getApplicationContext(), currentSong.getAlbumArtPath(), currentSong.getPath());
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    writer.println(MD5ToString(algo.digest(bos.toByteArray())));
                    bitmap.recycle();
                } catch (NoSuchAlgorithmException ex) {
                    Logger.error(ex);
                }
            } else if (request.equals("com.cyvolix.chorus.requestsync") || request.equals("com.cyvolix.chorus.ios.sync")) {
                writer.println("com.cyvolix.chorus.requestsync\t" + currentTimeMicros);
            } else if (request.equals("com.cyvolix.chorus.nextsong")) {
                writer.println("com.cyvolix.chorus.nextsong" + "\t" + nextSong);
            } else if (request.equals("com.cyvolix.chorus.timestamp")) {
                writer.println(System.currentTimeMillis());
            }
            writer.flush();
            outputStream.flush();
        }
    }

    /**
     * Binds port 8080 and accepts connections until interrupted, starting one HandleClient thread
     * per socket.
     */
    private class ServerThread extends Thread {
        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket(8080);
                serverSocket.setReceiveBufferSize(1024 * 16);
            } catch (IOException ex) {
                Logger.error(ex);
                // Without the port there is nothing to accept on.
                return;
            }
            // After killServer closes the socket, accept fails and client stays null; the loop
            // ends once the interrupt flag is seen.
            while (!Thread.currentThread().isInterrupted()) {
                Socket client = null;
                try {
                    client = serverSocket.accept();
                } catch (Exception ignored) {
                }
                if (client != null) {
                    try {
                        client.setKeepAlive(true);
                        client.setSendBufferSize(1024 * 16);
                        client.setReceiveBufferSize(1024 * 16);
                        client.setTcpNoDelay(true);
                        (new HandleClient(new User(client))).start();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Connects only when no socket exists. It then reads host lines until the connection ends, and
     * a null or "null" line stops playback and disconnects. Read errors are swallowed, and the
     * loop rechecks the socket state. On exit the socket and streams are closed and cleared.
     */
    private class ClientThread extends Thread {
        @Override
        public void run() {
            if (socket == null) {
                try {
                    socket = new Socket(SERVER_IP, 8080);
                    socket.setKeepAlive(true);
                    socket.setReceiveBufferSize(1024 * 16);
                    socket.setSendBufferSize(1024 * 16);
                    socket.setTcpNoDelay(true);
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // The writer flushes on every println, so each command leaves immediately.
                    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                    clientCommunicate();
                } catch (Exception ex) {
                    Logger.error(ex);
                    // A failed connect is reported to the UI as CLIENT_COMMAND "error", and socket
                    // stays null so the read loop is skipped.
                    sendCommandToUi(CLIENT_COMMAND, "error");
                    socket = null;
                }
            }
            if (socket != null) {
                while (!Thread.currentThread().isInterrupted() && socket.isConnected() && !socket.isClosed()) {
                    try {
                        if (socket != null) {
                            String response = reader.readLine();
                            if (response == null || response.equals("null")) {
                                sendServerCommandForClient("com.cyvolix.chorus.stop", null);
                                killMediaPlayer();
                                killClient();
                                break;
                            }
                            Logger.log("Server Said --> " + response);
                            handleServerResponseForClient(response);
                        } else {
                            break;
                        }
                    } catch (Exception ignored) {

                    }
                }
                try {
                    socket.close();
                    writer.close();
                    reader.close();
                    socket = null;
                    writer = null;
                    reader = null;
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Called from the main thread and from this thread; errors, including a writer not yet
         * created, are ignored.
         */
        public void sendCommand(String command) {
            try {
                writer.println(command);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Listens for discovery datagrams on UDP port 4747 and answers each one at the sender's
     * address and port with this device's user name.
     */
    private class UDPLocator extends Thread {
        private DatagramSocket server;

        @Override
        public void run() {
            try {
                server = new DatagramSocket(4747);
            } catch (Exception ex) {
                Logger.error(ex);
                return;
            }

            while (!Thread.currentThread().isInterrupted()) {
                // A fresh 1024-byte buffer per packet; longer datagrams are truncated.
                byte[] buff = new byte[1024];
                DatagramPacket receive = new DatagramPacket(buff, 0, buff.length);
                try {
                    server.receive(receive);
                } catch (Exception ex) {
                    Logger.error(ex);
                    // killServer closed the socket
                    break;
                }
                Logger.log("Client joined!");
                if (receive.getData() != null) {
                    Logger.log(new String(receive.getData()).trim() + " " + receive.getAddress().getHostAddress() + ":" + receive.getPort());
                }
                // The same reply is sent three times; the asker finds the host as long as any one
                // copy arrives.
                byte[] data = Utils.getUserName(MusicPlayerService.this.getApplicationContext()).getBytes();
                DatagramPacket send = new DatagramPacket(data, 0, data.length, receive.getAddress(), receive.getPort());
                try {
                    server.send(send);
                    server.send(send);
                    server.send(send);
                    Logger.log("Send successful");
                } catch (Exception ex) {
                    Logger.error(ex);
                }
            }
            server.close();
        }
    }
}
