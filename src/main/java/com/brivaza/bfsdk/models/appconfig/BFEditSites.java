/*
 * Extends BFSetting with a sort field and a sort direction, both BFSortableEnums values, read and
 * written through plain accessors.
 */
package com.brivaza.bfsdk.models.appconfig;

import com.brivaza.bfsdk.models.general.BFSortableEnums;

public class BFEditSites extends BFSetting {

    /**
     * Both default to null when not set, so readers must handle a missing ordering.
     */
    private BFSortableEnums.SortBy sortBy;
    private BFSortableEnums.SortDir sortDir;

    public BFSortableEnums.SortBy getSortBy() {
        return sortBy;
    }

    public void setSortBy(BFSortableEnums.SortBy sortBy) {
        this.sortBy = sortBy;
    }

    public BFSortableEnums.SortDir getSortDir() {
        return sortDir;
    }

    public void setSortDir(BFSortableEnums.SortDir sortDir) {
        this.sortDir = sortDir;
    }
}
