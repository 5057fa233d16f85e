/*
 * These are the states that BroadcastViewModel publishes. Every state is a new instance, and only
 * FetchedBroadcasts carries data, which is the accumulated broadcast list.
 */
package com.brivaza.bfsdk.viewmodels

import com.brivaza.bfsdk.models.api.BFBroadcast

sealed class BroadcastViewModelStatus {
    class Error : BroadcastViewModelStatus()
    class FinishedLastLoad : BroadcastViewModelStatus()
    class FetchingBroadcasts : BroadcastViewModelStatus()
    class Refreshing : BroadcastViewModelStatus()
    class FinishedPagination : BroadcastViewModelStatus()
    class FetchedBroadcasts(val broadcasts: ArrayList<BFBroadcast>) : BroadcastViewModelStatus()
}
