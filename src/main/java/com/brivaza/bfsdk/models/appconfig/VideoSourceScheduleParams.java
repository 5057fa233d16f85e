/*
 * Holds four lists of numeric ids (video source, customer, site and section) used as the
 * parameters of a video source schedule row. Gson @SerializedName keys fix the JSON names, and
 * only videoSourceId differs from its field name: it is read from and written to video_source_id.
 */
package com.brivaza.bfsdk.models.appconfig;

import com.brivaza.bfsdk.models.general.BFModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VideoSourceScheduleParams extends BFModel {

    @SerializedName("video_source_id")
    private ArrayList<Long> videoSourceId;

    @SerializedName("customer")
    private ArrayList<Long> customer;

    @SerializedName("site")
    private ArrayList<Long> site;

    @SerializedName("section")
    private ArrayList<Long> section;

    /**
     * Each setter stores the given list itself, so later changes the caller makes to that list
     * show through the getters.
     */
    public void setVideoSourceId(ArrayList<Long> videoSourceId) {
        this.videoSourceId = videoSourceId;
    }

    public ArrayList<Long> getVideoSourceId() {
        return videoSourceId;
    }

    public void setCustomer(ArrayList<Long> customer) {
        this.customer = customer;
    }

    public ArrayList<Long> getCustomer() {
        return this.customer;
    }

    public void setSite(ArrayList<Long> site) {
        this.site = site;
    }

    public ArrayList<Long> getSite() {
        return site;
    }

    public void setSection(ArrayList<Long> section) {
        this.section = section;
    }

    public ArrayList<Long> getSection() {
        return section;
    }

}
