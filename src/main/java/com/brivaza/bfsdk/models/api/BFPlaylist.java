package com.brivaza.bfsdk.models.api;

import com.brivaza.bfsdk.models.general.BFModel;

/**
 * One playlist of a site; each becomes a broadcast row filtered by its id.
 */
public class BFPlaylist extends BFModel {

    private long id;
    private String title;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
