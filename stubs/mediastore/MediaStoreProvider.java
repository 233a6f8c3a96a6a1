// Stand-in for Android's MediaStore content provider (authority "media"), which Robolectric lacks:
// one in-memory SQLite table with the audio columns PlaylistLoader and M3UUtil use.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Every URI maps to the same audio table. Tests insert the rows they need.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "audio";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + MediaStore.Audio.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + MediaStore.Audio.Media.TITLE + " TEXT, "
                        + MediaStore.Audio.Media.ALBUM + " TEXT, "
                        + MediaStore.Audio.Media.ARTIST + " TEXT, "
                        + MediaStore.Audio.Media.DURATION + " INTEGER, "
                        + MediaStore.Audio.Media.DATA + " TEXT, "
                        + MediaStore.Audio.Media.MIME_TYPE + " TEXT, "
                        + MediaStore.Audio.Media.IS_MUSIC + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every URI, even one with a row ID appended, queries the whole table with the given
        // selection, while Android's MediaStore narrows the result to what the URI names.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike Android's MediaStore, which reports a MIME type for the
        // URIs it serves.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
