/*
 * Query parameters for section lookups by broadcast, video, id, title, site or a list of section
 * ids. The id list goes out as one comma-joined string under key section_ids.
 */
package com.brivaza.bfsdk.clientapi.request;

import com.brivaza.bfsdk.adapters.StringUtils;

import java.util.ArrayList;

public class SectionRequest extends BaseRequest {

    protected long broadcastId;
    protected long videoId;
    protected long id;
    protected String title;
    protected String site;
    protected ArrayList<Long> sectionIds;

    public SectionRequest() {}

    /**
     * A null list returns null, which leaves section_ids out.
     */
    @SuppressWarnings("unused")
    public String getJSONObjectForSectionIds() {
        if(this.sectionIds != null) {
            return StringUtils.join(this.sectionIds, ",");
        }

        return null;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public ArrayList<Long> getSectionIds() { return sectionIds;}

    public void setSectionIds(ArrayList<Long> sectionIds) {
        this.sectionIds = sectionIds;
    }

    public long getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(long broadcastId) {
        this.broadcastId = broadcastId;
    }

    public long getVideoId() {
        return videoId;
    }

    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public ArrayList<String> allProperties() {
        ArrayList<String> p = super.allProperties();
        p.add("site");
        p.add("sectionIds");
        p.add("broadcastId");
        p.add("videoId");
        p.add("id");
        p.add("title");
        return p;
    }


    @Override
    public ArrayList<String> optionals() {
        // site and sectionIds are not added here, so an empty site string or a joined value of 0
        // is still sent. Zero ids and an empty title are dropped.
        ArrayList<String> o = super.optionals();
        o.add("broadcastId");
        o.add("videoId");
        o.add("id");
        o.add("title");
        return o;
    }
}
