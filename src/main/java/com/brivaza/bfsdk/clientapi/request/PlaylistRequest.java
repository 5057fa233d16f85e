/*
 * Query parameters for playlist lookups by broadcast, video, section, id, title or sites. Sites
 * can be given as numeric siteIds or as string sites. The two getJSONObjectFor methods make
 * siteIds win, so at most one of site_id and sites is sent. All names are optional, so zero ids
 * and empty strings are dropped.
 */
package com.brivaza.bfsdk.clientapi.request;

import com.brivaza.bfsdk.adapters.StringUtils;

import java.util.ArrayList;

public class PlaylistRequest extends BaseRequest {

    /**
     * The long ids default to 0, which toDictionary drops because they are optional.
     */
    protected long broadcastId;
    protected long videoId;
    protected long sectionId;
    protected long id;
    protected String title;
    protected ArrayList<Long> siteIds;
    protected ArrayList<String> sites;

    public PlaylistRequest() {
        super();
    }

    @SuppressWarnings("unused")
    public String getJSONObjectForSites() {
        // Runs instead of reading the sites field. With siteIds set it returns null, so the string
        // list is ignored: siteIds [4] with sites [a] sends only site_id=4.
        if(this.siteIds == null && this.sites != null) {
            return StringUtils.join(this.sites, ",");
        }
        return null;
    }

    @SuppressWarnings("unused")
    public String getJSONObjectForSiteId() {
        if(this.siteIds != null) {
            return StringUtils.join(this.siteIds, ",");
        }
        return null;
    }

    public ArrayList<String> getSites() {
        return sites;
    }

    public void setSites(ArrayList<String> sites) {
        this.sites = sites;
    }

    public ArrayList<Long> getSiteIds() {
        return siteIds;
    }

    public void setSiteIds(ArrayList<Long> siteIds) {
        this.siteIds = siteIds;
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

    public long getSectionId() {
        return sectionId;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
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
        p.add("sites");
        // siteId has no field; it exists only through getJSONObjectForSiteId.
        p.add("siteId");
        p.add("broadcastId");
        p.add("videoId");
        p.add("sectionId");
        p.add("id");
        p.add("title");
        return p;
    }


    @Override
    public ArrayList<String> optionals() {
        ArrayList<String> o = super.optionals();
        o.add("sites");
        o.add("siteId");
        o.add("broadcastId");
        o.add("videoId");
        o.add("sectionId");
        o.add("id");
        o.add("title");
        return o;
    }
}
