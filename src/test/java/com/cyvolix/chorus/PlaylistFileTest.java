/*
 * Saving the queue as an M3U playlist and loading it back. The test fills the queue in reverse of
 * the loader's order and saves it through the name dialog. On the way, the dialog must refuse an
 * empty name, filter out characters a file name cannot hold and survive a recreate. It then checks
 * the file's exact text, adds an unknown path, a folder and a non-playlist file, and reopens the
 * file through M3UPickerActivity. The picker's result is handed back to the start activity by
 * hand, and the queue must hold just the two known songs in file order. rows, row and name read
 * the picker's RecyclerView after forcing a layout.
 */
package com.cyvolix.chorus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvolix.chorus.loader.PlaylistLoader;
import com.cyvolix.chorus.model.Song;
import com.cyvolix.chorus.utils.PlaylistUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlaylistFileTest extends ChorusTest {

    @Test
    public void savesQueueAndLoadsItBackFromPicker() throws Exception {
        StartActivity activity = start();
        String a = addSong("A", true), b = addSong("B", true);
        List<Song> songs = new PlaylistLoader(app).loadInBackground();
        // Reversed so the queue, B then A, differs from the loader's order, proving the file
        // follows the queue.
        Collections.reverse(songs);
        for (Song song : songs) {
            PlaylistUtils.getCurrentPlaylist().addSong(song);
        }

        shadowOf(activity).clickMenuItem(R.id.save_playlist);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("playlistName");
        EditText name = (EditText) dialog.getDialog().findViewById(R.id.chorus_id);
        View save = dialog.getDialog().findViewById(R.id.join);
        // Saving while the field is still empty is refused with a toast.
        save.performClick();
        assertEquals(activity.getString(R.string.invalid_playlist_name), ShadowToast.getTextOfLatestToast());
        // Each pass appends "y" plus one character in a single edit to "x". The field must stay
        // "x", so the filter drops the whole inserted text, not just the bad character: "y?"
        // appended to "x" leaves "x".
        for (char c : "?:\"*|/\\<>".toCharArray()) {
            name.setText("x");
            name.getText().append("y" + c);
            assertEquals("x", name.getText().toString());
        }
        // Turned, as a rotation does: the dialog comes back and still saves.
        controller.recreate();
        activity = controller.get();
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("playlistName");
        name = (EditText) dialog.getDialog().findViewById(R.id.chorus_id);
        save = dialog.getDialog().findViewById(R.id.join);
        name.setText("Road Trip");
        save.performClick();
        idle();
        assertEquals(activity.getString(R.string.playlist_saved), ShadowToast.getTextOfLatestToast());
        File dir = new File(Environment.getExternalStorageDirectory(), "chorus");
        // The file takes the typed name in lower case: "Road Trip" becomes "road trip.m3u".
        File m3u = new File(dir, "road trip.m3u");
        // After the header, each song gives an #EXTINF line with its title and then its path, in
        // queue order: B, then A.
        assertEquals("#EXTM3U\n#EXTINF:B\n" + b + "\n#EXTINF:A\n" + a + "\n", new String(Files.readAllBytes(m3u.toPath())));

        // Opened in append mode to add a path with no MediaStore row, which loading must skip.
        FileWriter out = new FileWriter(m3u, true);
        out.write("/sdcard/unknown.mp3\n");
        out.close();
        // A folder and a file without the .m3u extension: the picker lists the folder and hides
        // the text file, as the assert on the shown rows below requires.
        new File(dir, "old").mkdir();
        new File(dir, "notes.txt").createNewFile();
        // Cleared so every song present after loading must have come from the file.
        PlaylistUtils.getCurrentPlaylist().clear();

        shadowOf(activity).clickMenuItem(R.id.load_playlist);
        // clickMenuItem only records the intent it starts; the picker is built from that intent by
        // hand below.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(M3UPickerActivity.class.getName(), pick.getComponent().getClassName());
        // Granted at install time below API 23, as the app's target SDK 22 asks.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // It opens at external storage, beside the songs; Save playlist's folder is one row there.
        final Activity picker = Robolectric.buildActivity(M3UPickerActivity.class, pick).setup().get();
        final RecyclerView list = (RecyclerView) picker.findViewById(android.R.id.list);
        // The song files are listed but not visible, so the wait looks at every row while the
        // assert compares only the shown ones.
        await(() -> rows(list, false).contains("A.mp3"));
        assertEquals(Arrays.asList("..", "chorus"), rows(list, true));
        row(list, "chorus").performClick();
        await(() -> rows(list, false).contains(m3u.getName()));
        assertEquals(Arrays.asList("..", "old", m3u.getName()), rows(list, true));
        View m3uRow = row(list, m3u.getName());
        m3uRow.performClick();
        picker.findViewById(R.id.nnf_button_ok).performClick();

        // The picker's result intent is passed back by hand, since Robolectric does not deliver
        // results between activities on its own.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        // The unknown path is dropped, and the file's order, B then A, is kept.
        assertEquals(Arrays.asList(b, a), paths(PlaylistUtils.getCurrentPlaylist().getSongs()));
    }

    /** The rows' names after a layout: every row, or the shown ones only. */
    private static List<String> rows(RecyclerView list, boolean shownOnly) {
        // A fixed 480 by 800 measure and layout makes the RecyclerView bind its rows; without it
        // getChildCount stays 0. Only rows that fit in 800 pixels are bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!shownOnly || list.getChildAt(i).getVisibility() == View.VISIBLE) names.add(name(list.getChildAt(i)));
        }
        return names;
    }

    /**
     * Returns null when no bound row has that name; callers click the result directly, so a
     * missing row throws there.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name(list.getChildAt(i)).equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Reads the label from the row's android.R.id.text1; a row without that view throws.
     */
    private static String name(View row) {
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    private static List<String> paths(List<Song> songs) {
        List<String> paths = new ArrayList<>();
        for (Song song : songs) paths.add(song.getPath());
        return paths;
    }
}
