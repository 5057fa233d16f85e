/*
 * Carries a list of BFBroadcast items and a domain string, and setting the domain also pushes it
 * onto every broadcast already in the list.
 */
package com.brivaza.bfsdk.clientapi.response;

import com.brivaza.bfsdk.models.api.BFBroadcast;

import java.util.List;

public class BroadcastResponse extends BaseResponse {
    private List<BFBroadcast> broadcasts;
    private String domain;

    public List<BFBroadcast> getBroadcasts() {
        return broadcasts;
    }

    public void setBroadcasts(List<BFBroadcast> broadcasts) {
        this.broadcasts = broadcasts;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
        // Order matters: setBroadcasts must run before setDomain, or the broadcasts never get this
        // domain. A null list just stores the domain.
        if(broadcasts == null){
            return;
        }
        for(BFBroadcast broadcast : broadcasts){
            broadcast.setDomain(domain);
        }
    }
}
