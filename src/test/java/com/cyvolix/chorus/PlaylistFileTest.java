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
import com.nononsenseapps.filepicker.AbstractFilePickerActivity;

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
        Collections.reverse(songs);
        for (Song song : songs) {
            PlaylistUtils.getCurrentPlaylist().addSong(song);
        }

        shadowOf(activity).clickMenuItem(R.id.save_playlist);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("playlistName");
        EditText name = (EditText) dialog.getDialog().findViewById(R.id.chorus_id);
        View save = dialog.getDialog().findViewById(R.id.join);
        save.performClick();
        assertEquals(activity.getString(R.string.invalid_playlist_name), ShadowToast.getTextOfLatestToast());
        for (char c : "?:\"*|/\\<>".toCharArray()) {
            name.setText("x");
            name.getText().append("y" + c);
            assertEquals("x", name.getText().toString());
        }
        name.setText("Road Trip");
        save.performClick();
        idle();
        assertEquals(activity.getString(R.string.playlist_saved), ShadowToast.getTextOfLatestToast());
        File dir = new File(Environment.getExternalStorageDirectory(), "chorus");
        File m3u = new File(dir, "road trip.m3u");
        assertEquals("#EXTM3U\n#EXTINF:B\n" + b + "\n#EXTINF:A\n" + a + "\n", new String(Files.readAllBytes(m3u.toPath())));

        FileWriter out = new FileWriter(m3u, true);
        out.write("/sdcard/unknown.mp3\n");
        out.close();
        new File(dir, "old").mkdir();
        new File(dir, "notes.txt").createNewFile();
        PlaylistUtils.getCurrentPlaylist().clear();

        shadowOf(activity).clickMenuItem(R.id.load_playlist);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(M3UPickerActivity.class.getName(), pick.getComponent().getClassName());
        // Granted at install time below API 23, as the app's target SDK 22 asks.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Activity picker = Robolectric.buildActivity(M3UPickerActivity.class,
                new Intent(pick).putExtra(AbstractFilePickerActivity.EXTRA_START_PATH, dir.getPath())).setup().get();
        final RecyclerView list = (RecyclerView) picker.findViewById(android.R.id.list);
        await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == 4;
        });
        List<String> shown = new ArrayList<>();
        View m3uRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
            if (row.getVisibility() == View.VISIBLE) shown.add(text);
            if (text.equals(m3u.getName())) m3uRow = row;
        }
        assertEquals(Arrays.asList("..", "old", m3u.getName()), shown);
        m3uRow.performClick();
        picker.findViewById(R.id.nnf_button_ok).performClick();

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        assertEquals(Arrays.asList(b, a), paths(PlaylistUtils.getCurrentPlaylist().getSongs()));
    }

    private static List<String> paths(List<Song> songs) {
        List<String> paths = new ArrayList<>();
        for (Song song : songs) paths.add(song.getPath());
        return paths;
    }
}
