/*
 * Reports a schedule row's result keyed by row ID: loaded schedule holders with their starting
 * index, or a load failure.
 */
package com.brivaza.bfsdk.viewmodels

import java.util.ArrayList

sealed class VideoSourceScheduleRowViewModelUpdate {

    data class VSSRowUpdate(val rowID: Long, val videoSourceSchedules: ArrayList<VideoSourceScheduleIndexHolder>, val fromIndex: Int) : VideoSourceScheduleRowViewModelUpdate()
    data class VSSRowFailedToLoad(val rowID: Long) : VideoSourceScheduleRowViewModelUpdate()
}
