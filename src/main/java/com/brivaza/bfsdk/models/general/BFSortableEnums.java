package com.brivaza.bfsdk.models.general;

/**
 * This holds Enums used by BFSortableModel
 */
public class BFSortableEnums {

    /**
     * All types of sorting
     */
    public enum SortBy {
        /**
         * Gson writes these names when a model is parcelled; request values come from
         * BFSortableModel's explicit mapping instead.
         */
        Unset,
        date,
        status,
        id,
        title,
        description,
        playlist
    }

    /**
     * These are the only directions that can be used in sorting
     */
    public enum SortDir {
        Unset,
        asc,
        desc
    }
}
