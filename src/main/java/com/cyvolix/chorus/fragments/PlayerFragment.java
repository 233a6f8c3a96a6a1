/*
 * Runs the player screen. It wires the transport buttons, the seek bar and the album-art pager
 * found in the hosting StartActivity, and reacts to MediaPlayer callbacks for playback, host and
 * client sync, and artwork. State is shared through MediaPlayer.getMediaPlayer() and
 * PlaylistUtils.getCurrentPlaylist(), which every handler reads again rather than caching. A song
 * change flows through updateSongDetails: it fills the labels, starts a Timer that refreshes the
 * position, and moves the pager to the current queue index. After hosted actions, viewSettings
 * locks the controls for two seconds, and resetUI returns everything to the empty state.
 */
package com.cyvolix.chorus.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ToxicBakery.viewpager.transforms.ZoomOutSlideTransformer;
import com.cyvolix.chorus.R;
import com.cyvolix.chorus.StartActivity;
import com.cyvolix.chorus.adapter.AlbumArtPagerAdapter;
import com.cyvolix.chorus.dialog.ProgressDialogFragment;
import com.cyvolix.chorus.model.Song;
import com.cyvolix.chorus.utils.FastBlur;
import com.cyvolix.chorus.utils.MediaPlayer;
import com.cyvolix.chorus.utils.PlaylistUtils;
import com.cyvolix.chorus.utils.Utils;
import com.cyvolix.chorus.view.PausableViewPager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as click listener for the five control buttons, page listener for the pager, and
 * MediaPlayer callback receiver; all three are registered in onViewCreated.
 */
public class PlayerFragment extends Fragment implements View.OnClickListener, MediaPlayer.MediaPlayerCallbacks, MediaPlayer.ServerCallbacks, ViewPager.OnPageChangeListener {


