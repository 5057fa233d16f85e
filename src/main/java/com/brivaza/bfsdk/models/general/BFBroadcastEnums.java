package com.brivaza.bfsdk.models.general;

/**
 * This holds Enums used by BFBroadcast
 */
public class BFBroadcastEnums {

    /**
     * All States of Broadcasts
     */
    public enum Status {
        /**
         * Gson writes these constant names for any model that holds this enum, so renaming one
         * changes parcel and equals JSON.
         */
        Unset,
        Upcoming,
        Testing,
        Test,
        Streaming,
        Stopped,
        Archiving,
        Archived,
        Deleted,
        Adhoc,
        Unknown
    }

    /**
     * Special filter types for broadcast lists
     */
    public enum ListType {
        Unset,
        All,
        Archived,
        Scheduled,
        Upcoming,
        UpcomingOrStreaming,
        Streaming,
        Live
    }
}
