package com.brivaza.bfsdk.models.appconfig;

import com.brivaza.bfsdk.models.general.BFModel;

/**
 * A live linear layout plays srcUrl through the proxy broadcast found by site and id.
 */
public class BFLiveLinear extends BFModel {

    private long proxyBroadcastId;
    private long proxyBroadcastSiteId;
    private String srcUrl;

    public long getProxyBroadcastId() {
        return proxyBroadcastId;
    }

    public long getProxyBroadcastSiteId() {
        return proxyBroadcastSiteId;
    }

    public String getSrcUrl() {
        return srcUrl;
    }
}
