/*
 * Pairs a DateSpan with an ArrayList of VideoSourceSchedule entries, both set and read through
 * plain accessors.
 */
package com.brivaza.bfsdk.clientapi.response;

import com.brivaza.bfsdk.models.api.DateSpan;
import com.brivaza.bfsdk.models.api.VideoSourceSchedule;

import java.util.ArrayList;

public class VideoSourceScheduleResponse extends BaseResponse {

    private DateSpan dateSpan;
    /**
     * Typed as ArrayList rather than List, so callers must pass and receive that concrete class.
     * It is held by reference, so changes a caller makes to the list show through the getter.
     */
    private ArrayList<VideoSourceSchedule> videoSourceSchedules;

    public void setDateSpan(DateSpan dateSpan) {
        this.dateSpan = dateSpan;
    }

    public DateSpan getDateSpan() {
        return dateSpan;
    }

    public void setVideoSourceSchedules(ArrayList<VideoSourceSchedule> videoSourceSchedules) {
        this.videoSourceSchedules = videoSourceSchedules;
    }

    public ArrayList<VideoSourceSchedule> getVideoSourceSchedules() {
        return videoSourceSchedules;
    }
}
