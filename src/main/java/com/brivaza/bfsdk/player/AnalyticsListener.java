package com.brivaza.bfsdk.player;

/**
 * Type of the listeners BFPlayer.addAnalyticsListener keeps; the player calls no method on them.
 */
public interface AnalyticsListener {
}
