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

    public void setProxyBroadcastId(long proxyBroadcastId) {
        this.proxyBroadcastId = proxyBroadcastId;
    }

    public long getProxyBroadcastSiteId() {
        return proxyBroadcastSiteId;
    }

    public void setProxyBroadcastSiteId(long proxyBroadcastSiteId) {
        this.proxyBroadcastSiteId = proxyBroadcastSiteId;
    }

    public String getSrcUrl() {
        return srcUrl;
    }

    public void setSrcUrl(String srcUrl) {
        this.srcUrl = srcUrl;
    }
}
