/*
 * Saves the current playlist to an M3U file in a chorus folder on external storage and loads such
 * a file back into the current playlist. Saving writes the #EXTM3U header, then for each song an
 * #EXTINF:title line followed by the song's path. Loading clears the current playlist first and
 * skips the header and info lines. It looks up each remaining line as a file path in the
 * MediaStore audio table, adding a Song for each match. getInstance shares one lazily created
 * instance.
 */
package com.cyvolix.chorus.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.cyvolix.chorus.model.Song;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Utility class to save or load m3u playlists.<br/>
 * The saved playlists are stored at $ExternalDir/chorus
 */

public class M3UUtil {

    private static final String M3U_HEADER = "#EXTM3U";
    private static final String M3U_INFORMATION = "#EXTINF";
    private static final String NEW_LINE = "\n";

    private static M3UUtil instance = null;

    public static M3UUtil getInstance() {
        if (instance == null) {
            instance = new M3UUtil();
        }
        return instance;
    }

    /**
     * Returns true only if the folder exists or could be made and every line was written and the
     * file closed; an existing file of that name is overwritten. On any exception the writer is
     * closed quietly and false is returned.
     */
    public boolean savePlaylist(String playlistName) {

        boolean isSaved = false;
        BufferedWriter m3UWriter = null;
        File f = new File(Environment.getExternalStorageDirectory(), "chorus");
        Logger.log(f.getPath());
        if (f.exists() || f.mkdir()) {
            f = new File(f, playlistName + ".m3u");
            Logger.log(f.getPath());
            try {
                m3UWriter = new BufferedWriter(new FileWriter(f));
                m3UWriter.write(M3U_HEADER + NEW_LINE);
                m3UWriter.flush();
                for (Song song : PlaylistUtils.getCurrentPlaylist().getSongs()) {
                    // Each entry is an info line followed by a path line, the shape loadPlaylist
                    // relies on to tell paths from metadata.
                    m3UWriter.write(String.format("%s:%s%s", M3U_INFORMATION, song.getTitle(), NEW_LINE));
                    m3UWriter.write(song.getPath() + NEW_LINE);
                    m3UWriter.flush();
                }
                m3UWriter.close();
                isSaved = true;
            } catch (Exception e) {
                Logger.error(e);
                close(m3UWriter);
            }
        }

        return isSaved;
    }

    /**
     * The playlist is cleared before reading, so a failure partway leaves only the songs added so
     * far; errors are logged, not thrown.
     */
    public void loadPlaylist(Context mContext, String path) {

        PlaylistUtils.getCurrentPlaylist().clear();
        BufferedReader m3UReader = null;
        Cursor cursor = null;
        try {
            m3UReader = new BufferedReader(new FileReader(new File(path)));
            String s;
            while ((s = m3UReader.readLine()) != null) {
                s = s.trim();
                // Every line that is neither the header nor an info line is taken as a file path.
                if (!s.equals(M3U_HEADER) && !s.startsWith(M3U_INFORMATION)) {

                    cursor = mContext.getContentResolver().query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    MediaStore.Audio.Media._ID,//0
                                    MediaStore.Audio.Media.TITLE,//1
                                    MediaStore.Audio.Media.ALBUM,//2
                                    MediaStore.Audio.Media.ARTIST,//3
                                    MediaStore.Audio.Media.DURATION,//4
                                    MediaStore.Audio.Media.DATA,//5
                                    MediaStore.Audio.Media._ID,//6
                                    MediaStore.Audio.Media.MIME_TYPE//7
                            },
                            MediaStore.Audio.Media.DATA + "=?", new String[]{s}, null);
                    // Paths with no matching MediaStore row are skipped, and only the first
                    // matching row is used.
                    if (cursor.moveToFirst()) {
                        PlaylistUtils.getCurrentPlaylist().addSong(new Song(cursor));
                    }
                    cursor.close();
                }
            }
            m3UReader.close();
        } catch (Exception e) {
            Logger.error(e);
            close(m3UReader);
            close(cursor);
        }
    }

    /**
     * Ignores null and swallows close errors, so cleanup inside the catch blocks cannot throw.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {
        }
    }
}
