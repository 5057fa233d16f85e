/*
 * Four independent boolean flags for the site, section, date and title filters, each with an
 * is-getter and a setter.
 */
package com.brivaza.bfsdk.models.appconfig;

import com.brivaza.bfsdk.models.general.BFModel;

public class BFFilter extends BFModel {

    /**
     * Every flag defaults to false, so an unset flag reads as false.
     */
    private boolean showSitesFilter;
    private boolean showSectionsFilter;
    /**
     * The flags are not linked: setting one never changes another, and no combination is rejected.
     */
    private boolean showDateFilter;
    private boolean showTitleFilter;

    public boolean isShowSitesFilter() {
        return showSitesFilter;
    }

    public void setShowSitesFilter(boolean showSitesFilter) {
        this.showSitesFilter = showSitesFilter;
    }

    public boolean isShowSectionsFilter() {
        return showSectionsFilter;
    }

    public void setShowSectionsFilter(boolean showSectionsFilter) {
        this.showSectionsFilter = showSectionsFilter;
    }

    public boolean isShowDateFilter() {
        return showDateFilter;
    }

    public void setShowDateFilter(boolean showDateFilter) {
        this.showDateFilter = showDateFilter;
    }

    public boolean isShowTitleFilter() {
        return showTitleFilter;
    }

    public void setShowTitleFilter(boolean showTitleFilter) {
        this.showTitleFilter = showTitleFilter;
    }
}
