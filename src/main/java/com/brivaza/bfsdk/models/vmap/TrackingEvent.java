package com.brivaza.bfsdk.models.vmap;

import com.brivaza.bfsdk.models.general.BFModel;

/**
 * This handles a single tracking event
 */
public class TrackingEvent extends BFModel {
    //region Private Variables
    /**
     * The name of the event
     */
    private final String event;

    /**
     * The js url
     */
    private final String js;

    /**
     * The native url
     */
    private final String uri;
    //endregion

    //region Constructors
    public TrackingEvent(String event, String js, String uri) {
        // Nothing is checked here, so any of the three values may be null. All three go into the
        // JSON used for parcelling and equals.
        this.event = event;
        this.js = js;
        this.uri = uri;
    }
    //endregion

    //region Methods
    /**
     * This returns the event type of this
     */
    public String getEvent() {
        return event;
    }

    /**
     * This returns the javascript url
     */
    public String getJs() {
        return js;
    }

    /**
     * This returns the native url
     */
    public String getUri() {
        return uri;
    }
    //endregion
}
