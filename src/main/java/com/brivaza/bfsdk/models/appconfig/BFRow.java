/*
 * Describes one row of a layout: its Type, a title and a mobile title, and one parameter object
 * per kind of content, namely broadcast search, site search, embedded app, settings, news and
 * video source schedule. The Type enum carries Gson serialized names, so the JSON text for the row
 * type picks the case. The class itself does not check that the parameter object matching the type
 * is present.
 */
package com.brivaza.bfsdk.models.appconfig;

import com.brivaza.bfsdk.models.general.BFModel;
import com.google.gson.annotations.SerializedName;

public class BFRow extends BFModel {

    public enum Type {
        Unset,
        @SerializedName("broadcast") Broadcast,
        @SerializedName("site") Site,
        /**
         * Both "embeddedApp" and "embedded_app" read as EmbeddedApp, but Gson writes it back as
         * "embeddedApp".
         */
        @SerializedName(value = "embeddedApp", alternate = {"embedded_app"}) EmbeddedApp,
        @SerializedName("news") News,
        @SerializedName("settings") Settings,
        @SerializedName("videoSourceSchedule") VideoSourceSchedule
    }

    /**
     * Null until set. Nothing in this class ties it to which of the parameter fields below is
     * filled.
     */
    private Type type;
    private String title;
    private String mobileTitle;
    private BFBroadcastSearch broadcastSearchParams;
    private BFSiteSearch siteSearchParams;
    private BFEmbeddedApp embeddedAppParams;
    private BFSettings settingsParams;
    private BFNews newsParams;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMobileTitle() { return mobileTitle; }

    public void setMobileTitle(String mobileTitle) {
        this.mobileTitle = mobileTitle;
    }

    public BFBroadcastSearch getBroadcastSearchParams() {
        return broadcastSearchParams;
    }

    public void setBroadcastSearchParams(BFBroadcastSearch broadcastSearchParams) {
        this.broadcastSearchParams = broadcastSearchParams;
    }

    public BFSiteSearch getSiteSearchParams() {
        return siteSearchParams;
    }

    public void setSiteSearchParams(BFSiteSearch siteSearchParams) {
        this.siteSearchParams = siteSearchParams;
    }

    public BFEmbeddedApp getEmbeddedAppParams() {
        return embeddedAppParams;
    }

    public void setEmbeddedAppParams(BFEmbeddedApp embeddedAppParams) {
        this.embeddedAppParams = embeddedAppParams;
    }

    public BFSettings getSettingsParams() {
        return settingsParams;
    }

    public void setSettingsParams(BFSettings settingsParams) {
        this.settingsParams = settingsParams;
    }

    public BFNews getNewsParams() {
        return newsParams;
    }

    public void setNewsParams(BFNews newsParams) {
        this.newsParams = newsParams;
    }

    private VideoSourceScheduleParams videoSourceScheduleSearchParams;
    public void setVideoSourceScheduleSearchParams(VideoSourceScheduleParams params) {
        this.videoSourceScheduleSearchParams = params;
    }
    public VideoSourceScheduleParams getVideoSourceScheduleSearchParams() {
        return this.videoSourceScheduleSearchParams;
    }
}
