/*
 * Holds text labels in singular and plural forms for four kinds of item: broadcasts, sites,
 * sections and apps. Each label is stored and returned unchanged.
 */
package com.brivaza.bfsdk.models.appconfig;

import com.brivaza.bfsdk.models.general.BFModel;

public class BFLabels extends BFModel {
    /**
     * Each label is a plain string that stays null until set. The class offers no fallback text,
     * so a missing value reaches the caller as null.
     */
    private String broadcastLabel;
    /**
     * The plural is a separate field, not derived from the singular. Setting broadcastLabel leaves
     * broadcastLabelPlural as it was, so both must be supplied.
     */
    private String broadcastLabelPlural;
    private String siteLabel;
    private String siteLabelPlural;
    private String sectionLabel;
    private String sectionLabelPlural;
    /**
     * appLabel and appLabelPlural follow the same pattern as the other pairs, each with its own
     * getter and setter.
     */
    private String appLabel;
    private String appLabelPlural;

    public String getBroadcastLabel() {
        return broadcastLabel;
    }

    public void setBroadcastLabel(String broadcastLabel) {
        this.broadcastLabel = broadcastLabel;
    }

    public String getBroadcastLabelPlural() {
        return broadcastLabelPlural;
    }

    public void setBroadcastLabelPlural(String broadcastLabelPlural) {
        this.broadcastLabelPlural = broadcastLabelPlural;
    }

    public String getSiteLabel() {
        return siteLabel;
    }

    public void setSiteLabel(String siteLabel) {
        this.siteLabel = siteLabel;
    }

    public String getSiteLabelPlural() {
        return siteLabelPlural;
    }

    public void setSiteLabelPlural(String siteLabelPlural) {
        this.siteLabelPlural = siteLabelPlural;
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    public void setSectionLabel(String sectionLabel) {
        this.sectionLabel = sectionLabel;
    }

    public String getSectionLabelPlural() {
        return sectionLabelPlural;
    }

    public void setSectionLabelPlural(String sectionLabelPlural) {
        this.sectionLabelPlural = sectionLabelPlural;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public String getAppLabelPlural() {
        return appLabelPlural;
    }

    public void setAppLabelPlural(String appLabelPlural) {
        this.appLabelPlural = appLabelPlural;
    }
}
