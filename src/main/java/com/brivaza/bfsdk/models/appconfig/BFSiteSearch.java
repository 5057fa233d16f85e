/*
 * Parameters for a site search row, extending BFSortableModel with a list of default site ids and
 * a flag for appending favorite sites.
 */
package com.brivaza.bfsdk.models.appconfig;

import com.brivaza.bfsdk.models.general.BFSortableModel;

import java.util.ArrayList;

public class BFSiteSearch extends BFSortableModel {

    /**
     * Stored and returned as the same list object, not copied, and null until set.
     */
    private ArrayList<Long> defaultSiteIds;
    private boolean appendFavoriteSites;

    public ArrayList<Long> getDefaultSiteIds() {
        return defaultSiteIds;
    }

    public void setDefaultSiteIds(ArrayList<Long> defaultSiteIds) {
        this.defaultSiteIds = defaultSiteIds;
    }

    public boolean isAppendFavoriteSites() {
        return appendFavoriteSites;
    }

    public void setAppendFavoriteSites(boolean appendFavoriteSites) {
        this.appendFavoriteSites = appendFavoriteSites;
    }
}
