package com.cyvolix.chorus.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.support.v7.graphics.Palette;
import android.widget.ImageView;

import com.cyvolix.chorus.R;

import java.io.Serializable;
import java.util.Locale;

/**
 * One track: its MediaStore details, its selection and playing state, and helpers for times and
 * album art.
 */
public class Song implements Serializable {
    /** Side in pixels of the art decoded for the player and for clients. */
    private static final int ART_SIZE = 512;

    private String title;
    private String artist;
    private String album;
    private String path;
    private String albumArtPath;
    private String mimeType;
    private String trackLength;
    private long trackLengthInMillis;
    private boolean isSelected;
    private boolean isNowPlaying;

    public Song() {
    }

    /**
     * Reads a row projected as _ID, TITLE, ALBUM, ARTIST, DURATION, DATA, _ID, MIME_TYPE.
     */
    public Song(Cursor cursor) {
        title = cursor.getString(1);
        album = cursor.getString(2);
        artist = cursor.getString(3);
        trackLengthInMillis = cursor.getLong(4);
        trackLength = milliSecondsToTimer(trackLengthInMillis);
        path = cursor.getString(5);
        albumArtPath = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(6)).toString();
        mimeType = cursor.getString(7);
    }

    public Song(Song song) {
        this.title = song.title;
        this.artist = song.artist;
        this.album = song.album;
        this.path = song.path;
        this.albumArtPath = song.albumArtPath;
        this.mimeType = song.mimeType;
        this.trackLength = song.trackLength;
        this.trackLengthInMillis = song.trackLengthInMillis;
        this.isSelected = song.isSelected;
        this.isNowPlaying = song.isNowPlaying;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getPath() {
        return path;
    }

    public String getAlbumArtPath() {
        return albumArtPath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTrackLength() {
        return trackLength;
    }

    public long getTrackLengthInMillis() {
        return trackLengthInMillis;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setTrackLength(String trackLength) {
        this.trackLength = trackLength;
    }

    public void setTrackLengthInMillis(long trackLengthInMillis) {
        this.trackLengthInMillis = trackLengthInMillis;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setNowPlaying(boolean isNowPlaying) {
        this.isNowPlaying = isNowPlaying;
    }

    /**
     * The file path identifies the track. Songs built from a host's details have none, so title,
     * artist and album are used then.
     */
    private String key() {
        return path != null ? path : title + "\t" + artist + "\t" + album;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Song && key().equals(((Song) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    /**
     * Formats as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String milliSecondsToTimer(long milliseconds) {
        long seconds = milliseconds / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Inverse of milliSecondsToTimer: "m:ss" or "h:mm:ss" to milliseconds.
     */
    public static long timerToMillis(String timer) {
        long seconds = 0;
        for (String part : timer.split(":"))
            seconds = seconds * 60 + Long.parseLong(part.trim());
        return seconds * 1000;
    }

    public static int progressToMillis(int progress, int totalMillis) {
        return (int) ((long) progress * totalMillis / 100);
    }

    /**
     * Returns 0 to 100, or 0 when the total is unknown.
     */
    public static int getProgressPercentage(long currentMillis, long totalMillis) {
        if (totalMillis == 0)
            return 0;
        return (int) Math.min(100, currentMillis * 100 / totalMillis);
    }

    /**
     * The file's embedded picture scaled to width x height, or null when it has none or cannot be
     * read.
     */
    public static Bitmap getAlbumArtFromFileOrNull(Context context, String path, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] art = retriever.getEmbeddedPicture();
            if (art == null)
                return null;
            Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
            return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Never null: the embedded art, or the placeholder. The caller owns the bitmap and may recycle
     * it.
     */
    public static Bitmap getAlbumArt(Context context, String albumArtPath, String path) {
        Bitmap bitmap = getAlbumArtFromFileOrNull(context, path, ART_SIZE, ART_SIZE);
        return bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_empty);
    }

    /**
     * Shows the embedded art if there is any, leaving the view's placeholder otherwise, then
     * generates a palette from whichever bitmap applies and reports it to the listener.
     */
    public static void loadAlbumArt(ImageView imageView, String albumArtPath, String path,
                                    Palette.PaletteAsyncListener listener) {
        Bitmap bitmap = getAlbumArtFromFileOrNull(imageView.getContext(), path, ART_SIZE, ART_SIZE);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else
            bitmap = BitmapFactory.decodeResource(imageView.getResources(), R.drawable.bg_empty);
        new Palette.Builder(bitmap).generate(listener);
    }
}
