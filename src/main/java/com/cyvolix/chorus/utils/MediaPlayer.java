/*
 * Acts as the app-wide front end to MusicPlayerService. start binds the service,
 * onServiceConnected sends WELCOME carrying the reply Messenger, and after that commands go out
 * through sendMessage while replies come back through ServiceHandler into handleMessage. Playback
 * commands move the cursor of the shared PlaylistUtils queue, then send START, PAUSE, SEEK_TO,
 * CHANGE_STATE or NEXT_SONG with Bundles built by obtainBundle. The same channel carries host and
 * client session traffic: runHost and startClient switch modes, and incoming CLIENT_COMMAND
 * strings are dispatched to ServerCallbacks and MediaPlayerCallbacks. isPlaying is set both when
 * commands go out and when replies arrive, while currentTimeMicros comes only from position
 * replies.
 */
package com.cyvolix.chorus.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cyvolix.chorus.MusicPlayerService;
import com.cyvolix.chorus.model.Song;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayer {

    /**
     * Created lazily by getMediaPlayer; PlaylistUtils also reaches it to read the repeat mode.
     */
    private static MediaPlayer instance;

    /**
     * Host address stored by startClient, used only to build the album-art URL when an
     * albumArtDetails command arrives.
     */
    private String clientIp;

    /**
     * Written only from CURRENT_SONG_POSITION replies; reset and stop leave it at its last value.
     */
    private long currentTimeMicros;

    /**
     * Read by nextSong and by PlaylistUtils.getNextSongIndex to decide whether the queue stops,
     * wraps or repeats.
     */
    private REPEAT_MODE repeatMode = REPEAT_MODE.NONE;

    /**
     * send stays null until onServiceConnected, and until then sendMessage drops everything;
     * receive is handed to the service in WELCOME so its replies reach handleMessage.
     */
    private Messenger send;
    private Messenger receive;

    /**
     * Flipped by changeState and CHANGE_STATE, set by PREPARED and by a host's changeplaystate
     * command, and cleared by pause, reset and stop.
     */
    private boolean isPlaying;
    /**
     * Set by startPlaying, cleared by reset and stop, and read only through isCommandReceived.
     */
    private boolean commandReceived;

    private MediaPlayerCallbacks mediaPlayerCallbacks;
    private UserDataCallback userDataCallback;

    /**
     * Non-null only while a position poll is scheduled; reset and stop cancel it and null it so
     * the next PREPARED can start a fresh one.
     */
    private Timer currentPositionUpdater;

    private ServerCallbacks serverCallbacks;

    /**
     * isHosted is set by runHost and cleared by stopHost and stop; isHostingStarted only records
     * that start has been called.
     */
    private boolean isHosted, isHostingStarted;

    /**
     * Kept static so it can be written without an instance. SYNC_OPTIONS from the service sets it
     * back to 0, and syncOptionsComplete sends its current value.
     */
    public static long syncValue = 0L;

    /**
     * Playback UI hooks; handleMessage, changeState, play, startPlaying and reset call them
     * directly, so they must be set before any of these run.
     */
    public interface MediaPlayerCallbacks {
        void changeState();

        void clientNextSong();

        void resetUI();

        void serverNextSong();
    }

    /**
     * Session hooks driven by handleClientCommand, plus joinComplete from PREPARED in client mode.
     */
    public interface ServerCallbacks {
        void noHostFound();

        void stop();

        void updateUIForSong();

        void kicked();

        void joinComplete();

        /**
         * isDefault is true with a null bitmap when the host reports no art, and false with the
         * decoded download otherwise.
         */
        void albumArtAvailable(Bitmap bitmap, boolean isDefault);
    }

    public interface UserDataCallback {
        void dataAvailable(String[] data);
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized MediaPlayer getMediaPlayer() {
        if (instance == null) {
            instance = new MediaPlayer();
        }
        return instance;
    }

    /**
     * The reply Messenger exists from construction, so onServiceConnected can always attach it to
     * WELCOME; its Handler binds to the Looper of the thread that first calls getMediaPlayer.
     */
    private MediaPlayer() {
        receive = new Messenger(new ServiceHandler(this));
    }

    /**
     * Holds the player weakly so the Handler does not keep it alive, and forwards every message to
     * MediaPlayer.handleMessage.
     */
    private static class ServiceHandler extends Handler {
        private WeakReference<MediaPlayer> mediaPlayer;

        public ServiceHandler(MediaPlayer mediaPlayer) {
            this.mediaPlayer = new WeakReference<MediaPlayer>(mediaPlayer);
        }

        @Override
        public void handleMessage(Message msg) {
            mediaPlayer.get().handleMessage(msg);
        }
    }

    /**
     * The same connection object is used by bindService in start and unbindService in stop; a
     * disconnect leaves send as it was.
     */
    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            send = new Messenger(service);
            try {
                // register our messenger with the service so it can reply
                Message msg = Message.obtain(null, MusicPlayerService.WELCOME);
                msg.replyTo = receive;
                send.send(msg);
            } catch (RemoteException ignored) {
            }
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    // message codes are shared with MusicPlayerService
    private void handleMessage(Message msg) {
        // Codes not listed are ignored.
        switch (msg.what) {
            case MusicPlayerService.PREPARED: {
                isPlaying = true;
                // Only one poller exists per session, so a repeated PREPARED does not stack timers.
                // The poller fires every 100 ms after a 100 ms delay, and each tick sends
                // CURRENT_SONG_POSITION, whose reply updates currentTimeMicros.
                if (currentPositionUpdater == null) {
                    currentPositionUpdater = new Timer();
                    currentPositionUpdater.scheduleAtFixedRate(getCurrentPositionUpdater(), 100, 100);
                }
                // In client mode PREPARED also marks the end of joining, so joinComplete fires on
                // each PREPARED while not hosting.
                if (!isHosted()) {
                    if (getServerCallbacks() != null) {
                        getServerCallbacks().joinComplete();
                    }
                }
                break;
            }
            case MusicPlayerService.CHANGE_STATE: {
                // This toggles instead of reading a value from the message, so each CHANGE_STATE
                // flips the local flag exactly once.
                isPlaying = !isPlaying;
                mediaPlayerCallbacks.changeState();
                break;
            }
            case MusicPlayerService.SONG_COMPLETE: {
                // A host with an empty queue does nothing on completion; otherwise serverNextSong
                // would reset the UI and send NEXT_SONG false.
                if (isHosted() && PlaylistUtils.getCurrentPlaylist().size() == 0) {
                    break;
                }
                // The host picks and starts the next song itself, while a client leaves that to
                // its UI callback.
                if (isHosted()) {
                    serverNextSong();
                } else {
                    mediaPlayerCallbacks.clientNextSong();
                }
                break;
            }
            case MusicPlayerService.CURRENT_SONG_POSITION: {
                // With the 100 ms poll, readers of this value can lag the service by about one
                // poll interval.
                currentTimeMicros = msg.getData().getLong("currentSongPosition");
                break;
            }
            // Both codes carry a command string under "data" and end in handleClientCommand.
            case MusicPlayerService.CLIENT_START:
            case MusicPlayerService.CLIENT_COMMAND: {
                handleClientMessage(msg);
                break;
            }
            // Both reach handleHostMessage, but only USER_DATA is acted on there.
            case MusicPlayerService.HOST_COMMAND:
            case MusicPlayerService.USER_DATA: {
                handleHostMessage(msg);
                break;
            }
            case MusicPlayerService.SYNC_OPTIONS: {
                syncValue = 0;
                break;
            }
        }
    }

    private void handleHostMessage(Message message) {
        if (message.what == MusicPlayerService.USER_DATA) {
            // The payload must be a serializable String array under "data". userDataCallback must
            // be set before USER_DATA arrives.
            userDataCallback.dataAvailable((String[]) message.getData().getSerializable("data"));
        }
    }

    private void handleClientMessage(Message message) {
        String command = message.getData().getString("data");
        handleClientCommand(message, command);
    }

    private Bundle obtainBundle(Object data) {
        return obtainBundle("data", data);
    }

    /**
     * Chooses the typed put for Integer, Song, String, Boolean or Long; any other type, or null,
     * gives an empty Bundle. The one-argument form uses the key "data", so setNextSong(true) sends
     * data=true.
     */
    private Bundle obtainBundle(String key, Object data) {
        Bundle bundle = new Bundle();
        if (data instanceof Integer) {
            bundle.putInt(key, (int) data);
        } else if (data instanceof Song) {
            bundle.putSerializable(key, (Song) data);
        } else if (data instanceof String) {
            bundle.putString(key, (String) data);
        } else if (data instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) data);
        } else if (data instanceof Long) {
            bundle.putLong(key, (Long) data);
        }
        return bundle;
    }

    private void sendMessage(int message) {
        sendMessage(message, null);
    }

    /**
     * Drops the message while unbound and when the remote call fails; the one-argument form passes
     * a null bundle to setData.
     */
    private void sendMessage(int message, Bundle bundle) {
        if (send != null) {
            Message msg = Message.obtain();
            msg.what = message;
            msg.setData(bundle);
            try {
                send.send(msg);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * startService keeps the service alive independent of binding, and bindService with
     * BIND_AUTO_CREATE delivers the connection; isHostingStarted is set before the connection
     * completes.
     */
    public void start(Context context) {
        context.startService(new Intent(context, MusicPlayerService.class));
        context.bindService(new Intent(context, MusicPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        isHostingStarted = true;
    }

    /**
     * Polling is cancelled before unbinding and stopping the service; unbind exceptions, such as
     * when not bound, are swallowed, then the playlist and all session flags are reset.
     */
    public void stop(Context context) {
        if (currentPositionUpdater != null) {
            currentPositionUpdater.cancel();
        }
        currentPositionUpdater = null;
        try {
            context.unbindService(connection);
        } catch (Exception ignored) {
        }
        PlaylistUtils.getCurrentPlaylist().clear();
        context.stopService(new Intent(context, MusicPlayerService.class));
        commandReceived = false;
        isPlaying = false;
        isHostingStarted = false;
        isHosted = false;
    }

    /**
     * Marks the current song as now playing and sends it under "start"; with an empty list
     * getCurrentSong returns the Song stored by setCurrentSong.
     */
    public void startPlaying() {
        commandReceived = true;
        PlaylistUtils.getCurrentPlaylist().getCurrentSong().setNowPlaying(true);
        sendMessage(MusicPlayerService.START, obtainBundle("start", PlaylistUtils.getCurrentPlaylist().getCurrentSong()));
        mediaPlayerCallbacks.serverNextSong();
    }

    public void setMediaPlayerCallbacks(MediaPlayerCallbacks mediaPlayerCallbacks) {
        this.mediaPlayerCallbacks = mediaPlayerCallbacks;
    }

    public MediaPlayerCallbacks getMediaPlayerCallbacks() {
        return mediaPlayerCallbacks;
    }

    /**
     * The cursor moves first so the callback and the START bundle both see the song at position;
     * with shuffle on, setCurrentSongIndex also realigns shuffleIndex.
     */
    public void play(int position) {
        PlaylistUtils.getCurrentPlaylist().setCurrentSongIndex(position);
        mediaPlayerCallbacks.serverNextSong();
        sendMessage(MusicPlayerService.START, obtainBundle("start", PlaylistUtils.getCurrentPlaylist().getCurrentSong()));
    }

    /**
     * Toggles the local flag at once rather than waiting for a reply; a host with an empty queue
     * ignores the call, while a client always sends.
     */
    public void changeState() {
        if (isHosted()) {
            if (PlaylistUtils.getCurrentPlaylist().size() == 0) {
                return;
            }
        }
        sendMessage(MusicPlayerService.CHANGE_STATE);
        isPlaying = !isPlaying;
        mediaPlayerCallbacks.changeState();
    }

    public void pause() {
        if (isHosted()) {
            if (PlaylistUtils.getCurrentPlaylist().size() == 0) {
                return;
            }
        }
        isPlaying = false;
        sendMessage(MusicPlayerService.PAUSE);
    }

    /**
     * The position goes under "seekTo"; previousSong passes 0 to restart the song.
     */
    public void seekTo(int seekPosition) {
        if (isHosted()) {
            if (PlaylistUtils.getCurrentPlaylist().size() == 0) {
                return;
            }
        }
        sendMessage(MusicPlayerService.SEEK_TO, obtainBundle("seekTo", seekPosition));
    }

    public void setRepeatMode(REPEAT_MODE mode) {
        this.repeatMode = mode;
    }

    public REPEAT_MODE getRepeatMode() {
        return repeatMode;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Integer division truncates: 2,599,999 becomes 2599.
     */
    public long getCurrentTimeMillis() {
        return currentTimeMicros / 1000;
    }

    public long getCurrentTimeMicros() {
        return currentTimeMicros;
    }

    /**
     * currentPositionUpdater is null when PREPARED never started the timer, as when audio focus was
     * denied.
     */
    private void reset() {
        isPlaying = false;
        commandReceived = false;
        if (currentPositionUpdater != null) {
            currentPositionUpdater.cancel();
        }
        currentPositionUpdater = null;
        mediaPlayerCallbacks.resetUI();
    }

    /**
     * getNextSongIndex moves the playlist cursor; an index at or past size() means the queue is
     * finished. Example: repeat NONE, unshuffled, 3 songs at index 2 gives 3, so polling stops and
     * NEXT_SONG false is sent.
     */
    private void serverNextSong() {
        int i = PlaylistUtils.getCurrentPlaylist().getNextSongIndex(false);
        if (i >= PlaylistUtils.getCurrentPlaylist().size()) {
            reset();
            setNextSong(false);
        } else {
            // play tells the UI of the new song.
            play(i);
            setNextSong(true);
        }
    }

    /**
     * With repeat NONE it refuses at the end of the order: unshuffled index 4 of 5 songs returns
     * without change. CURRENT and ALL always go on, replaying the same song or wrapping.
     */
    public void nextSong() {
        if (repeatMode == REPEAT_MODE.NONE) {
            if (PlaylistUtils.getCurrentPlaylist().isSongsShuffled()) {
                if (PlaylistUtils.getCurrentPlaylist().getShuffleIndex() + 1 >= PlaylistUtils.getCurrentPlaylist().size()) {
                    return;
                }
            } else {
                if (PlaylistUtils.getCurrentPlaylist().isSongsShuffled() || PlaylistUtils.getCurrentPlaylist().getCurrentSongIndex() + 1 >= PlaylistUtils.getCurrentPlaylist().size()) {
                    return;
                }
            }
        }
        play(PlaylistUtils.getCurrentPlaylist().getNextSongIndex(false));
        setNextSong(true);
    }

    /**
     * A currentTime above 3000 restarts the song with seekTo(0); otherwise it steps back unless
     * already first in the order, so repeat ALL never wraps backwards from here.
     */
    public void previousSong(long currentTime) {
        if (currentTime > 3000) {
            seekTo(0);
        } else {
            if (PlaylistUtils.getCurrentPlaylist().isSongsShuffled()) {
                if (PlaylistUtils.getCurrentPlaylist().getShuffleIndex() - 1 < 0) {
                    return;
                }
            } else {
                if (PlaylistUtils.getCurrentPlaylist().isSongsShuffled() || PlaylistUtils.getCurrentPlaylist().getCurrentSongIndex() - 1 < 0) {
                    return;
                }
            }
            play(PlaylistUtils.getCurrentPlaylist().getNextSongIndex(true));
            setNextSong(true);
        }
    }

    public enum REPEAT_MODE {
        NONE, CURRENT, ALL
    }

    /**
     * A fresh TimerTask per call, since a TimerTask can be scheduled only once; its run executes
     * on the Timer's own thread.
     */
    private TimerTask getCurrentPositionUpdater() {
        return new TimerTask() {
            public void run() {
                // ask the service for the current song position
                sendMessage(MusicPlayerService.CURRENT_SONG_POSITION);
            }
        };
    }

    public boolean isCommandReceived() {
        return commandReceived;
    }

    public void joinServer(String serverIp) {
        sendMessage(MusicPlayerService.JOIN_SERVER, obtainBundle(serverIp));
    }

    private void sendHostMessage(int code, Bundle extras) {
        sendMessage(code, extras);
    }

    public void stopHost() {
        isHosted = false;
        sendMessage(MusicPlayerService.STOP_HOST);
    }

    /**
     * The address is kept for album-art downloads before the service is asked to start client
     * mode.
     */
    public void startClient(String ip) {
        this.clientIp = ip;
        sendMessage(MusicPlayerService.CLIENT_START, obtainBundle(ip));
    }

    public void stopClient() {
        sendMessage(MusicPlayerService.STOP_CLIENT);
    }

    /**
     * Needs a live connection and is a no-op while hosting, so repeated calls send START_SERVER
     * once.
     */
    public void runHost() {
        if (isHosted || send == null) {
            return;
        }
        sendMessage(MusicPlayerService.START_SERVER);
        isHosted = true;
    }

    public boolean isHosted() {
        return isHosted;
    }

    public boolean isHostingStarted() {
        return isHostingStarted;
    }

    public void setServerCallbacks(ServerCallbacks serverCallbacks) {
        this.serverCallbacks = serverCallbacks;
    }

    public void setUserDataCallback(UserDataCallback callback) {
        this.userDataCallback = callback;
    }

    public ServerCallbacks getServerCallbacks() {
        return serverCallbacks;
    }

    /**
     * Commands match exactly, except "error", which ignores case; a null or unknown command does
     * nothing. The "extra" value is a Song, a marker string or a Boolean depending on the command.
     */
    private void handleClientCommand(Message message, String clientCommand) {
        if (clientCommand != null) {
            if (clientCommand.equalsIgnoreCase("error")) {
                serverCallbacks.noHostFound();
            } else if (clientCommand.equals("songDetails")) {
                PlaylistUtils.getCurrentPlaylist().setCurrentSong((Song) message.getData().getSerializable("extra"));
                serverCallbacks.updateUIForSong();
            } else if (clientCommand.equals("albumArtDetails")) {
                // this marker means the host has no album art for the song
                if (message.getData().getString("extra").equals("f2677b72fcd59906bf74401bc111570a")) {
                    serverCallbacks.albumArtAvailable(null, true);
                } else {
                    // The download runs on its own thread, so albumArtAvailable is called off the
                    // handler thread; on failure the error is logged and the callback is not
                    // called.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Fetches from port 8080 on the host address stored by
                                // startClient.
                                URL url = new URL("http://" + MediaPlayer.this.clientIp + ":8080/com.cyvolix.chorus.albumart");
                                InputStream stream = url.openConnection().getInputStream();
                                Bitmap logo = BitmapFactory.decodeStream(stream);
                                stream.close();
                                serverCallbacks.albumArtAvailable(logo, false);
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                    }).start();
                }
            } else if (clientCommand.equals("com.cyvolix.chorus.changeplaystate")) {
                // Unlike CHANGE_STATE, the host sends the exact state here, so the flag is set
                // rather than toggled.
                isPlaying = message.getData().getBoolean("extra");
                mediaPlayerCallbacks.changeState();
            } else if (clientCommand.equals("com.cyvolix.chorus.kicked")) {
                serverCallbacks.kicked();
                // After the UI is told, the service is asked to leave client mode.
                stopClient();
            } else if (clientCommand.equals("com.cyvolix.chorus.stop")) {
                // stop() stops client mode and resets the player.
                serverCallbacks.stop();
            }
        }
    }

    /**
     * Each sends a fixed command string under "data": changePlayState and sendNextSong go as
     * CLIENT_COMMAND, seek and sendNextSongHost as HOST_COMMAND.
     */
    public void changePlayState() {
        sendHostMessage(MusicPlayerService.CLIENT_COMMAND, obtainBundle("com.cyvolix.chorus.changeplaystate"));
    }

    public void seek() {
        sendHostMessage(MusicPlayerService.HOST_COMMAND, obtainBundle("com.cyvolix.chorus.seeknow"));
    }

    public void sendNextSongHost() {
        sendHostMessage(MusicPlayerService.HOST_COMMAND, obtainBundle("com.cyvolix.chorus.nextsong"));
    }

    public void sendNextSong() {
        sendHostMessage(MusicPlayerService.CLIENT_COMMAND, obtainBundle("com.cyvolix.chorus.nextsong"));
    }

    /**
     * replace travels as a Boolean under "data": callers send true after starting a new song and
     * false when the queue has ended.
     */
    public void setNextSong(boolean replace) {
        sendHostMessage(MusicPlayerService.NEXT_SONG, obtainBundle(replace));
    }

    /**
     * A sync request goes out only while the local flag says playing.
     */
    public void syncClient() {
        if (isPlaying()) {
            sendMessage(MusicPlayerService.CLIENT_COMMAND, obtainBundle("com.cyvolix.chorus.requestsync"));
        }
    }

    /**
     * Built by hand because it needs two keys: the target name under "what" and the kick command
     * under "data".
     */
    public void kickUser(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("what", name);
        bundle.putString("data", "com.cyvolix.chorus.kicked");
        sendHostMessage(MusicPlayerService.HOST_COMMAND, bundle);
    }

    public void clientCheckNextSong() {
        sendMessage(MusicPlayerService.CLIENT_COMMAND, obtainBundle("com.cyvolix.chorus.nextsong"));
    }

    public void syncOptionsComplete() {
        sendMessage(MusicPlayerService.SYNC_OPTIONS, obtainBundle("data", syncValue));
    }
}
