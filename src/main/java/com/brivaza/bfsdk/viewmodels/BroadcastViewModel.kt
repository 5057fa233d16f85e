/*
 * Keeps a paged list of broadcasts fetched through the client API and reports progress to
 * observers through a LiveData status. A refresh clears the list and paging state, sets
 * Refreshing, then runs the same load path that later calls use to fetch the next page. Each load
 * builds a request from the filter and search parameters and waits on the callback-based API
 * inside viewModelScope. On success it appends the page, publishes the list, and then sets either
 * FinishedPagination or FinishedLastLoad. Pages are requested one at a time, because a new load is
 * refused while the status shows a fetch or refresh in progress.
 */
package com.brivaza.bfsdk.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.clientapi.response.BroadcastResponse
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class BroadcastViewModel(private val clientAPI: BFClientAPI) : ViewModel() {
    companion object {
        /**
         * Page size sent as the per-page count on every request.
         */
        const val BroadcastsPerPage = 25
    }

    /**
     * True once a response's page equals its page count; endOfContent reads it and only a refresh
     * clears it.
     */
    private var finishedPagination = false
    /**
     * Page number of the last successful response; the next request asks for this plus one, so it
     * is 0 before any fetch.
     */
    private var lastFetchedPage = 0
    // Set once a refresh has sent its first-page request, so loads asked for meanwhile wait for it.
    private var refreshSent = false
    /**
     * Holds the broadcasts of every fetched page in order of arrival; only a refresh clears it.
     */
    private val storedBroadcasts: ArrayList<BFBroadcast> = arrayListOf()

    private val mutableStatus = MutableLiveData<BroadcastViewModelStatus>()
    val status: LiveData<BroadcastViewModelStatus>
        get() = mutableStatus

    val broadcastCount
        get() = storedBroadcasts.count()

    /**
     * Returns null for any index outside 0 until broadcastCount.
     */
    fun getBroadcastAt(index: Int): BFBroadcast? {
        if (index >= 0 && index < storedBroadcasts.count()) {
            storedBroadcasts[index]?.let {
                return it
            }
        }
        return null
    }

    fun refreshBroadcasts(filter: BroadcastFilterModel, broadcastSearchParams: BFBroadcastSearch) {
        // A refresh is ignored while a fetch or another refresh is still in flight.
        when (mutableStatus.value) {
            is BroadcastViewModelStatus.FetchingBroadcasts, is BroadcastViewModelStatus.Refreshing -> return
            else -> Unit
        }

        // Paging state is reset before the load so that the load asks for page 1 of a fresh list.
        storedBroadcasts.clear()
        lastFetchedPage = 0
        finishedPagination = false
        refreshSent = false

        // The status must be Refreshing before the load runs, so that the load takes its refresh
        // branch and marks refreshSent.
        mutableStatus.value = BroadcastViewModelStatus.Refreshing()
        loadMoreBroadcasts(filter, broadcastSearchParams)
    }

    fun loadMoreBroadcasts(filter: BroadcastFilterModel, broadcastSearchParams: BFBroadcastSearch) {
        // Refreshing is kept as is so observers still see a refresh; only the refresh's own call
        // goes on. FinishedPagination blocks more loads until a refresh resets it.
        when (mutableStatus.value) {
            is BroadcastViewModelStatus.FetchingBroadcasts,
            is BroadcastViewModelStatus.FinishedPagination,
            -> return
            is BroadcastViewModelStatus.Refreshing -> if (refreshSent) return else refreshSent = true
            else -> mutableStatus.value = BroadcastViewModelStatus.FetchingBroadcasts()
        }

        BroadcastRequest(broadcastSearchParams).apply {
            setPerPage(BroadcastsPerPage)
            // Example: after page 2 has been fetched, lastFetchedPage is 2 and this request asks
            // for page 3.
            setPage(lastFetchedPage + 1)

            // Title and section are sent only when set, and a section id of 0 or less means no
            // section. Both dates are always sent.
            if (filter.filteredTitle.isNotEmpty()) {
                setTitle(filter.filteredTitle)
            }
            if (filter.filteredSectionId > 0) {
                setSectionIds(arrayListOf(filter.filteredSectionId))
            }
            setAfter(filter.filteredAfterDate)
            setBefore(filter.filteredBeforeDate)
        }.also { broadcastRequest ->
            viewModelScope.launch {
                val result = runCatching {
                    getBroadcastsAsync(broadcastRequest)
                }.onSuccess { response ->
                    if (response.broadcasts == null) {
                        mutableStatus.value = BroadcastViewModelStatus.Error()
                        return@launch
                    }

                    lastFetchedPage = response.page
                    // Example: a response with page 3 and numPages 3 ends pagination, so later
                    // loads return early until a refresh.
                    finishedPagination = response.page == response.numPages
                    if (response.broadcasts.count() > 0) {
                        storedBroadcasts.addAll(response.broadcasts)
                    }
                    // The status carries the view model's own list, not a copy, so later refreshes
                    // and appends show through it.
                    mutableStatus.value = BroadcastViewModelStatus.FetchedBroadcasts(storedBroadcasts)

                    // This replaces FetchedBroadcasts straight away, so only observers active at
                    // that moment see the list status.
                    if (finishedPagination) {
                        mutableStatus.value = BroadcastViewModelStatus.FinishedPagination()
                    } else {
                        mutableStatus.value = BroadcastViewModelStatus.FinishedLastLoad()
                    }
                }

                // A failure from the client callback reaches this point through runCatching and
                // becomes the Error status.
                if (result.exceptionOrNull() != null) {
                    mutableStatus.value = BroadcastViewModelStatus.Error()
                }
            }
        }
    }

    fun hasBroadcastsToPresent() = broadcastCount > 0

    fun endOfContent() = finishedPagination

    fun isBusy(): Boolean {
        return when (mutableStatus.value) {
            is BroadcastViewModelStatus.Refreshing,
            is BroadcastViewModelStatus.FetchingBroadcasts,
            -> true
            else -> false
        }
    }

    // Wraps the callback-based client API call in a suspending call.
    private suspend fun getBroadcastsAsync(broadcastRequest: BroadcastRequest): BroadcastResponse {
        // Resumes with the response, or throws the callback's Throwable at this suspension point,
        // where the caller's runCatching catches it.
        return suspendCoroutine { continuation ->
            clientAPI.getBroadcasts(broadcastRequest, object : Callback<BroadcastResponse> {
                override fun onResponse(response: BroadcastResponse) {
                    continuation.resume(response)
                }

                override fun onFailure(t: Throwable) {
                    continuation.resumeWithException(t)
                }
            })
        }
    }
}
