/*
 * Aggregates app configuration: a title and white-label flag, two theme colors, lists of links and
 * extensions, a BFVCloud, two BFLayout values, a BFLabels, a BFDeviceOverride and an auth code
 * Uri. Each value is stored and returned by plain accessors with no checks or derived state, so
 * consistency between parts is up to the caller.
 */
package com.brivaza.bfsdk.models.appconfig;

import android.net.Uri;

import com.brivaza.bfsdk.models.general.BFModel;

import java.util.ArrayList;

public class BFAppConfig extends BFModel {
    private String title;
    private boolean whiteLabeled;
    /**
     * Colors are stored as raw strings, and no format is checked here, so turning them into a
     * color is left to whoever reads them.
     */
    private String primaryThemeColor;
    private String secondaryThemeColor;
    /**
     * The ArrayList fields are stored and returned by reference and stay null until set, so
     * callers must handle null before iterating.
     */
    private ArrayList<BFLink> links;
    private BFVCloud vCloud;
    /**
     * layout and siteLayout share the BFLayout type but are separate fields, and setting one does
     * not touch the other.
     */
    private BFLayout layout;
    private BFLayout siteLayout;
    private BFLabels labels;
    private ArrayList<BFSiteExtension> siteExtensions;
    private ArrayList<BFSectionExtension> sectionExtensions;
    private BFDeviceOverride deviceOverride;
    /**
     * Kept as an android Uri rather than a String.
     */
    private Uri authCodeUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isWhiteLabeled() {
        return whiteLabeled;
    }

    public void setWhiteLabeled(boolean whiteLabeled) {
        this.whiteLabeled = whiteLabeled;
    }

    public String getPrimaryThemeColor() {
        return primaryThemeColor;
    }

    public void setPrimaryThemeColor(String primaryThemeColor) {
        this.primaryThemeColor = primaryThemeColor;
    }

    public String getSecondaryThemeColor() {
        return secondaryThemeColor;
    }

    public void setSecondaryThemeColor(String secondaryThemeColor) {
        this.secondaryThemeColor = secondaryThemeColor;
    }

    public ArrayList<BFLink> getLinks() {
        return links;
    }

    public void setLinks(ArrayList<BFLink> links) {
        this.links = links;
    }

    /**
     * Accessor names keep the field's lowercase v, giving getvCloud and setvCloud. Renaming them
     * changes how callers reach this field.
     */
    public BFVCloud getvCloud() {
        return vCloud;
    }

    public void setvCloud(BFVCloud vCloud) {
        this.vCloud = vCloud;
    }

    public BFLayout getLayout() {
        return layout;
    }

    public void setLayout(BFLayout layout) {
        this.layout = layout;
    }

    public BFLayout getSiteLayout() {
        return siteLayout;
    }

    public void setSiteLayout(BFLayout siteLayout) {
        this.siteLayout = siteLayout;
    }

    public BFLabels getLabels() {
        return labels;
    }

    public void setLabels(BFLabels labels) {
        this.labels = labels;
    }

    public ArrayList<BFSiteExtension> getSiteExtensions() {
        return siteExtensions;
    }

    public void setSiteExtensions(ArrayList<BFSiteExtension> siteExtensions) {
        this.siteExtensions = siteExtensions;
    }

    public ArrayList<BFSectionExtension> getSectionExtensions() {
        return sectionExtensions;
    }

    public void setSectionExtensions(ArrayList<BFSectionExtension> sectionExtensions) {
        this.sectionExtensions = sectionExtensions;
    }

    public BFDeviceOverride getDeviceOverride() {
        return deviceOverride;
    }

    public void setDeviceOverride(BFDeviceOverride deviceOverride) {
        this.deviceOverride = deviceOverride;
    }

    public Uri getAuthCodeUrl() {
        return authCodeUrl;
    }

    public void setAuthCodeUrl(Uri authCodeUrl) {
        this.authCodeUrl = authCodeUrl;
    }
}
