/*
 * Lists every loaded song and lets the user add songs to the current playlist or take them off it.
 * A PlaylistLoader supplies the songs on each start, and songs already in the playlist are marked
 * selected. From then on, row taps and the select-all item keep the playlist in step with each
 * song's selected flag, but never remove the song now playing. A search view filters the list as
 * the user types, and the select-all direction is kept across recreation.
 */
package com.cyvolix.chorus;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.cyvolix.chorus.adapter.AllSongsAdapter;
import com.cyvolix.chorus.loader.PlaylistLoader;
import com.cyvolix.chorus.model.Song;
import com.cyvolix.chorus.utils.MediaPlayer;
import com.cyvolix.chorus.utils.PlaylistUtils;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import java.util.ArrayList;

/**
 * Lists the loaded songs. Can be used to add songs to the
 * current playlist
 */
public class AddSongsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<Song>> {
    private AllSongsAdapter adapter;
    /**
     * Decides what the next select-all press does and which title the menu item shows. It is
     * written to and read from the saved state under the key "isAllSelected".
     */
    private boolean isAllSelected = false;

    @Override
    protected void onStart() {
        super.onStart();
        // With the fixed id 0, a restart reconnects to the same loader instead of making a new
        // one.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_songs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        DynamicListView listView = (DynamicListView) findViewById(R.id.all_songs_list);
        // Starts empty. onLoadFinished fills it.
        this.adapter = new AllSongsAdapter(this, new ArrayList<Song>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // A tap flips selection. A selected song is added to the current playlist. A
                // deselected one is removed, except the song that is playing now.
                adapter.getItem(position).setSelected(!adapter.getItem(position).isSelected());
                if (adapter.getItem(position).isSelected()) PlaylistUtils.getCurrentPlaylist().addSong(adapter.getItem(position));
                else if (!isNowPlaying(adapter.getItem(position))) PlaylistUtils.getCurrentPlaylist().remove(adapter.getItem(position));
                adapter.notifyDataSetChanged();
            }
        });
        // Read here so onCreateOptionsMenu, which runs later, shows the matching title.
        if (savedInstanceState != null) {
            isAllSelected = savedInstanceState.getBoolean("isAllSelected");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.home:
            case R.id.homeAsUp:
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.select_all:
                // Every row gets the opposite of the old flag. For example, with isAllSelected
                // false each song is selected and added. With it true each is deselected and
                // removed, unless it is playing now.
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.getItem(i).setSelected(!isAllSelected);
                    adapter.notifyDataSetChanged();
                    if (adapter.getItem(i).isSelected()) PlaylistUtils.getCurrentPlaylist().addSong(adapter.getItem(i));
                    else if (!isNowPlaying(adapter.getItem(i))) PlaylistUtils.getCurrentPlaylist().remove(adapter.getItem(i));
                }
                // Flipped only after the loop, so the loop above works from the old value.
                isAllSelected = !isAllSelected;
                item.setTitle(isAllSelected ? R.string.deselect_all : R.string.select_all);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True for the queue's current song while it is played or paused.
     */
    private boolean isNowPlaying(Song song) {
        // Both parts must hold. If no command has been received, even the current song counts as
        // not playing and may be removed.
        return MediaPlayer.getMediaPlayer().isCommandReceived() && song.equals(PlaylistUtils.getCurrentPlaylist().getCurrentSong());
    }

    @Override
    public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, since only one loader is used.
        return new PlaylistLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Song>> loader, ArrayList<Song> songs) {
        // A null or empty result leaves the adapter unchanged. A result delivered again on a
        // restart replaces the list.
        if (songs != null && !songs.isEmpty()) {
            // Cleared first so rows delivered again are not added twice.
            adapter.clear();
            for (Song song: songs) {
                adapter.add(song);
                // getCount() - 1 is the song just added. With three songs already in the list, it
                // is index 3.
                if (PlaylistUtils.getCurrentPlaylist().contains(song))
                    adapter.getItem(adapter.getCount() - 1).setSelected(true);
            }
            // Run only after the whole list has been added.
            adapter.createBackup();
            adapter.createIndexer();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Song>> loader) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // No enter animation; the closing activity plays add_songs_hide.
        overridePendingTransition(0, R.anim.add_songs_hide);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set here too, so exits other than back also use the same closing animation.
        overridePendingTransition(0, R.anim.add_songs_hide);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_songs, menu);
        // Matches the title to the restored flag, because a new menu is built with its default
        // title.
        menu.findItem(R.id.select_all).setTitle(isAllSelected ? R.string.deselect_all : R.string.select_all);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Filtering happens on every text change. Submit returns true to consume the event, so
        // nothing more happens when the user submits.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }

        });

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same key is read back in onCreate.
        outState.putBoolean("isAllSelected", isAllSelected);
    }
}
