/*
 * Holds a domain, a widget id and lists of site and section ids, each with a plain getter and
 * setter.
 */
package com.brivaza.bfsdk.models.appconfig;

import com.brivaza.bfsdk.models.general.BFModel;

import java.util.ArrayList;

public class BFVCloud extends BFModel {

    private String domain;
    private long widgetId;
    private ArrayList<Long> siteIds;
    private ArrayList<Long> sectionIds;

    /**
     * Starts both id lists empty, so getSiteIds and getSectionIds return a list rather than null
     * on a new instance. The setters replace the list outright and accept null.
     */
    public BFVCloud() {
        this.siteIds = new ArrayList<>();
        this.sectionIds = new ArrayList<>();
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(long widgetId) {
        this.widgetId = widgetId;
    }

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
}
