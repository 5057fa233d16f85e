/*
 * Abstract callback type whose subclasses implement the parameterless onEnded hook.
 */
package com.brivaza.bfsdk.player;

public abstract class AdEndedListener {

    public abstract void onEnded();
}
