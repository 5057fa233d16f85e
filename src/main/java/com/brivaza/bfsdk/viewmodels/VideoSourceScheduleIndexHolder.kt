/*
 * Places one schedule and its broadcast at a position within a row.
 */
package com.brivaza.bfsdk.viewmodels

data class VideoSourceScheduleIndexHolder(val index: Int, val rowID: Long, val vssBroadcastPair: VSSBroadcastPair)
