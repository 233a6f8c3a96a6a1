/*
 * Base class for the Robolectric tests. Before each test it clears the process-wide MediaPlayer
 * and PlaylistUtils singletons, binds a real MusicPlayerService, registers the MediaStore
 * provider, and installs an audio/mpeg decoder that records songs by their sample letter and can
 * hold on one. After each test it waits for the song loader and the server thread, tears down the
 * start activity and the service, and then fails if any background thread threw.
 */
package com.cyvolix.chorus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.cyvolix.chorus.utils.MediaPlayer;
import com.cyvolix.chorus.utils.PlaylistUtils;
import com.cyvolix.chorus.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;

import mediastore.MediaStoreProvider;

/**
 * The host's part for every test: a fresh process state, the bound service, the MediaStore
 * stand-in, songs with their decoded audio, and a Wi-Fi address on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChorusTest {
    protected Application app;
    protected MusicPlayerService service;
    /**
     * Set by start; teardown finishes and destroys this activity only when the test started the
     * app.
     */
    protected ActivityController<StartActivity> controller;
    /**
     * The songs the decoder was fed, by their samples' letter, and the song it holds on. Static:
     * Robolectric keeps the first decoder registered for a type.
     */
    protected static final StringBuffer played = new StringBuffer();
    /**
     * The decoder spins while the song being decoded has this letter, and 0 holds nothing. It is
     * volatile because the test thread writes it and the decoder thread reads it.
     */
    protected static volatile char hold;
    /** What made a thread of the app's die, as it would end the app on a phone. */
    private static volatile Throwable crash;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MediaPlayer and PlaylistUtils live as long as the process: each test is a new start.
        setField(MediaPlayer.class, null, "instance", null);
        setField(PlaylistUtils.class, null, "mInstance", null);
        MediaPlayer.syncValue = 0;
        played.setLength(0);
        hold = 0;
        crash = null;
        // An uncaught throw on any app thread is kept here instead of being lost, and it is
        // reported once the test has ended.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        service = Robolectric.setupService(MusicPlayerService.class);
        // When the app binds to MusicPlayerService it gets this service's binder, so activities
        // talk to the same instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class), service.onBind(null));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // The first byte names the song, because addSong fills every sample with the
                // title's first letter. It is read with an absolute get, so the buffer's position
                // is unchanged for the copy below. An empty buffer gives 0 and is dropped.
                char song = in.hasRemaining() ? (char) in.get(in.position()) : 0;
                if (song == 0) {
                    return;
                }
                // A letter is appended only when it differs from the last one, so buffers Z, Z, A
                // add Z and then A: played records the order of songs, not of buffers.
                if (played.length() == 0 || played.charAt(played.length() - 1) != song) {
                    played.append(song);
                }
                // Polls every 5 ms until the test changes hold; if the thread is interrupted, the
                // buffer is abandoned with no output.
                while (hold == song) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                out.put(in);
            }
        }));
    }

    @After
    public void tearDownHost() throws Exception {
        // A held song plays to its end first, so that no decoder of this test runs into the next.
        hold = 0;
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A null loader and a FINISHED loader both count as idle.
                Object loader = getField(MusicPlayerService.class, service, "songLoader");
                return loader == null || ((AsyncTask<?, ?, ?>) loader).getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        if (controller != null) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        // A host's sockets open on a thread of their own: wait for them, so that they close.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Thread thread = (Thread) getField(MusicPlayerService.class, service, "serverThread");
                // Passes when there is no server thread, when it has ended, or when serverSocket
                // has been set.
                return thread == null || !thread.isAlive() || getField(MusicPlayerService.class, service, "serverSocket") != null;
            }
        });
        // onDestroy is called directly because the test, not the platform, created the service.
        service.onDestroy();
        // This check runs last, so cleanup still happens and a crash from any point in the test is
        // reported.
        if (crash != null) {
            throw new AssertionError("a thread crashed", crash);
        }
    }

    /**
     * Launches the app as a returning user, whose name is already saved.
     */
    protected StartActivity start() {
        Utils.setUserName(app, "Tester");
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * A song file on external storage, known to MediaStore and decodable.
     */
    protected String addSong(String title, boolean isMusic) throws Exception {
        // The file is named after the title, so titles must be unique within a test.
        File file = new File(Environment.getExternalStorageDirectory(), title + ".mp3");
        file.getParentFile().mkdirs();
        // Each song's samples are its title's first letter, so a decoder can tell songs apart.
        byte[] data = new byte[2048];
        // Each song is 2048 bytes of one letter, so "Bravo" is all 'B'; two titles with the same
        // first letter look alike to the decoder.
        Arrays.fill(data, (byte) title.charAt(0));
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, "Artist " + title);
        values.put(MediaStore.Audio.Media.ALBUM, "Album");
        values.put(MediaStore.Audio.Media.DURATION, 61000);
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        // IS_MUSIC 0 lets a test add a file that the song list should leave out.
        values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic ? 1 : 0);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The same bytes are registered as the extractor's track for this path, so playback
        // decodes the letter pattern.
        addAudio(file.getPath(), data);
        return file.getPath();
    }

    protected void addAudio(String source, byte[] data) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), data);
    }

    /**
     * Makes the Wi-Fi manager report the given address and the connectivity manager report a
     * connected Wi-Fi network, so code that reads either one sees the device on Wi-Fi.
     */
    protected void connectWifi(String ip) throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifiManager).setConnectionInfo(info);
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work that crosses threads and sockets.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Allows ten seconds of real time; each round drains the main looper and then sleeps 20 ms
        // so that other threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Reads a declared field by reflection; a null target reads a static field, and a name the
     * class does not declare throws.
     */
    protected static Object getField(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    protected static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
