/*
 * Pairs a video source schedule with an optional broadcast and an optional message.
 */
package com.brivaza.bfsdk.viewmodels

import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.api.VideoSourceSchedule

data class VSSBroadcastPair(val schedule: VideoSourceSchedule, val broadcast: BFBroadcast?, val message: String?)
