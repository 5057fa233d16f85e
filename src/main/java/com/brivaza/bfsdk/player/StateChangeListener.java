/*
 * Callback receiving a player's previous and new state on transitions.
 */
package com.brivaza.bfsdk.player;

import com.brivaza.bfsdk.adapters.PlayerInstance;

public interface StateChangeListener {
    void onStateChange(PlayerInstance.PlayerState oldState, PlayerInstance.PlayerState newState);
}
