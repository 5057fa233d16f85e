/*
 * Abstract callback type whose subclasses implement the parameterless onError hook.
 */
package com.brivaza.bfsdk.player;

public abstract class AdErrorListener {

    public abstract void onError();
}
