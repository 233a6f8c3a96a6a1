/*
 * Loads every music entry from the device's external audio store as Song objects, sorted by title
 * without regard to case. The last result is kept, so a loader that starts again hands it back
 * without querying again.
 */
package com.cyvolix.chorus.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.cyvolix.chorus.model.Song;

import java.util.ArrayList;

public class PlaylistLoader extends AsyncTaskLoader<ArrayList<Song>> {
    private ArrayList<Song> cache;

    public PlaylistLoader(Context c) {
        super(c);
    }

    @Override
    public ArrayList<Song> loadInBackground() {
        ArrayList<Song> songList = new ArrayList<Song>();
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.AudioColumns._ID,
                        MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns.ALBUM,
                        MediaStore.Audio.AudioColumns.ARTIST,
                        MediaStore.Audio.AudioColumns.DURATION,
                        MediaStore.Audio.AudioColumns.DATA,
                        MediaStore.Audio.AudioColumns._ID,
                        MediaStore.Audio.AudioColumns.MIME_TYPE,

                },
                MediaStore.Audio.Media.IS_MUSIC + "= 1",null, "LOWER(" + MediaStore.Audio.AudioColumns.TITLE + ") ASC");
        // Each row becomes one Song built from the cursor's current position. An empty result
        // leaves the list empty.
        if (cursor.moveToFirst()) {
            do {
                songList.add(new Song(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return songList;
    }

    @Override
    public void deliverResult(ArrayList<Song> data) {
        // A non-null result that arrives after a reset is logged and dropped without caching.
        // Otherwise the result is cached, and it is passed on only while the loader is started.
        if (isReset()) {
            Log.e("Chorus","error!!!");
            if (data != null)
                return;
        }

        cache = data;
        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // Cached data is delivered at once; a new query starts only when there is no cache.
        if (cache != null)
            deliverResult(cache);
        if (cache == null)
            forceLoad();
    }
}
