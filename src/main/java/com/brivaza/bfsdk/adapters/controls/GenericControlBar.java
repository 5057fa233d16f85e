/*
 * Builds a horizontal bar of three views in code: a play/pause button, a seek bar stretched
 * between them and a fullscreen button. These views are tied to a BFPlayer that is given later
 * through setPlayer. Until a player is set, the play/pause and seek handlers do nothing. Once it
 * is set, the player's listeners repaint the icon and move the seek bar, and user drags seek the
 * player. Visibility is driven by show and hide, which share one posted hide action with the seek
 * bar's touch handlers, so a drag holds the bar up and releasing it restarts the timer.
 */
package com.brivaza.bfsdk.adapters.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brivaza.bfsdk.player.BFPlayer;
import com.brivaza.bfsdk.player.FullscreenListener;
import com.brivaza.bfsdk.player.PlayStateChangeListener;
import com.brivaza.bfsdk.player.TimeChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's own control bar: play/pause, a seek bar over the content in milliseconds and a
 * fullscreen button. Built in code, so a layout only needs to name the class.
 */
public class GenericControlBar extends LinearLayout {
    /**
     * Delay before the posted hide runs, used both by show(true) and after a seek drag ends.
     */
    private static final long AUTO_HIDE_MS = 3000;

    private final ImageButton playPause;
    private final SeekBar seekBar;
    private final List<FullscreenListener> fullscreenListeners = new ArrayList<>();
    /**
     * One Runnable is kept for the bar's lifetime because removeCallbacks matches the instance
     * that was posted; a fresh lambda each time could never be cancelled.
     */
    private final Runnable hideAction = this::hide;
    private BFPlayer player;

    public GenericControlBar(Context context) {
        this(context, null);
    }

    public GenericControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        playPause = new ImageButton(context);
        playPause.setImageResource(android.R.drawable.ic_media_play);
        playPause.setOnClickListener(v -> {
            // Taps before setPlayer are ignored.
            if (player == null) return;
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        });
        addView(playPause);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek: setProgress from the time listener also fires this
                // callback with fromUser false, and that keeps it from seeking back to where
                // playback already is.
                if (fromUser && player != null) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Stays up while the user drags.
                removeCallbacks(hideAction);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                postDelayed(hideAction, AUTO_HIDE_MS);
            }
        });
        // Width 0 with weight 1 lets the seek bar take all the width the two buttons leave.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        ImageButton fullscreen = new ImageButton(context);
        fullscreen.setImageResource(android.R.drawable.ic_menu_zoom);
        fullscreen.setOnClickListener(v -> {
            // Listeners run in the order they were added; one added twice runs twice.
            for (FullscreenListener listener : fullscreenListeners) {
                listener.onFullscreen();
            }
        });
        addView(fullscreen);
    }

    /**
     * Keeps the play/pause icon and the seek bar in step with the player.
     */
    public void setPlayer(BFPlayer bfPlayer) {
        player = bfPlayer;
        player.addPlayStateChangeListener(new PlayStateChangeListener() {
            @Override
            public void onPlayStateChange(boolean isPlaying) {
                playPause.setImageResource(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            }
        });
        player.addTimeChangeListener(new TimeChangeListener() {
            @Override
            public void onTimeChange(float time) {
                // A live stream of unknown length leaves the bar at 0.
                long duration = player.getContentDuration();
                seekBar.setMax(duration > 0 ? (int) duration : 0);
                // Progress is the time times 1000, so 12.5 gives 12500, the same unit that seekTo
                // receives from a drag.
                seekBar.setProgress((int) (time * 1000));
            }
        });
    }

    public void show() {
        show(true);
    }

    /**
     * With autoHide the bar hides itself after three seconds; otherwise it stays until hide().
     */
    public void show(boolean autoHide) {
        // Drops any pending hide first, so an earlier timer cannot cut the new three seconds
        // short, and show(false) cancels a running one.
        removeCallbacks(hideAction);
        setVisibility(VISIBLE);
        if (autoHide) {
            postDelayed(hideAction, AUTO_HIDE_MS);
        }
    }

    public void hide() {
        removeCallbacks(hideAction);
        // INVISIBLE keeps the bar's space in the layout, so the content under it does not shift.
        setVisibility(INVISIBLE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void enableSeeking() {
        seekBar.setEnabled(true);
    }

    public void disableSeeking() {
        seekBar.setEnabled(false);
    }

    public void addFullscreenListener(FullscreenListener listener) {
        fullscreenListeners.add(listener);
    }
}
