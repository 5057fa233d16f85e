/*
 * Holds the paging and busy state of one row of broadcasts. The row's search parameters and id
 * stay fixed, while its page counters and list change.
 */
package com.brivaza.bfsdk.viewmodels

import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch

class RowData(
    val rowID: Long,

    var filter: BroadcastFilterModel?,

    val broadcastSearchParams: BFBroadcastSearch,

    var currentPage: Int,

    var totalPages: Int,

    var broadcasts: ArrayList<BroadcastIndexHolder>,
    var isBusy: Boolean,
    var latestIndex: Int,
) {
    fun isEndOfBroadcastPage(): Boolean {
        // Example: with page 4 of 4 this returns true.
        return currentPage == totalPages
    }
}
