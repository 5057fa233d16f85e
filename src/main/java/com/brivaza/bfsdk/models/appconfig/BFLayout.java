/*
 * Holds the settings for one screen layout: a layout type, background and logo image addresses for
 * large and mobile screens, a mobile title, and either mode-specific parameter objects or a list
 * of rows. Only setType(String) does more than store or return a field; it turns a text name into
 * a Type case, ignoring letter case.
 */
package com.brivaza.bfsdk.models.appconfig;

import android.net.Uri;

import com.brivaza.bfsdk.models.general.BFModel;

import java.util.ArrayList;

public class BFLayout extends BFModel {

    /**
     * Unset is what setType(String) falls back to, and Search has no text case there, so Search
     * can be set only through setType(Type).
     */
    public enum Type {
        Unset, Rows, Image, SimulatedLive, LiveLinear, Search
    }

    private Type type;
    private Uri backgroundUrl;
    private Uri mobileBackgroundUrl;
    private Uri logoUrl;
    private BFSimulatedLive simulatedLiveParams;
    private BFLiveLinear liveLinearParams;
    private ArrayList<BFRow> rows;
    private String mobileTitle;

    public String getMobileTitle() {
        return this.mobileTitle;
    }

    public void setMobileTitle(String mobileTitle) {
        this.mobileTitle = mobileTitle;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Matches the lower-cased text, so "LiveLinear" and "livelinear" both give LiveLinear. Any
     * text other than the four listed gives Unset, and a null argument throws NullPointerException
     * from toLowerCase.
     */
    public void setType(String typeStr) {
        switch (typeStr.toLowerCase()) {
            case "rows"         : type = Type.Rows; break;
            case "image"        : type = Type.Image; break;
            case "simulatedlive" : type = Type.SimulatedLive; break;
            case "livelinear": type = Type.LiveLinear; break;
            default             : type = Type.Unset; break;
        }
    }

    public Uri getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(Uri backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public Uri getMobileBackgroundUrl() {
        return mobileBackgroundUrl;
    }

    public void setMobileBackgroundUrl(Uri url) {
        this.mobileBackgroundUrl = url;
    }

    public Uri getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(Uri logoUrl) {
        this.logoUrl = logoUrl;
    }

    public BFSimulatedLive getSimulatedLiveParams() {
        return simulatedLiveParams;
    }

    public void setSimulatedLiveParams(BFSimulatedLive simulatedLiveParams) {
        this.simulatedLiveParams = simulatedLiveParams;
    }

    public BFLiveLinear getLiveLinearParams() {
        return liveLinearParams;
    }

    public void setLiveLinearParams(BFLiveLinear liveLinearParams) {
        this.liveLinearParams = liveLinearParams;
    }

    public ArrayList<BFRow> getRows() {
        return rows;
    }

    public void setRows(ArrayList<BFRow> rows) {
        this.rows = rows;
    }
}
