package com.brivaza.bfsdk.player;

import com.brivaza.bfsdk.adapters.PlayerInstance;

/**
 * Receives the previous and the new player state on each transition.
 */
public abstract class StateChangeListener {
    public abstract void onStateChange(PlayerInstance.PlayerState oldState, PlayerInstance.PlayerState newState);
}
