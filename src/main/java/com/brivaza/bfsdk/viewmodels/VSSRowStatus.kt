/*
 * Paging state for one row, read and changed by the row view model.
 */
package com.brivaza.bfsdk.viewmodels

import com.brivaza.bfsdk.models.api.VideoSourceSchedule
import com.brivaza.bfsdk.models.appconfig.VideoSourceScheduleParams

class VSSRowStatus (
    val rowID: Long,
    val params: VideoSourceScheduleParams,
    var currentPage: Int,
    var totalPages: Int,
    var videoSourceSchedules: ArrayList<VideoSourceSchedule>,
    var isBusy: Boolean,
    var latestIndex: Int){

    /**
     * The initial totalPages of Int.MAX_VALUE keeps this false until a page arrives.
     */
    val isEndOfVideoSourceSchedulePage
        get() = (currentPage == totalPages)
}
