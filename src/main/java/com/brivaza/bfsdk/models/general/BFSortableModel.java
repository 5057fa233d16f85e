package com.brivaza.bfsdk.models.general;

/**
 * This handles sorting for Platform assets
 */
public class BFSortableModel extends BFModel {

    //region Private Variables
    /**
     * This is the field to sort by
     */
    protected BFSortableEnums.SortBy sortBy;

    /**
     * This is the direction to sort
     */
    protected BFSortableEnums.SortDir sortDir;
    //endregion

    //region Public Methods
    /**
     * This returns the sorting by
     *
     * @return The sort by enum
     */
    public BFSortableEnums.SortBy getSortBy() {
        return sortBy;
    }

    /**
     * This sets the sorting by
     *
     * @param sortBy The sort by enum
     */
    public void setSortBy(BFSortableEnums.SortBy sortBy) {
        // Null is accepted and gives the same result as Unset in getJSONObjectForSortBy.
        this.sortBy = sortBy;
    }

    /**
     * This gets the sorting direction
     *
     * @return The sort Direction
     */
    public BFSortableEnums.SortDir getSortDir() {
        return sortDir;
    }

    /**
     * This sets the sorting direction
     *
     * @param sortDir The sort Direction
     */
    public void setSortDir(BFSortableEnums.SortDir sortDir) {
        this.sortDir = sortDir;
    }

    /**
     * This converts the Enum sortBy to its JSON value
     *
     * @return The JSON sort by, or null if unset
     */
    public String getJSONObjectForSortBy() {
        // Each constant maps explicitly to its lowercase name, so renaming a constant does not
        // change the request value. Unset and null both fall through to null, meaning no sort key.
        if (sortBy == BFSortableEnums.SortBy.date) {
            return "date";
        } else if (sortBy == BFSortableEnums.SortBy.status) {
            return "status";
        } else if (sortBy == BFSortableEnums.SortBy.id) {
            return "id";
        } else if (sortBy == BFSortableEnums.SortBy.title) {
            return "title";
        } else if (sortBy == BFSortableEnums.SortBy.description) {
            return "description";
        } else if (sortBy == BFSortableEnums.SortBy.playlist) {
            return "playlist";
        }

        return null;
    }

    /**
     * This converts the Enum sort direction to its JSON value
     *
     * @return The JSON sort direction, or null if unset
     */
    public String getJSONObjectForSortDir() {
        // Unset and null both give null, so no direction is sent.
        if (sortDir == BFSortableEnums.SortDir.asc) {
            return "asc";
        } else if (sortDir == BFSortableEnums.SortDir.desc) {
            return "desc";
        }

        return null;
    }
    //endregion
}