    /**
     * Paging is switched on and off by viewSettings together with the buttons, so a swipe cannot
     * start another song while a change is still locked.
     */
    protected PausableViewPager albumArtPager;
    protected AlbumArtPagerAdapter albumArtPagerAdapter;
    /**
     * True only while the user holds the seek bar thumb; the timer task skips its updates then, so
     * the thumb is not pulled back under the finger.
     */
    private boolean isSeeking = false;
    private TextView songTitle, songArtist, currentSongPosition, totalPlayTime;
    private SeekBar seekBar;
    /**
     * Kept so the join, kick and no-host callbacks can dismiss the dialog; after recreation it is
     * looked up again under the tag "joinDialog" used in showJoinDialog.
     */
    private ProgressDialogFragment joinDialog;
    /**
     * Null whenever no position updates are running. It is created once in updateSongDetails and
     * cancelled and nulled in resetUI or when its task can no longer reach the activity.
     */
    private Timer currentPositionUpdater;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    /**
     * Every view is looked up through getActivity() rather than the inflated view, so these ids
     * must already be in the activity's hierarchy when this runs.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view can be created again after playback has already started. The dialog is then
        // closed, and state loss is allowed because this can run after state has been saved. After
        // a rotation, the dialog is the one the fragment manager brought back.
        if (joinDialog == null)
            joinDialog = (ProgressDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("joinDialog");
        if (joinDialog != null && joinDialog.isAdded() && MediaPlayer.getMediaPlayer().isPlaying())
            joinDialog.dismissAllowingStateLoss();


        // All five buttons share this fragment as listener; onClick tells them apart by view id.
        getActivity().findViewById(R.id.play_pause).setOnClickListener(this);
        getActivity().findViewById(R.id.next_song).setOnClickListener(this);
        getActivity().findViewById(R.id.previous_song).setOnClickListener(this);
        getActivity().findViewById(R.id.shuffle).setOnClickListener(this);
        getActivity().findViewById(R.id.repeat).setOnClickListener(this);

        //view pager to holds songs as photos
        albumArtPager = (PausableViewPager) getActivity().findViewById(R.id.album_art_pager);
        // With a ViewPager, setCurrentItem to a different index also fires onPageSelected, so
        // moving the pager from code starts playback just like a swipe.
        albumArtPager.setOnPageChangeListener(this);
        albumArtPagerAdapter = new AlbumArtPagerAdapter((StartActivity) getActivity());
        albumArtPager.setAdapter(albumArtPagerAdapter);
        albumArtPager.setPageTransformer(false, new ZoomOutSlideTransformer());

        songTitle = (TextView) getActivity().findViewById(R.id.song_title);
        songArtist = (TextView) getActivity().findViewById(R.id.song_artist);
        currentSongPosition = (TextView) getActivity().findViewById(R.id.current_song_time);
        totalPlayTime = (TextView) getActivity().findViewById(R.id.total_song_time);
        seekBar = (SeekBar) getActivity().findViewById(R.id.seek_bar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last value the user chose, because onStopTrackingTouch gets no value of
            // its own. A touch starts from the bar's own value.
            private int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress_value, boolean fromUser) {
                // Only drags by the user update the time label; the timer's own setProgress calls
                // arrive with fromUser false and are ignored here.
                if (fromUser) {
                    progress = progress_value;
                    // The size check keeps getCurrentSong from being called on an empty playlist
                    // while the user drags.
                    if (PlaylistUtils.getCurrentPlaylist().size() > 0)
                        currentSongPosition.setText(
                                Song.milliSecondsToTimer(
                                        Song.progressToMillis(progress_value, (int) PlaylistUtils.getCurrentPlaylist().getCurrentSong().getTrackLengthInMillis())
                                ));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
                progress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // isSeeking is cleared before anything that can throw, so timer updates resume
                    // even if the seek below fails.
                    isSeeking = false;
                    // Only a host seeks. On a client the drag just ends, and the next timer tick
                    // moves the bar back to the real playing position.
                    if (MediaPlayer.getMediaPlayer().isHosted())
                        MediaPlayer.getMediaPlayer().seekTo(
                                Song.progressToMillis(progress, (int) PlaylistUtils.getCurrentPlaylist().getCurrentSong().getTrackLengthInMillis())
                        );

                } catch (Exception ignored) {

                }
            }
        });


        // The player keeps this fragment as its callback target, so the callbacks below reach
        // whichever instance registered last.
        MediaPlayer.getMediaPlayer().setMediaPlayerCallbacks(this);

        // On first creation, next and previous are tinted with the accent of the theme color when
        // expanded, otherwise white.
        if (savedInstanceState == null) {
            ((ImageButton) getActivity().findViewById(R.id.next_song)).getDrawable().setColorFilter(((StartActivity) getActivity()).isExpanded ? Utils.getAccentColor(((StartActivity) getActivity()).themeColor) : getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
            ((ImageButton) getActivity().findViewById(R.id.previous_song)).getDrawable().setColorFilter(((StartActivity) getActivity()).isExpanded ? Utils.getAccentColor(((StartActivity) getActivity()).themeColor) : getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
        }


    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the pages each time the fragment comes back to the foreground.
        if (albumArtPagerAdapter != null)
            albumArtPagerAdapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.repeat:

                // Cycles NONE to CURRENT to ALL and back to NONE; each branch shows the icon of
                // the mode it switches to.
                switch (MediaPlayer.getMediaPlayer().getRepeatMode()) {
                    case NONE:
                        ((ImageButton) view).setImageResource(R.drawable.ic_action_repeat_1);
                        MediaPlayer.getMediaPlayer().setRepeatMode(MediaPlayer.REPEAT_MODE.CURRENT);
                        break;
                    case CURRENT:
                        ((ImageButton) view).setImageResource(R.drawable.ic_action_repeat_all);
                        MediaPlayer.getMediaPlayer().setRepeatMode(MediaPlayer.REPEAT_MODE.ALL);
                        break;
                    case ALL:
                        ((ImageButton) view).setImageResource(R.drawable.ic_action_repeat);
                        MediaPlayer.getMediaPlayer().setRepeatMode(MediaPlayer.REPEAT_MODE.NONE);
                        break;
                }

                // The mode is read again after the switch. Any mode but NONE gets the active tint
                // (white when collapsed, accent when expanded), while NONE clears the filter.
                if (MediaPlayer.getMediaPlayer().getRepeatMode() != MediaPlayer.REPEAT_MODE.NONE && !((StartActivity) getActivity()).isExpanded)
                    ((ImageButton) view).setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                else if (MediaPlayer.getMediaPlayer().getRepeatMode() != MediaPlayer.REPEAT_MODE.NONE && ((StartActivity) getActivity()).isExpanded)
                    ((ImageButton) view).setColorFilter(Utils.getAccentColor(((StartActivity) getActivity()).themeColor), PorterDuff.Mode.SRC_IN);
                else
                    ((ImageButton) view).setColorFilter(null);
                break;
            case R.id.previous_song:
                // The elapsed time passed on is parsed back from the position label, so it can lag
                // playback by up to one timer period. A label of exactly "0" maps to 0 without
                // parsing.
                MediaPlayer.getMediaPlayer().previousSong(currentSongPosition.getText().equals("0") ? 0 : Song.timerToMillis(currentSongPosition.getText().toString()));
                break;
            case R.id.play_pause:

                // The state is toggled first so that isPlaying already reports the new state when
                // the icon is chosen.
                MediaPlayer.getMediaPlayer().changeState();
                ((ImageButton) view).setImageResource(MediaPlayer.getMediaPlayer().isPlaying() ? R.drawable.ic_action_pause_not_expanded : R.drawable.ic_action_play_not_expanded);
                ((ImageButton) view).getDrawable().setColorFilter(((StartActivity) getActivity()).isExpanded ? Utils.getAccentColor(((StartActivity) getActivity()).themeColor) : getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);

                // A host also calls changePlayState and locks the controls for 2000 ms. The plain
                // Handler uses the looper of the calling thread, which is the main thread for
                // clicks.
                if (MediaPlayer.getMediaPlayer().isHosted()) {
                    MediaPlayer.getMediaPlayer().changePlayState();
                    viewSettings(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewSettings(true);
                        }
                    }, 2000);
                }

                break;
            case R.id.next_song:
                MediaPlayer.getMediaPlayer().nextSong();
                if (MediaPlayer.getMediaPlayer().isHosted()) {
                    viewSettings(false);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewSettings(true);
                        }
                    }, 2000);
                }
                break;
            // The icon is chosen from the state before the toggle: a list that is shuffled now
            // gets the plain icon because it is about to be unshuffled.
            case R.id.shuffle:

                if (PlaylistUtils.getCurrentPlaylist().isSongsShuffled()) {
                    ((ImageButton) view).setImageResource(R.drawable.ic_action_shuffle);
                } else {
                    ((ImageButton) view).setImageResource(R.drawable.ic_action_shuffle_on);
                }
                PlaylistUtils.getCurrentPlaylist().enableSongsShuffle(!PlaylistUtils.getCurrentPlaylist().isSongsShuffled());

                // The tint is chosen from the state after the toggle, following the same white or
                // accent rule as repeat.
                if (!((StartActivity) getActivity()).isExpanded && PlaylistUtils.getCurrentPlaylist().isSongsShuffled()) {
                    ((ImageButton) view).setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                } else if (((StartActivity) getActivity()).isExpanded && PlaylistUtils.getCurrentPlaylist().isSongsShuffled()) {
                    ((ImageButton) view).setColorFilter(Utils.getAccentColor(((StartActivity) getActivity()).themeColor), PorterDuff.Mode.SRC_IN);
                } else {
                    ((ImageButton) view).setColorFilter(null);
                }
                break;
        }
    }

    /**
     * Posts to the main looper so it can be called from any thread. It toggles clickability, not
     * enabled state, of three buttons plus pager paging. Any exception is swallowed, for example
     * when getActivity() returns null after the fragment is detached.
     */
    private void viewSettings(final boolean enable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    getActivity().findViewById(R.id.play_pause).setClickable(enable);
                    getActivity().findViewById(R.id.next_song).setClickable(enable);
                    getActivity().findViewById(R.id.previous_song).setClickable(enable);
                    albumArtPager.setPagingEnabled(enable);
                } catch (Exception ignored) {

                }
            }
        });
    }

    /**
     * Touches views, so it must run on the main thread; updateUi posts it there. It reads the
     * current song before the size check further down.
     */
    public void updateSongDetails() {

        if (((StartActivity) getActivity()).playlistFragment.playlistAdapter != null)
            ((StartActivity) getActivity()).playlistFragment.playlistAdapter.notifyDataSetChanged();

        Song song = PlaylistUtils.getCurrentPlaylist().getCurrentSong();
        songTitle.setText(song.getTitle());
        songArtist.setText(song.getArtist());
        totalPlayTime.setText(song.getTrackLength());
        ((ImageButton) getActivity().findViewById(R.id.play_pause)).setImageResource(R.drawable.ic_action_pause_not_expanded);

        // Only one timer is ever started here. Its first tick comes after 100 ms, then one every
        // 900 ms, on the Timer's own thread.
        if (currentPositionUpdater == null) {
            currentPositionUpdater = new Timer();
            currentPositionUpdater.scheduleAtFixedRate(getTimerTask(), 100, 900);
        }

        albumArtPagerAdapter.notifyDataSetChanged();
        if (PlaylistUtils.getCurrentPlaylist().size() > 0) {
            // When the queue index is 0, the adapter is reattached, the next-song state is sent to
            // the host, and the controls are locked for 2000 ms.
            if (PlaylistUtils.getCurrentPlaylist().getIndexInQueue() == 0) {
                albumArtPager.setAdapter(albumArtPagerAdapter);

                MediaPlayer.getMediaPlayer().setNextSong(true);
                MediaPlayer.getMediaPlayer().sendNextSongHost();
                viewSettings(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewSettings(true);
                    }
                }, 2000);
            }
            //this will load album arts
            albumArtPagerAdapter.loadAlbumArt();
            // Moving the pager here may fire onPageSelected when the index differs from the shown
            // page.
            albumArtPager.setCurrentItem(PlaylistUtils.getCurrentPlaylist().getIndexInQueue());

        }
    }

    /**
     * Safe to call from any thread because it posts to the main looper. Hosts get the four
     * controls enabled again; updateUIForSong disables them for non-hosts.
     */
    public void updateUi() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateSongDetails();
                if (MediaPlayer.getMediaPlayer().isHosted()) {
                    getActivity().findViewById(R.id.next_song).setEnabled(true);
                    getActivity().findViewById(R.id.previous_song).setEnabled(true);
                    getActivity().findViewById(R.id.shuffle).setEnabled(true);
                    getActivity().findViewById(R.id.repeat).setEnabled(true);
                }
            }
        });

    }

    /**
     * The outer run executes on the Timer thread and hops to the UI thread for view work. If
     * getActivity() is null after detach, calling runOnUiThread throws, and the catch stops and
     * drops the timer so the next updateSongDetails can start a fresh one.
     */
    private TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (MediaPlayer.getMediaPlayer().isPlaying() && !isSeeking) {
                                    currentSongPosition.setText(Song.milliSecondsToTimer(MediaPlayer.getMediaPlayer().getCurrentTimeMillis()));
                                    // The bar position is derived from the current playback time
                                    // and the current song's length; any failure inside is
                                    // swallowed for that tick only.
                                    seekBar.setProgress(Song.getProgressPercentage(MediaPlayer.getMediaPlayer().getCurrentTimeMillis(), PlaylistUtils.getCurrentPlaylist().getCurrentSong().getTrackLengthInMillis()));
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    });
                } catch (Exception e) {
                    currentPositionUpdater.cancel();
                    currentPositionUpdater = null;
                }
            }
        };
    }

    public void showJoinDialog() {
        // Shows the dialog with the default "please wait" text.
        showJoinDialog(getString(R.string.please_wait));
    }

    public void showJoinDialog(String message) {
        joinDialog = ProgressDialogFragment.getInstance(message);
        // commitAllowingStateLoss lets the dialog be added from callbacks that arrive after the
        // activity has saved its state. The tag must match the lookup in onViewCreated.
        getActivity().getSupportFragmentManager().beginTransaction().add(joinDialog, "joinDialog").commitAllowingStateLoss();
        // Only for a non-host whose player is not expanded; resetUI calls the same animateView
        // only when isExpanded is set.
        if (!((StartActivity) getActivity()).isExpanded && !MediaPlayer.getMediaPlayer().isHosted()) {
            ((StartActivity) getActivity()).animateView();
        }
    }

    /**
     * Callback from the player: the button icon follows isPlaying and is tinted by the same
     * expanded or white rule as in onClick.
     */
    @Override
    public void changeState() {
        ((ImageButton) getActivity().findViewById(R.id.play_pause)).setImageResource(MediaPlayer.getMediaPlayer().isPlaying() ? R.drawable.ic_action_pause_not_expanded : R.drawable.ic_action_play_not_expanded);
        ((ImageButton) getActivity().findViewById(R.id.play_pause)).getDrawable().setColorFilter(((StartActivity) getActivity()).isExpanded ? Utils.getAccentColor(((StartActivity) getActivity()).themeColor) : getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);

    }

    //host fragment call backs
    @Override
    public void serverNextSong() {
        // Delegates to updateUi, which posts to the main thread, so this callback may arrive on
        // any thread.
        updateUi();
    }

    //client fragment callbacks
    @Override
    public void clientNextSong() {
        // Shows the join dialog, then asks the player to check for the next song 1000 ms later.
        // new Handler() needs a Looper on the calling thread.
        showJoinDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MediaPlayer.getMediaPlayer().clientCheckNextSong();
            }
        }, 1000);
    }

    /**
     * Returns the screen to its empty state. It clears the playlist and sets the index to 0,
     * resets labels and artwork, stops the timer, restores the app color as the theme, collapses
     * the player when it is expanded, and recolors the action bar, status bar, playlist and
     * buttons.
     */
    @Override
    public void resetUI() {

        getActivity().invalidateOptionsMenu();
        PlaylistUtils.getCurrentPlaylist().clear();
        PlaylistUtils.getCurrentPlaylist().setCurrentSongIndex(0);
        songTitle.setText(R.string.song_title);
        songArtist.setText(R.string.song_artist);
        totalPlayTime.setText(R.string.zero);
        currentSongPosition.setText(R.string.zero);
        albumArtPagerAdapter.setCustomAlbumArt(BitmapFactory.decodeResource(getResources(), R.drawable.bg_empty));
        albumArtPagerAdapter.notifyDataSetChanged();

        // Reattaching the adapter forces every page to be rebuilt with the empty artwork just set.
        albumArtPager.setAdapter(albumArtPagerAdapter);

        seekBar.setProgress(0);
        if (currentPositionUpdater != null) {
            currentPositionUpdater.cancel();
            currentPositionUpdater = null;
        }

        ((StartActivity) getActivity()).themeColor = getResources().getColor(R.color.app_color);

        if (((StartActivity) getActivity()).isExpanded)
            ((StartActivity) getActivity()).animateView();

        ((StartActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(((StartActivity) getActivity()).themeColor));
        // Window.setStatusBarColor exists only from API 21, so older devices keep their status bar
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getActivity().getWindow().setStatusBarColor(Utils.getDarkColor(((StartActivity) getActivity()).themeColor));


        ((StartActivity) getActivity()).playlistFragment.playlistAdapter.setThemeColor(((StartActivity) getActivity()).themeColor);
        ((StartActivity) getActivity()).playlistFragment.themeFAB(((StartActivity) getActivity()).themeColor);
        // The transition's first layer is the theme color and its second is white.
        Drawable[] drawable = {new ColorDrawable(((StartActivity) getActivity()).themeColor), new ColorDrawable(getResources().getColor(android.R.color.white))};
        TransitionDrawable transitionDrawable = new TransitionDrawable(drawable);
        ((StartActivity) getActivity()).setBackground(getActivity().findViewById(R.id.player_button_layout), transitionDrawable);

    }

    @Override
    public void noHostFound() {

        // Tells the user, stops the client, resets the screen, then closes any open join dialog.
        Toast.makeText(getActivity(), getString(R.string.no_host_found), Toast.LENGTH_SHORT).show();
        MediaPlayer.getMediaPlayer().stopClient();
        resetUI();
        if (joinDialog != null)
            joinDialog.dismissAllowingStateLoss();
    }

    @Override
    public void updateUIForSong() {
        // Non-hosts cannot change songs, shuffle or repeat, so those four controls are disabled
        // after the details are filled.
        updateSongDetails();
        if (!MediaPlayer.getMediaPlayer().isHosted()) {
            getActivity().findViewById(R.id.next_song).setEnabled(false);
            getActivity().findViewById(R.id.previous_song).setEnabled(false);
            getActivity().findViewById(R.id.shuffle).setEnabled(false);
            getActivity().findViewById(R.id.repeat).setEnabled(false);
        }

    }

    @Override
    public void albumArtAvailable(final Bitmap albumArt, final boolean isDefault) {
        ((StartActivity) getActivity()).onGenerated(new Palette.Builder(albumArt).generate());

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only non-default art is blurred (radius 5) and stored in the adapter; default
                // art leaves the adapter's current art unchanged.
                if (!isDefault) {
                    try {
                        albumArtPagerAdapter.setCustomAlbumArt(FastBlur.doBlur(albumArt, 5, false));
                        // The original is recycled once both the palette and the blur have used
                        // it, so it must not be touched afterwards.
                        albumArt.recycle();
                    } catch (Exception ignored) {
                    }
                }
                // The adapter is reattached so every page picks up the new artwork, then the pager
                // goes back to the current song's page.
                albumArtPager.setAdapter(albumArtPagerAdapter);
                albumArtPagerAdapter.notifyDataSetChanged();
                albumArtPager.setCurrentItem(PlaylistUtils.getCurrentPlaylist().getIndexInQueue());
            }
        });


    }

    @Override
    public void joinComplete() {
        // Closes the join dialog, then calls syncClient 3000 ms later on the calling thread's
        // looper.
        if (joinDialog != null && joinDialog.isAdded())
            joinDialog.dismissAllowingStateLoss();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MediaPlayer.getMediaPlayer().syncClient();
            }
        }, 3000);
    }

    @Override
    public void kicked() {
        // Closes the dialog and shows a toast, then stop() disconnects the client and resets the
        // screen.
        if (joinDialog != null && joinDialog.isAdded())
            joinDialog.dismissAllowingStateLoss();
        Toast.makeText(getActivity(), getString(R.string.kicked), Toast.LENGTH_SHORT).show();
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg_empty, null);
        albumArtPagerAdapter.setCustomAlbumArt(bmp);
        stop();
    }

    @Override
    public void stop() {
        // Disconnects the client first, so resetUI then clears a playlist that is no longer being
        // fed.
        MediaPlayer.getMediaPlayer().stopClient();
        resetUI();
    }

    /**
     * Required by the page listener interface; scrolling needs no handling here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Playback is resumed if it is paused, then the song at the selected queue position is
        // played and the next-song state is sent to the host. Controls stay locked for 2000 ms.
        if (!MediaPlayer.getMediaPlayer().isPlaying())
            MediaPlayer.getMediaPlayer().changeState();
        MediaPlayer.getMediaPlayer().play(position);
        MediaPlayer.getMediaPlayer().setNextSong(true);
        MediaPlayer.getMediaPlayer().sendNextSongHost();
        viewSettings(false);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                viewSettings(true);
            }
        }, 2000);
    }


    /**
     * Required by the page listener interface; scroll state changes are ignored.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
