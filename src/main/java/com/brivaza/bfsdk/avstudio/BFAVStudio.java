/*
 * Constructing this class always throws an Error, so no instance can be created.
 */
package com.brivaza.bfsdk.avstudio;

public class BFAVStudio {
    public BFAVStudio() {
        throw new Error("Not Implemented");
    }
}
