/*
 * Holds broadcast query values on top of BFSortableModel: lists of site and section ids, two int
 * deltas, a BFBroadcastEnums.ListType, a viewer status code and a playlist id. Nothing is
 * validated or combined, so each value reaches the reader exactly as it was set.
 */
package com.brivaza.bfsdk.models.appconfig;

import com.brivaza.bfsdk.models.general.BFBroadcastEnums;
import com.brivaza.bfsdk.models.general.BFSortableModel;

import java.util.ArrayList;

public class BFBroadcastSearch extends BFSortableModel {

    /**
     * Id lists use boxed Long and stay null until set. An empty list and a null list are distinct
     * values here.
     */
    private ArrayList<Long> siteIds;
    private ArrayList<Long> sectionIds;
    /**
     * The deltas are plain ints that default to 0. Their unit and sign are not checked by this
     * class.
     */
    private int beforeDelta;
    private int afterDelta;
    /**
     * The enum stays null until set.
     */
    private BFBroadcastEnums.ListType list;
    /**
     * viewerStatus is a raw int code rather than an enum, so any value is accepted.
     */
    private int viewerStatus;
    /**
     * A primitive long, so it reads 0 when never set rather than null.
     */
    private long playlistId;

    public ArrayList<Long> getSiteIds() {
        return siteIds;
    }

    public void setSiteIds(ArrayList<Long> siteIds) {
        this.siteIds = siteIds;
    }

    public ArrayList<Long> getSectionIds() {
        return sectionIds;
    }

    public void setSectionIds(ArrayList<Long> sectionIds) {
        this.sectionIds = sectionIds;
    }

    public BFBroadcastEnums.ListType getList() {
        return list;
    }

    public void setList(BFBroadcastEnums.ListType list) {
        this.list = list;
    }

    public int getViewerStatus() {
        return viewerStatus;
    }

    public void setViewerStatus(int viewerStatus) {
        this.viewerStatus = viewerStatus;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public int getBeforeDelta() {
        return beforeDelta;
    }

    public void setBeforeDelta(int beforeDelta) {
        this.beforeDelta = beforeDelta;
    }

    public int getAfterDelta() {
        return afterDelta;
    }

    public void setAfterDelta(int afterDelta) {
        this.afterDelta = afterDelta;
    }
}
