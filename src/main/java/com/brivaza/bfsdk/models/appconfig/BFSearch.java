/*
 * A BFSetting that adds one flag, showSites, stored and read through a plain getter and setter.
 */
package com.brivaza.bfsdk.models.appconfig;

public class BFSearch extends BFSetting {

    private boolean showSites;

    public boolean isShowSites() {
        return showSites;
    }

    public void setShowSites(boolean showSites) {
        this.showSites = showSites;
    }
}
