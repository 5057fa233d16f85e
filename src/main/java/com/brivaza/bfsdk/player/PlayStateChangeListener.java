/*
 * Abstract callback notified whether playback is now playing.
 */
package com.brivaza.bfsdk.player;

public abstract  class PlayStateChangeListener {
    public abstract void onPlayStateChange(boolean isPlaying);
}
