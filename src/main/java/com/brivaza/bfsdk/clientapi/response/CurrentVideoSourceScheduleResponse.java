/*
 * Holds one BFBroadcast together with a Long schedule value, a message and a domain, and copies
 * the domain onto the broadcast when the domain is set. The copy happens only inside setDomain, so
 * the broadcast must be assigned first to receive it.
 */
package com.brivaza.bfsdk.clientapi.response;

import com.brivaza.bfsdk.models.api.BFBroadcast;

public class CurrentVideoSourceScheduleResponse extends BaseResponse {

    private BFBroadcast broadcast;
    /**
     * Boxed Long, so it can be null when no schedule value was supplied.
     */
    private Long videoSourceSchedule;
    private String message;
    private String domain;

    public void setBroadcast(BFBroadcast broadcast) {
        this.broadcast = broadcast;
    }

    public BFBroadcast getBroadcast() {
        return broadcast;
    }

    public void setVideoSourceSchedule(Long videoSourceSchedule) {
        this.videoSourceSchedule = videoSourceSchedule;
    }

    public Long getVideoSourceSchedule() {
        return videoSourceSchedule;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setDomain(String domain) {
        this.domain = domain;
        // A null broadcast is skipped, and only the field is stored.
        if(broadcast != null){
            broadcast.setDomain(domain);
        }
    }

    public String getDomain() {
        return domain;
    }
}
