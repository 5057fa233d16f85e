/*
 * Wraps a single ArrayList of BFApp entries, stored and returned by reference.
 */
package com.brivaza.bfsdk.models.appconfig;

import com.brivaza.bfsdk.models.general.BFModel;

import java.util.ArrayList;

public class BFEmbeddedApp extends BFModel {
    /**
     * Null until setEmbeddedApps runs. An empty list is a distinct value.
     */
    private ArrayList<BFApp> embeddedApps;

    public ArrayList<BFApp> getEmbeddedApps() {
        return embeddedApps;
    }

    public void setEmbeddedApps(ArrayList<BFApp> embeddedApps) {
        this.embeddedApps = embeddedApps;
    }
}
