package com.brivaza.bfsdk.player;

/**
 * Which control bar the player shows: its own, ExoPlayer's, or none.
 */
public enum ControlType {
    BlueFrame,
    Native,
    None
}
