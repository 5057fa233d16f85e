/*
 * Loads broadcast lists page by page for several independently tracked rows, each kept as a
 * RowData entry in ids. A caller registers rows with addRow, then calls loadMoreBroadcastsForRow
 * or refreshBroadcastForRow. Each load runs in viewModelScope, fetches the next page through
 * clientAPI, and reports through rowRefreshEvent or rowFailedToLoadEvent. Lookups by row id take
 * the first matching entry.
 */
package com.brivaza.bfsdk.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.clientapi.response.BroadcastResponse
import com.brivaza.bfsdk.livedata.ActiveMutableLiveData
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch
import kotlinx.coroutines.async
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class BroadcastRowViewModel : ViewModel {

    private val rowRefreshEvent: ActiveMutableLiveData<RowRefresh> = ActiveMutableLiveData<RowRefresh>()
    private val rowFailedToLoadEvent: ActiveMutableLiveData<RowFailedToLoad> = ActiveMutableLiveData<RowFailedToLoad>()
    private var ids: ArrayList<RowData> = ArrayList<RowData>()
    private val clientAPI : BFClientAPI

    constructor(clientAPI: BFClientAPI) : super() {
        this.clientAPI = clientAPI
    }

    fun getUpdateRowEvent(): ActiveMutableLiveData<RowRefresh> {
        return rowRefreshEvent;
    }

    fun getRowFailedToLoadEvent(): ActiveMutableLiveData<RowFailedToLoad> {
        return rowFailedToLoadEvent;
    }

    /**
     * The row state is replaced first, so the following load starts again at page 1 with a row
     * that is not busy, even while an older request for that row is still pending.
     */
    fun refreshBroadcastForRow(rowID: Long) {
        resetRowData(rowID)
        loadMoreBroadcastsForRow(rowID)
    }

    fun loadMoreBroadcastsForRow(rowID: Long) {
        viewModelScope.async {
            var rowToUpdate = ids.stream().filter { p -> p.rowID == rowID }.findFirst().orElse(null)

            if (rowToUpdate == null) {
                Log.d("DEV", "Row ID not found")
                return@async
            }

            // isBusy stops a second load for the same row while this one is suspended waiting for
            // its response; reaching the end of paging also stops further requests.
            if (rowToUpdate.isBusy || rowToUpdate.isEndOfBroadcastPage()) {
                return@async
            }

            rowToUpdate.isBusy = true;

            val broadcastSearchParameters = rowToUpdate.broadcastSearchParams
            val broadcastRequestModel = BroadcastRequest(broadcastSearchParameters)

            // Only non-null filter fields are copied onto the request; null fields leave it as
            // built from the row's search parameters.
            if (rowToUpdate.filter != null) {
                val currentFilter = rowToUpdate.filter
                    if (currentFilter?.filteredTitle != null) {
                        broadcastRequestModel.title =  currentFilter.filteredTitle
                    }
                    if (currentFilter?.filteredAfterDate != null) {
                        broadcastRequestModel.after = currentFilter.filteredAfterDate
                    }
                    if (currentFilter?.filteredBeforeDate != null) {
                        broadcastRequestModel.before = currentFilter.filteredBeforeDate
                    }
                    // Only positive section ids narrow the query
                    val sectionId = currentFilter?.filteredSectionId
                    if (sectionId != null && sectionId > 0L) {
                        broadcastRequestModel.sectionIds = arrayListOf(sectionId)
                    }
            }

            broadcastRequestModel.perPage = BroadcastsPerPage
            // The request asks for the page after the last one loaded: a new row with currentPage
            // 0 asks for page 1, and after a response reporting page 3 the next call asks for page
            // 4.
            broadcastRequestModel.page = rowToUpdate.currentPage + 1


            // runCatching turns a resumeWithException from getBroadcastsAsync into the onFailure
            // branch instead of throwing out of the coroutine.
            runCatching {
                getBroadcastsAsync(broadcastRequestModel)
            }
            .onSuccess { broadcastMetaData: BroadcastResponse ->
                // A refresh replaced the row while this page loaded, so its answer is dropped
                if (getRowData(rowID) !== rowToUpdate) return@onSuccess
                if (broadcastMetaData.broadcasts != null) {

                    rowToUpdate.currentPage = broadcastMetaData.page
                    rowToUpdate.totalPages = broadcastMetaData.numPages
                    rowToUpdate.isBusy = false;
                    // New items are numbered on from the row's running total. With latestIndex 25
                    // and 25 broadcasts returned, the holders get indexes 25 to 49, latestIndex
                    // becomes 50, and RowRefresh carries 25 as the start.
                    val cachedLatestIndex = rowToUpdate.latestIndex
                    var list: ArrayList<BroadcastIndexHolder> = ArrayList<BroadcastIndexHolder>(broadcastMetaData.broadcasts!!.mapIndexed { index, bfBroadcast: BFBroadcast ->
                        BroadcastIndexHolder(index + cachedLatestIndex, rowID, bfBroadcast)
                    })
                    rowToUpdate.latestIndex = cachedLatestIndex + list.count()

                    rowRefreshEvent.setValue(RowRefresh(rowID, list, cachedLatestIndex))
                } else {
                    // A response without a broadcast list still clears isBusy and posts an empty
                    // refresh. currentPage is not advanced, so the next load asks for the same
                    // page again.
                    rowToUpdate.isBusy = false;
                    var list: ArrayList<BroadcastIndexHolder> = ArrayList<BroadcastIndexHolder>()
                    val index = rowToUpdate.latestIndex
                    rowRefreshEvent.setValue(RowRefresh(rowID, list, index))
                }
            }
            .onFailure {
                // A failure for a replaced row is ignored; only the current row object is unbusied
                // and reported.
                if (getRowData(rowID) !== rowToUpdate) return@onFailure
                rowToUpdate.isBusy = false;
                rowFailedToLoadEvent.setValue(RowFailedToLoad(rowID))
            }
        }
    }

    /**
     * Adds a row to the list to query broadcasts for
     * @param id Unique identifier for the collection view row
     * @param filter A [BroadcastFilterModel] to filter query results
     * @param broadcastSearchParams A [BFBroadcastSearch] object to filter the initial results of the [BFBroadcast] list
     */
    public fun addRow(id: Long, filter: BroadcastFilterModel?, broadcastSearchParams: BFBroadcastSearch) {
        // A new row starts with the same initial counters that resetRowData uses. An id already
        // present is appended again, and lookups keep returning the earlier entry.
        ids.add(RowData(id, filter, broadcastSearchParams, 0, Int.MAX_VALUE, ArrayList<BroadcastIndexHolder>(), false, 0))
    }

    /**
     * Unknown ids are ignored. The next load reads the new filter, but pages already loaded are
     * kept unless refreshBroadcastForRow is called.
     */
    public fun updateRowFilter(rowID: Long, filter: BroadcastFilterModel) {
        var row = ids.stream().filter { p -> p.rowID == rowID }.findFirst().orElse(null)
        row?.filter = filter
    }

    public fun getRowData(rowID: Long) : RowData? {
        return ids.stream().filter { p -> p.rowID == rowID }.findFirst().orElse(null)
    }

    private fun resetRowData(id: Long) {
        val rowToReset = ids.stream().filter { p -> p.rowID == id }.findFirst().orElse(null)

        if (rowToReset != null) {
            ids.remove(rowToReset)
            // The row is replaced, not mutated, and moves to the end of the list. A request still
            // running holds the old object, and its answer is dropped.
            ids.add(RowData(rowToReset.rowID, rowToReset.filter, rowToReset.broadcastSearchParams, 0, Int.MAX_VALUE, ArrayList<BroadcastIndexHolder>(), false, 0))
        }
    }

    /**
     * Turns the callback API into a suspend call: onResponse resumes with the response, and
     * onFailure rethrows the Throwable at the suspension point.
     */
    suspend fun getBroadcastsAsync(broadcastRequest: BroadcastRequest) = suspendCoroutine<BroadcastResponse> { cont ->
        clientAPI.getBroadcasts(broadcastRequest, object: Callback<BroadcastResponse> {
            override fun onFailure(t: Throwable) {
                cont.resumeWithException(t)
            }

            override fun onResponse(response: BroadcastResponse) {
                cont.resume(response)
            }
        })
    }

    companion object {
        const val BroadcastsPerPage = 25
    }
}
