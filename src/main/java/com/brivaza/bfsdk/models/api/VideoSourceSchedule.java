package com.brivaza.bfsdk.models.api;

import com.brivaza.bfsdk.models.general.BFModel;

/**
 * One video source schedule; its id asks for the schedule's current broadcast.
 */
public class VideoSourceSchedule extends BFModel {

    private long id;
    private String broadcastTitleTemplate;

    public long getId() {
        return id;
    }

    public String getBroadcastTitleTemplate() {
        return broadcastTitleTemplate;
    }
}
