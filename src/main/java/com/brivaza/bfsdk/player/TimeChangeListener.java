/*
 * Abstract callback receiving the current playback time as a float.
 */
package com.brivaza.bfsdk.player;

public abstract class TimeChangeListener {
    public abstract void onTimeChange(float time);
}
