/*
 * Holds the same broadcast, audio-only flag and limits as Authentication, plus optional location
 * information for presenting the broadcast.
 */
package com.brivaza.bfsdk.authentication

import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.BFBroadcast

data class BroadcastPresentation(
    val broadcast: BFBroadcast,
    val isAudioOnly: Boolean,
    val limits: AppAuthLimits?,
    val location: Location.Info?)
