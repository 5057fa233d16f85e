package com.brivaza.bfsdk.player;

import com.brivaza.bfsdk.adapters.TextTrack;

/**
 * Wraps an adapter TextTrack and forwards each getter and the enabled setter straight to it, so
 * callers read the track's display name, language and enabled state without the adapter type.
 */
public class BFTextTrack {

    private TextTrack internalTextTrack;

    public BFTextTrack(TextTrack textTrack) {
        internalTextTrack = textTrack;
    }

    public String getDisplayName() {
        return internalTextTrack.getDisplayName();
    }

    public String getLanguage() {
        return internalTextTrack.getLanguage();
    }

    public boolean getEnabled() {
        return internalTextTrack.getEnabled();
    }

    public void setEnabled(boolean enabled) {
        internalTextTrack.setEnabled(enabled);
    }

}
