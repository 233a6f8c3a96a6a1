/*
 * Shows the current playlist queue as numbered rows. The row of the song now playing swaps its
 * number for a tinted playing icon and takes the theme colour. Only songs after the current one
 * show a drag handle, and a long press on it passes the row's position and id to the
 * ItemDragClicked listener. Rows read the current playlist through PlaylistUtils on every bind, so
 * notifyDataSetChanged (as setThemeColor does) is what brings them up to date.
 */
package com.cyvolix.chorus.adapter;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolix.chorus.R;
import com.cyvolix.chorus.model.Song;
import com.cyvolix.chorus.utils.PlaylistUtils;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<Song> {
    /**
     * Starts as a no-op so a long press needs no null check when the constructor is given null.
     */
    private ItemDragClicked listener = new ItemDragClicked() {
        @Override
        public void itemDragRequested(int position, long itemId) {
            // substituted with real event listener
        }
    };
    /**
     * Stays 0 until setThemeColor is called.
     */
    private int themeColor;

    public PlaylistAdapter(ArrayList<Song> items, ItemDragClicked listener) {
        super(items);

        if (listener != null) this.listener = listener;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the song's hashCode; drag requests pass this id along with the
        // position.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_playlist_row, parent, false);

            holder.title = (TextView) convertView.findViewById(R.id.song_name);
            holder.songPosition = (TextView) convertView.findViewById(R.id.song_position);
            holder.songPlaying = (ImageView) convertView.findViewById(R.id.song_playing);
            holder.drag = (ImageButton) convertView.findViewById(R.id.drag);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(getItem(position).getTitle());
        // Shown numbers are one-based: position 0 reads "1".
        holder.songPosition.setText(position + 1 + "");

        // The playing row is the one whose position equals the index of the current song in the
        // playlist.
        if (position == PlaylistUtils.getCurrentPlaylist().getSongIndex(PlaylistUtils.getCurrentPlaylist().getCurrentSong())) {
            holder.songPlaying.setVisibility(View.VISIBLE);
            holder.songPosition.setVisibility(View.GONE);
            holder.title.setTextColor(themeColor);
            holder.songPlaying.setColorFilter(new PorterDuffColorFilter(themeColor,
                                                                        PorterDuff.Mode.SRC_IN));
        } else {
            holder.songPlaying.setVisibility(View.GONE);
            holder.songPosition.setVisibility(View.VISIBLE);
            // Both branches set the title colour, so a recycled row loses the highlight once its
            // song is no longer playing.
            holder.title.setTextColor(parent.getResources().getColor(R.color.black));
        }

        // Handles are hidden for the current song and those before it. Example: with current index
        // 3, rows 0 to 3 have none and rows from 4 on show one.
        holder.drag.setVisibility(position <= PlaylistUtils.getCurrentPlaylist().getCurrentSongIndex() ? View.GONE : View.VISIBLE);

        holder.drag.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no further handling follows.
                listener.itemDragRequested(position, getItemId(position));
                return true;
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView    title;
        TextView    songPosition;
        ImageView   songPlaying;
        ImageButton drag;
    }

    /**
     * Callback fired when a row's drag handle is long-pressed.
     */
    public interface ItemDragClicked {
        void itemDragRequested(int position, long itemId);
    }
}
