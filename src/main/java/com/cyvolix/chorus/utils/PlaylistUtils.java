/*
 * Holds the one shared play queue. songList keeps order and indexes, while the songs set rejects
 * duplicates and answers contains. currentSongIndex points into songList, and with shuffle on,
 * shuffleIndex walks shuffleList, a permutation of indexes that starts with the song current when
 * it was built. getNextSongIndex moves these cursors by MediaPlayer's repeat mode, and MediaPlayer
 * plays the index it returns; removals and enabling shuffle rebuild the permutation.
 */
package com.cyvolix.chorus.utils;

import com.cyvolix.chorus.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class PlaylistUtils {

    private static PlaylistUtils mInstance;

    private int currentSongIndex = 0;
    private int shuffleIndex = 0;

    /**
     * Returned by getCurrentSong only while songList is empty; a client sets it from the host's
     * songDetails.
     */
    private Song currentSong;

    private boolean shuffleSongs = false;

    private PlaylistUtils() {
    }

    public static PlaylistUtils getCurrentPlaylist() {
        if (mInstance == null) {
            mInstance = new PlaylistUtils();
        }
        return mInstance;
    }

    /**
     * add, both removes and clear update songs and songList together, so both hold the same Songs.
     */
    private final HashSet<Song> songs = new HashSet<>();
    private final ArrayList<Song> songList = new ArrayList<>();

    /**
     * Holds indexes into songList, not Songs, and is rebuilt whole by generateShuffledList.
     */
    private final ArrayList<Integer> shuffleList = new ArrayList<>();

    public synchronized void addSong(Song song) {
        if (!songs.contains(song)) {
            songList.add(song);
            songs.add(song);
        }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public synchronized ArrayList<Song> getSongs() {
        return songList;
    }

    public synchronized boolean contains(Song song) {
        return songs.contains(song);
    }

    public synchronized void remove(Song song) {
        if (songs.contains(song)) {
            songs.remove(song);
            songList.remove(song);
        }

        if (isSongsShuffled()) {
            generateShuffledList();
        }
    }

    /**
     * An out-of-range position is ignored, but a shuffled order is still rebuilt.
     */
    public synchronized void remove(int position) {
        try {
            songs.remove(songList.get(position));
            songList.remove(position);
        } catch (IndexOutOfBoundsException ignored) {
        }

        if (isSongsShuffled()) {
            generateShuffledList();
        }
    }

    public synchronized Song get(int position) {
        return songList.get(position);
    }

    /**
     * shuffleList and currentSong are left as they are; with shuffle off the old order is unused
     * until enableSongsShuffle(true) rebuilds it.
     */
    public synchronized void clear() {
        songList.clear();
        songs.clear();
        shuffleIndex = 0;
        currentSongIndex = 0;
        shuffleSongs = false;
    }

    public synchronized Song getCurrentSong() {
        // Falls back to currentSong for an empty list, as on a client that receives songs from the
        // host.
        return songList.size() == 0 ? currentSong : songList.get(currentSongIndex);
    }

    /**
     * Moves the cursor as a side effect and returns an index into songList. NONE steps one without
     * wrapping; past either end of the shuffle order it returns size() and leaves the cursor. ALL
     * wraps the shuffle order both ways, and unshuffled at the last song returns 0 without moving
     * the cursor: size 3 at index 2 returns 0. CURRENT leaves the cursor as it is.
     */
    public synchronized int getNextSongIndex(boolean previous) {
        int i = 0;
        switch (MediaPlayer.getMediaPlayer().getRepeatMode()) {
            case NONE: {
                if (isSongsShuffled()) {
                    int next = previous ? shuffleIndex - 1 : shuffleIndex + 1;
                    i = next < 0 || next >= shuffleList.size() ? size() : shuffleList.get(shuffleIndex = next);
                } else {
                    i = previous ? --currentSongIndex : ++currentSongIndex;
                }
                break;
            }
            case ALL: {
                if (isSongsShuffled()) {
                    if (previous) {
                        // Stepping back from slot 0 wraps to the last slot: with 4 entries
                        // shuffleIndex becomes 3.
                        i = shuffleList.get(shuffleIndex = (shuffleIndex == 0 ? shuffleList.size() : shuffleIndex) - 1);
                    } else {
                        if ((shuffleIndex + 1) == shuffleList.size()) {
                            i = shuffleList.get(shuffleIndex = 0);
                        } else {
                            i = shuffleList.get(++shuffleIndex);
                        }
                    }
                } else {
                    if (previous) {
                        i = --currentSongIndex;
                    } else {
                        if ((currentSongIndex + 1) != songList.size()) {
                            i = ++currentSongIndex;
                        }
                    }
                }
                break;
            }
            case CURRENT: {
                if (isSongsShuffled()) {
                    i = shuffleList.get(shuffleIndex);
                } else {
                    i = currentSongIndex;
                }
                break;
            }
            default: {
                i = size();
                break;
            }
        }
        return i;
    }

    public int getSongIndex(Song song) {
        return songList.indexOf(song);
    }

    public synchronized int getIndexInQueue() {
        return songList.indexOf(getCurrentSong());
    }

    public synchronized int getCurrentSongIndex() {
        // Shuffled, this maps the shuffle slot back to a songList index: shuffleList [2,0,1] at
        // shuffleIndex 1 gives 0.
        return isSongsShuffled() ? shuffleList.get(shuffleIndex) : currentSongIndex;
    }

    public int getShuffleIndex() {
        return shuffleIndex;
    }

    /**
     * With shuffle on, finds the slot holding this index so both cursors agree; an index absent
     * from shuffleList leaves shuffleIndex unchanged.
     */
    public void setCurrentSongIndex(int currentSongIndex) {
        this.currentSongIndex = currentSongIndex;
        if (isSongsShuffled()) {
            for (int i = 0; i < shuffleList.size(); i++) {
                if (shuffleList.get(i) == currentSongIndex) {
                    shuffleIndex = i;
                    break;
                }
            }
        }
    }

    public void setCurrentSong(Song song) {
        currentSong = song;
    }

    public synchronized int size() {
        return songList.size();
    }

    public void enableSongsShuffle(boolean value) {
        shuffleSongs = value;
        if (value) {
            generateShuffledList();
        }
    }

    public boolean isSongsShuffled() {
        return shuffleSongs;
    }

    // shuffles all indexes, keeping the current song first
    private void generateShuffledList() {
        shuffleList.clear();
        shuffleIndex = 0;
        for (int i = 0; i < size(); i++) {
            shuffleList.add(i);
        }
        Collections.shuffle(shuffleList);
        // The Integer cast removes by value, not by position, so the current index moves to slot
        // 0: for 4 songs at index 2, [3,2,0,1] becomes [2,3,0,1].
        shuffleList.remove((Integer) currentSongIndex);
        shuffleList.add(0, currentSongIndex);
    }
}
