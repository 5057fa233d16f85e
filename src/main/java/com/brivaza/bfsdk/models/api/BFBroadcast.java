package com.brivaza.bfsdk.models.api;

import android.net.Uri;

import com.brivaza.bfsdk.models.general.BFBroadcastEnums;
import com.brivaza.bfsdk.models.general.BFModel;

/**
 * One broadcast as the viewer API lists it. domain is not in the API reply: the client sets it
 * ("https://host") after parsing, and the VMAP address is built from it and the id.
 */
public class BFBroadcast extends BFModel {

    /**
     * What a viewer needs before playing. Gson reads the constant names; an unknown or missing
     * value stays null, which every caller treats as not No, so login is still required.
     */
    public enum BFRequireLogin {
        No,
        Login,
        Purchase
    }

    private long id;
    private String title;
    private String description;
    private BFBroadcastEnums.Status status;
    private BFRequireLogin requireLogin;
    private String embedSrcUrl;
    private Uri largeImage;
    private boolean regionBlocking;
    private String domain;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public BFBroadcastEnums.Status getStatus() {
        return status;
    }

    public BFRequireLogin getRequireLogin() {
        return requireLogin;
    }

    public String getEmbedSrcUrl() {
        return embedSrcUrl;
    }

    public Uri getLargeImage() {
        return largeImage;
    }

    public boolean isRegionBlocking() {
        return regionBlocking;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * For example domain "https://example.org" and id 42 give
     * "https://example.org/api/broadcast/vmap/42".
     */
    public String getVmapUrl() {
        return domain + "/api/broadcast/vmap/" + id;
    }
}
