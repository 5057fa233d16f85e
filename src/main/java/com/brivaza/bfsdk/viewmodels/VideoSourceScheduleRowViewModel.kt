/*
 * Loads video source schedules page by page for several separately tracked rows. It keeps one
 * VSSRowStatus per row and publishes results through the update LiveData. A row must first be
 * added with addRow. After that, loadMoreVideoSourceSchedulesForRow fetches the row's next page
 * and refreshVideoSourceScheduleForRow starts it again from page 1; calls for unknown, busy or
 * fully loaded rows return at once. After each page, one current-schedule lookup per schedule
 * pairs it with a broadcast, and the pairs are numbered from the row's running index so observers
 * can place them. A refresh swaps in a new status object, and a fetch that finishes for the
 * replaced object posts nothing.
 */
package com.brivaza.bfsdk.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.request.CurrentVideoSourceScheduleRequest
import com.brivaza.bfsdk.clientapi.request.VideoSourceScheduleRequest
import com.brivaza.bfsdk.clientapi.response.CurrentVideoSourceScheduleResponse
import com.brivaza.bfsdk.clientapi.response.VideoSourceScheduleResponse
import com.brivaza.bfsdk.models.api.VideoSourceSchedule
import com.brivaza.bfsdk.models.appconfig.VideoSourceScheduleParams

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.launch

