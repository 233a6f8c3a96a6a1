/*
 * Lists every song with its title, artist and either album art or a selected marker, and adds
 * fast-scroll sections and title search. createIndexer maps each uppercased first letter of a
 * title to the first row that starts with it, which feeds the SectionIndexer methods. createBackup
 * copies the full list so SongFilter can search it and restore it. createBackup must run before
 * any filtering, because both performFiltering and publishResults read the backup.
 */
package com.cyvolix.chorus.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvolix.chorus.R;
import com.cyvolix.chorus.loader.AlbumArtLoader;
import com.cyvolix.chorus.model.Song;
import com.nhaarman.listviewanimations.ArrayAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class AllSongsAdapter extends ArrayAdapter<Song> implements SectionIndexer, Filterable {
    private Context                   context;
    private AlbumArtLoader            albumArtLoader;

    /**
     * Insertion order is kept, so sections appear in list order; with titles sorted, that is
     * alphabetical.
     */
    private LinkedHashMap<String, Integer> mapIndex;
    /**
     * Section labels and their starting rows share one order, so sections[i] starts at
     * sectionIndices[i].
     */
    String[]                               sections;
    Integer[]                              sectionIndices;

    private ArrayList<Song> backup;

    public AllSongsAdapter(Context context, ArrayList<Song> songs) {
        super(songs);
        this.context = context;
        this.albumArtLoader = new AlbumArtLoader(context);

        mapIndex = new LinkedHashMap<>();
    }

    public void createIndexer() {
        String index;
        for (int i = 0; i < getCount(); i++) {
            index = getItem(i).getTitle().substring(0, 1).toUpperCase(Locale.getDefault());
            // Only the first row for each letter is recorded; later rows with the same letter are
            // ignored.
            if (!mapIndex.containsKey(index)) {
                mapIndex.put(index, i);
            }
        }
        sections = new String[mapIndex.keySet().size()];
        mapIndex.keySet().toArray(sections);

        sectionIndices = new Integer[mapIndex.values().size()];
        mapIndex.values().toArray(sectionIndices);
    }

    public void createBackup() {
        backup = new ArrayList<>(getItems());
    }

    @Override
    public Filter getFilter() {
        return new SongFilter();
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections, or calls made before createIndexer, fall back to row 0.
        return sections != null && section < sections.length ? mapIndex.get(sections[section]) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Finds the first section that starts after the position and returns the section before
        // it. Example: starts [0, 5, 12] and position 7 give 1; position 15 matches no start and
        // reaches the last-section branch, giving 2.
        if (sectionIndices != null) {
            for (int i = 0; i < sectionIndices.length; i++) {
                if (sectionIndices[i] > position) {
                    return i == 0 ? i : i - 1;
                }
            }
            // positions past the start of the last section belong to it
            if (sectionIndices.length > 0) {
                return sectionIndices.length - 1;
            }
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the song's hashCode, so stable ids hold only while that hash stays fixed
        // for the same song.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_all_songs_row, parent, false);

            holder.imageView = (CircleImageView) convertView.findViewById(R.id.all_songs_album_art);
            holder.songName = (TextView) convertView.findViewById(R.id.song_name);
            holder.songArtist = (TextView) convertView.findViewById(R.id.song_artist);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.songName.setText(getItem(position).getTitle());
        holder.songArtist.setText(getItem(position).getArtist());
        boolean isSelected = getItem(position).isSelected();
        // Selected rows swap the art for a check icon and a highlighted background; both branches
        // reset the background, so recycled rows never carry the old state.
        if (isSelected) {
            holder.imageView.setImageResource(R.drawable.ic_action_selected);
            convertView.setBackgroundResource(R.drawable.abc_list_focused_holo);
        } else {
            albumArtLoader.loadAlbumArt(getItem(position).getAlbumArtPath(), getItem(position).getPath(),
                                        getItem(position).getTitle(), holder.imageView);
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    private class ViewHolder {
        CircleImageView imageView;
        TextView        songName;
        TextView        songArtist;
    }

    private class SongFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence query) {
            FilterResults results = null;
            // An empty query leaves results null, which publishResults reads as "restore the full
            // list".
            if (!query.equals("")) {
                results = new FilterResults();
                ArrayList<Song> filter = new ArrayList<>();
                for (Song item : backup) {
                    // Matching is a case-insensitive substring test on the title only, against the
                    // backup rather than the currently shown rows.
                    if (item.getTitle().toLowerCase().contains(query.toString().toLowerCase())) {
                        filter.add(item);
                    }
                }
                results.count = filter.size();
                results.values = filter;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The adapter is cleared and refilled in place, so the backup must hold the unfiltered
            // list.
            clear();
            if (results == null) {
                addAll(backup);
            } else {
                ArrayList<Song> items = (ArrayList<Song>) results.values;
                addAll(items);
            }
            notifyDataSetChanged();
        }
    }
}
