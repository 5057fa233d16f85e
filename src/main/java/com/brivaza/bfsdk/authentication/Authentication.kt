/*
 * Carries a successfully authenticated broadcast with its audio-only flag and optional
 * authorization limits.
 */
package com.brivaza.bfsdk.authentication

import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.BFBroadcast

data class Authentication (
    val broadcast: BFBroadcast,
    val isAudioOnly: Boolean,
    val limits: AppAuthLimits?)
