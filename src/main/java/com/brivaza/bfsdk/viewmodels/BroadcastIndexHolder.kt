/*
 * Pairs a broadcast with its index and row id, and data class equality compares all three fields.
 */
package com.brivaza.bfsdk.viewmodels

import com.brivaza.bfsdk.models.api.BFBroadcast

data class BroadcastIndexHolder(val index: Int, val rowID: Long, val broadcast: BFBroadcast)
