package com.brivaza.bfsdk.player;

/**
 * Receives the value of each ID3 text information frame in the stream.
 */
public interface MetadataListener {
    void onMetadata(String metadata);
}