class VideoSourceScheduleRowViewModel (
    private val client: BFClientAPI) : ViewModel() {

    /**
     * Rows are looked up by rowID with firstOrNull, so if the same rowID is added twice, only the
     * earlier entry is used.
     */
    private var ids: ArrayList<VSSRowStatus> = ArrayList()
    private val mutableUpdate = MutableLiveData<VideoSourceScheduleRowViewModelUpdate>()
    val update: LiveData<VideoSourceScheduleRowViewModelUpdate> = mutableUpdate

    /**
     * Resetting first clears the busy flag and page counters, so the load below starts from page 1
     * even while an older fetch is still running.
     */
    fun refreshVideoSourceScheduleForRow(rowID: Long){
        resetRowData(rowID)
        loadMoreVideoSourceSchedulesForRow(rowID)
    }

    fun loadMoreVideoSourceSchedulesForRow(rowID: Long){
        val rowStatus = ids.firstOrNull { it.rowID == rowID }

        if(rowStatus == null || rowStatus.isBusy || rowStatus.isEndOfVideoSourceSchedulePage){
            return
        }
        // Set before the fetch starts, so another call for this row waits; every outcome clears it
        rowStatus.isBusy = true

        viewModelScope.launch {
            // Create a request object
            var request = VideoSourceScheduleRequest()

            request.customers = rowStatus.params.customer
            request.sections = rowStatus.params.section
            request.sites = rowStatus.params.site
            request.videoSourceIds = rowStatus.params.videoSourceId
            // Pages are 1-based: after page 2 has arrived, this asks for page 3
            request.page = rowStatus.currentPage + 1

            // Suspends until the client calls back. On failure the row's page is left unchanged,
            // so the next call retries the same page.
            val vssResponse = try { fetchVideoSourceSchedulesAsync(request) } catch (e: Throwable) {
                // A refresh replaced the row while this page loaded, so its answer is dropped
                if (getRowData(rowID) !== rowStatus) return@launch
                rowStatus.isBusy = false
                mutableUpdate.postValue(VideoSourceScheduleRowViewModelUpdate.VSSRowFailedToLoad(rowID))
                return@launch
            }

            // If the row was refreshed meanwhile, these writes land on the old object, which is no
            // longer in ids.
            rowStatus.currentPage = vssResponse.page
            rowStatus.totalPages = vssResponse.numPages
            rowStatus.isBusy = false

            val index = rowStatus.latestIndex

            val vssPairs: ArrayList<VSSBroadcastPair> = ArrayList()

            // The lookups run one after another, each awaited before the next starts, so a page of
            // n schedules makes n calls in sequence.
            vssResponse.videoSourceSchedules.orEmpty().forEach { vss ->
                // Create a request object
                var currentRequest = CurrentVideoSourceScheduleRequest()
                currentRequest.id = vss.id
                // A failed lookup still keeps the schedule, paired with a null broadcast and
                // message.
                var response = try { fetchCurrentVideoSourceScheduleAsync(currentRequest) } catch (e: Throwable) {
                    null
                }
                vssPairs.add(VSSBroadcastPair(
                    schedule = vss,
                    broadcast = response?.broadcast,
                    message = response?.message))
            }

            // Example: with latestIndex 5 and three pairs, the holders get indices 5, 6 and 7, and
            // latestIndex becomes 8.
            var indexHolders = vssPairs.mapIndexed { i, vssPair -> VideoSourceScheduleIndexHolder(i + index, rowID, vssPair) }
            rowStatus.latestIndex = index + indexHolders.size

            // Dropped too when a refresh replaced the row meanwhile. If two updates are posted
            // before the main thread takes them, observers see only the last one.
            if (getRowData(rowID) !== rowStatus) return@launch
            mutableUpdate.postValue(
                VideoSourceScheduleRowViewModelUpdate.VSSRowUpdate(
                    rowID = rowID,
                    videoSourceSchedules = ArrayList(indexHolders),
                    fromIndex = index
                )
            )
        }
    }

    /**
     * A row must be added here before any load call, because loads for unknown rowIDs return
     * without fetching.
     */
    fun addRow(id: Long, filter: BroadcastFilterModel?, params: VideoSourceScheduleParams){
        ids.add(
            VSSRowStatus(
                id,
                params,
                0,
                Int.MAX_VALUE,
                videoSourceSchedules = arrayListOf<VideoSourceSchedule>(),
                isBusy = false,
                latestIndex = 0
            )
        )
    }

    /**
     * Returns the live status object; the load coroutine compares against it by identity to detect
     * a refresh.
     */
    fun getRowData(rowID: Long): VSSRowStatus? {
        return ids.firstOrNull { it.rowID == rowID }
    }

    /**
     * Does nothing for an unknown id. Otherwise it swaps in a new status object, appended to the
     * end of ids.
     */
    private fun resetRowData(id: Long){
        val rowStatus = ids.firstOrNull { it.rowID == id }
        if(rowStatus != null){
            ids.remove(rowStatus)
            ids.add(
                VSSRowStatus(
                    rowStatus.rowID,
                    rowStatus.params,
                    0,
                    Int.MAX_VALUE,
                    videoSourceSchedules = arrayListOf<VideoSourceSchedule>(),
                    isBusy = false,
                    latestIndex = 0
                )
            )
        }
    }

    /**
     *  Suspends until the client's video source schedule fetch completes.
     *
     *  @return a VideoSourceScheduleResponse
     */
    suspend fun fetchVideoSourceSchedulesAsync(
        request: VideoSourceScheduleRequest): VideoSourceScheduleResponse {
        // The client must call exactly one callback, exactly once. A second resume throws
        // IllegalStateException, and if no callback comes, the caller stays suspended and the row
        // stays busy.
        return suspendCoroutine { cont -> client.fetchVideoSourceSchedules(request, object :
            Callback<VideoSourceScheduleResponse> {
            override fun onFailure(t: Throwable) {
                cont.resumeWithException(t)
            }

            override fun onResponse(response: VideoSourceScheduleResponse) {
                cont.resume(response)
            }
        })}
    }

    /**
     * Suspends until the client's current video source schedule fetch completes.
     */
    suspend fun fetchCurrentVideoSourceScheduleAsync(
        request: CurrentVideoSourceScheduleRequest): CurrentVideoSourceScheduleResponse {
        // The same one-callback rule as in fetchVideoSourceSchedulesAsync applies here.
        return suspendCoroutine { cont ->

            client.fetchCurrentVideoSourceSchedule(
                request, object : Callback<CurrentVideoSourceScheduleResponse> {
                    override fun onFailure(t: Throwable) {
                        cont.resumeWithException(t)
                    }

                    override fun onResponse(response: CurrentVideoSourceScheduleResponse) {
                        cont.resume(response)
                    }
                })
        }
    }
}
