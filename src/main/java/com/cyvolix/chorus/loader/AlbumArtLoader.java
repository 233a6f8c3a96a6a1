/*
 * Loads small album-art bitmaps into ImageViews off the main thread, with a memory cache checked
 * first and a lettered circle as a fallback. loadAlbumArt records the content URI each ImageView
 * last asked for, then either shows a cached bitmap at once or hands the job to a pool of five
 * worker threads. Each worker checks that record before decoding, again after caching, and once
 * more on the handler's thread before setting the image. A recycled view therefore never shows art
 * for a row it no longer holds.
 */
package com.cyvolix.chorus.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.cyvolix.chorus.model.Song;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlbumArtLoader {
    MemoryCache memoryCache = new MemoryCache();
    /**
     * Weak keys let views that are gone drop out of the map. The map is synchronized because
     * workers read it while the calling thread writes to it.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executorService;
    /**
     * Bound to the looper of the thread that builds the loader, so finished bitmaps are posted to
     * that thread; the loader must be built on the main thread for setImageBitmap to be called
     * there.
     */
    Handler imagePoster = new Handler();
    private Context context;


    public AlbumArtLoader(Context context){
        this.context = context;
        executorService = Executors.newFixedThreadPool(5);
    }

    public void loadAlbumArt(String albumArtContentURI,String songPath,String songName, ImageView imageView){
        imageViews.put(imageView,albumArtContentURI);
        Bitmap bm = memoryCache.get(albumArtContentURI);
        if(bm!=null)
            imageView.setImageBitmap(bm);
        else
            executorService.submit(new AlbumArtWorker(albumArtContentURI,songPath,songName,imageView));
    }

    private class AlbumArtWorker implements Runnable {
        String albumArtContentURI,songPath,songName;
        ImageView imageView;

        public AlbumArtWorker(String albumArtContentURI,String songPath,String songName, ImageView imageView){
            this.imageView = imageView;
            this.albumArtContentURI = albumArtContentURI;
            this.songPath = songPath;
            this.songName = songName;
        }

        @Override
        public void run(){
            if(imageViewReused(imageView))
                return;
            Bitmap bmp = Song.getAlbumArtFromFileOrNull(context,songPath,64,64);
            if(bmp == null){
                // The fallback tile is the first letter of the trimmed name, upper-cased, on a
                // random material color. For example, "  abba " gives "A".
                TextDrawable drawable = TextDrawable.builder()
                        .beginConfig()
                        .toUpperCase()
                        .endConfig()
                        .buildRound(songName.trim().substring(0, Math.min(1, songName.trim().length())), ColorGenerator.MATERIAL.getRandomColor());
                bmp = Bitmap.createBitmap(64,64,Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            // Cached under the content URI rather than the song path, so any later request with
            // the same URI reuses this bitmap, even for a different file.
            memoryCache.put(albumArtContentURI,bmp);
            if(imageViewReused(imageView))
                return;
            imagePoster.post(new AlbumArtDisplay(bmp, imageView));

        }
        private boolean imageViewReused(ImageView imageView){
            String tag=AlbumArtLoader.this.imageViews.get(imageView);
            if(tag==null || !tag.equals(albumArtContentURI))
                return true;
            return false;
        }
        private class AlbumArtDisplay implements Runnable{
            private Bitmap albumArt;
            private ImageView imageView;

            public AlbumArtDisplay(Bitmap albumArt,ImageView imageView){
                this.albumArt = albumArt;
                this.imageView = imageView;
            }

            @Override
            public void run() {
                if(imageViewReused(imageView))
                    return;
                imageView.setImageBitmap(albumArt);
            }
        }
    }
}
