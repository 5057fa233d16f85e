package com.brivaza.bfsdk.player;

/**
 * Called when the fullscreen button of the control bar is tapped.
 */
public interface FullscreenListener {
    void onFullscreen();
}
