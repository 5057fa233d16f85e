/*
 * Carries one Uri, the network RSS address used as news row parameters, through a plain getter and
 * setter.
 */
package com.brivaza.bfsdk.models.appconfig;

import android.net.Uri;

import com.brivaza.bfsdk.models.general.BFModel;

public class BFNews extends BFModel {

    private Uri networkRssUrl;

    public Uri getNetworkRssUrl() {
        return networkRssUrl;
    }

    public void setNetworkRssUrl(Uri networkRssUrl) {
        this.networkRssUrl = networkRssUrl;
    }
}
