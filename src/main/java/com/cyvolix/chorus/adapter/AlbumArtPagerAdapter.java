/*
 * Builds one full-bleed album-art page per song in the current playlist for a view pager and
 * reports each page's colour palette back to a single listener. instantiateItem asks
 * Song.loadAlbumArt for the art and caches every generated Palette by page position. It forwards a
 * palette straight away only when that page is the song now in the queue. loadAlbumArt later
 * replays the cached palette for whatever index becomes current, so the listener can recolour
 * without reloading art.
 */
package com.cyvolix.chorus.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvolix.chorus.R;
import com.cyvolix.chorus.model.Song;
import com.cyvolix.chorus.utils.PlaylistUtils;

import java.util.HashMap;

public class AlbumArtPagerAdapter extends PagerAdapter {

    private Palette.PaletteAsyncListener listener;
    private Bitmap                       customAlbumArt;
    /**
     * Keyed by page position, so the keys match queue indices.
     */
    private HashMap<Integer, Palette>    palettes;

    public AlbumArtPagerAdapter(Palette.PaletteAsyncListener listener) {
        this.listener = listener;
        palettes = new HashMap<>();
    }

    @Override
    public int getCount() {
        // An empty playlist still yields one page, which shows the bg_empty placeholder.
        return (PlaylistUtils.getCurrentPlaylist().size() == 0) ? 1 : PlaylistUtils.getCurrentPlaylist().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView albumArtView = new ImageView(container.getContext());
        albumArtView.setId(position);
        albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        albumArtView.setBackgroundResource(android.R.color.transparent);
        // The placeholder stays visible if there is no art, or if loading throws.
        albumArtView.setImageResource(R.drawable.bg_empty);

        // A custom bitmap takes priority over per-song art on every page built after it is set;
        // pages already built keep their image.
        if (customAlbumArt != null) {
            albumArtView.setImageBitmap(customAlbumArt);
        } else if (PlaylistUtils.getCurrentPlaylist().size() > 0) {
            try {
                Song.loadAlbumArt(albumArtView, PlaylistUtils.getCurrentPlaylist().get(position).getAlbumArtPath(),
                                  PlaylistUtils.getCurrentPlaylist().get(position).getPath(),
                                  new Palette.PaletteAsyncListener() {
                                      @Override
                                      public void onGenerated(Palette palette) {
                                          palettes.put(position, palette);
                                          // Palettes arrive asynchronously, so the current index
                                          // is checked when each one arrives, not when the page is
                                          // built.
                                          if (position == PlaylistUtils.getCurrentPlaylist().getIndexInQueue()) {
                                              listener.onGenerated(palette);
                                          }
                                      }
                                  });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        container.addView(albumArtView);
        return albumArtView;
    }

    public void setCustomAlbumArt(Bitmap bitmap) {
        customAlbumArt = bitmap;
    }

    /**
     * Does nothing until the palette for the current index has been generated; the async callback
     * above delivers it instead.
     */
    public void loadAlbumArt() {
        if (palettes.get(PlaylistUtils.getCurrentPlaylist().getIndexInQueue()) != null) {
            listener.onGenerated(palettes.get(PlaylistUtils.getCurrentPlaylist().getIndexInQueue()));
        }
    }
}
