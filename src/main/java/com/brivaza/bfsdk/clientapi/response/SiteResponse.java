/*
 * Wraps a list of BFSite items on top of BaseResponse, stored and returned by reference.
 */
package com.brivaza.bfsdk.clientapi.response;

import com.brivaza.bfsdk.models.api.BFSite;

import java.util.List;

public class SiteResponse extends BaseResponse {

    /**
     * Stays null until setSites is called.
     */
    private List<BFSite> sites;

    public List<BFSite> getSites() {
        return sites;
    }

    public void setSites(List<BFSite> sites) {
        this.sites = sites;
    }
}
