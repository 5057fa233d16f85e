/*
 * Lists the schedules of a single video source schedule row in the container's RecyclerView, each
 * with the broadcast it currently carries. onCreateView gets a fragment-scoped
 * VideoSourceScheduleRowViewModel, registers the row once under ROW_ID, observes its updates into
 * the inherited items list and starts a refresh. Binding the last row asks for the next page. A
 * tap locks navigation app-wide, fetches the schedule's current broadcast in a coroutine and
 * unlocks. It then either shows an alert or hands the broadcast to BroadcastLauncher, and the
 * tapped cell's spinner shows until the launcher calls back.
 */
package com.brivaza.bfandroid.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.clientapi.request.CurrentVideoSourceScheduleRequest
import com.brivaza.bfsdk.models.appconfig.VideoSourceScheduleParams
import com.brivaza.bfsdk.viewmodels.VSSBroadcastPair
import com.brivaza.bfsdk.viewmodels.VideoSourceScheduleRowViewModel
import com.brivaza.bfsdk.viewmodels.VideoSourceScheduleRowViewModelUpdate
import com.brivaza.bfsdk.viewmodels.VideoSourceViewModelFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.launch

/**
 * The schedules of one video source schedule row, each shown with the broadcast it currently
 * carries. A tap fetches the schedule's current broadcast and plays it as a broadcast tap does.
 */
class VideoSourceScheduleCellContainerFragment : CellContainerFragment() {

    /**
     * Set in onCreateView before the observers and the first refresh; calling refresh or loadMore
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var rowViewModel: VideoSourceScheduleRowViewModel
    private val broadcastLauncher = BroadcastLauncher(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base view supplies containerRecyclerView and containerMessage, so super must run
        // before they are used.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        containerRecyclerView.adapter = VideoSourceScheduleAdapter(this)

        val params = requireArguments().getParcelable<VideoSourceScheduleParams>("videosourceScheduleparams")!!
        // Scoped to this fragment, so the same view model and its row data outlive a recreated
        // view.
        rowViewModel = ViewModelProvider(this, VideoSourceViewModelFactory(BFApplication.getClientAPIInstance(requireContext())))
            .get(VideoSourceScheduleRowViewModel::class.java)
        // Guarded so a recreated view does not add the row a second time.
        if (rowViewModel.getRowData(ROW_ID) == null) {
            rowViewModel.addRow(ROW_ID, null, params)
        }

        rowViewModel.update.observe(viewLifecycleOwner) { update ->
            when (update) {
                is VideoSourceScheduleRowViewModelUpdate.VSSRowUpdate -> {
                    // For example, a first page with startIndex 0 clears items before adding,
                    // while a second page with startIndex 20 appends to the 20 already shown.
                    val (_, indexHolders, startIndex) = update
                    // A page starting at 0 replaces the list; later pages are appended.
                    if (startIndex == 0) {
                        items.clear()
                    }
                    items.addAll(indexHolders.map { it.vssBroadcastPair })
                    containerMessage.text = if (items.isEmpty()) "No Schedules" else ""
                    containerRecyclerView.adapter!!.notifyDataSetChanged()
                }
                is VideoSourceScheduleRowViewModelUpdate.VSSRowFailedToLoad ->
                    BFApplication.showAlert(parentFragmentManager, BFAlertCode.failedToLoadBroadcastSet)
            }
            // Loading ends on both outcomes, so a failed load does not leave the indicator on.
            isLoading(false)
        }
        broadcastLauncher.observe(viewLifecycleOwner)

        // Runs each time the view is created, so the first page is requested again even when the
        // view model already holds rows.
        refresh()
        return view
    }

    override fun refresh() {
        isLoading(true)
        rowViewModel.refreshVideoSourceScheduleForRow(ROW_ID)
    }

    /**
     * Unlike refresh, this does not turn on the loading indicator.
     */
    private fun loadMore() {
        rowViewModel.loadMoreVideoSourceSchedulesForRow(ROW_ID)
    }

    private fun navigateToSchedule(pair: VSSBroadcastPair, holder: VideoSourceScheduleViewHolder) {
        if (BFApplication.navigationLocked)
            return

        val (schedule, _, _) = pair
        getParentActivity().disableLiveLinearPlayer()
        // The flag is app-wide, so while the fetch runs, other taps that check it, such as menu
        // and back, are ignored.
        BFApplication.navigationLocked = true
        holder.loading = true

        // The schedule's broadcast changes over time, so the current one is fetched on each tap.
        lifecycleScope.launch {
            val request = CurrentVideoSourceScheduleRequest()
            request.id = schedule.id
            // Any exception from the fetch becomes a null response and takes the failure path
            // below with the generic alert.
            val response = runCatching { rowViewModel.fetchCurrentVideoSourceScheduleAsync(request) }.getOrNull()
            // Cleared before the broadcast is checked, so failures also release navigation.
            BFApplication.navigationLocked = false
            val broadcast = response?.broadcast
            if (broadcast == null) {
                holder.loading = false
                // A message from the response replaces the alert's default text.
                val message = response?.message
                if (message != null) {
                    BFApplication.showAlertWithCustomMessage(parentFragmentManager, BFAlertCode.failedToLoadBroadcast, message)
                } else {
                    BFApplication.showAlert(parentFragmentManager, BFAlertCode.failedToLoadBroadcast)
                }
                return@launch
            }
            BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Broadcast(broadcast))
            // The spinner stays on until the launcher runs this callback.
            broadcastLauncher.launch(broadcast, false) { holder.loading = false }
        }
    }

    private class VideoSourceScheduleAdapter(private val vssCellContainer: VideoSourceScheduleCellContainerFragment)
        : RecyclerView.Adapter<VideoSourceScheduleViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoSourceScheduleViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_video_source_schedule, parent, false)
            return VideoSourceScheduleViewHolder(view, vssCellContainer)
        }

        override fun onBindViewHolder(holder: VideoSourceScheduleViewHolder, position: Int) {
            if (position < vssCellContainer.items.size) {
                holder.pair = vssCellContainer.items[position] as VSSBroadcastPair
            }
            // The view model ignores the call while busy or at the last page.
            if (position == vssCellContainer.items.size - 1) {
                // With 20 items, binding position 19 asks for the next page.
                vssCellContainer.loadMore()
            }
        }

        override fun getItemCount(): Int {
            return vssCellContainer.items.size
        }
    }

    private class VideoSourceScheduleViewHolder(itemView: View, private val vssCellContainer: VideoSourceScheduleCellContainerFragment)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val broadcastTitle: TextView = itemView.findViewById(R.id.broadcastTitle)
        private val scheduleMessage: TextView = itemView.findViewById(R.id.scheduleMessage)
        private val posterImage: ImageView = itemView.findViewById(R.id.posterImage)
        private val loadingIcon: FrameLayout = itemView.findViewById(R.id.loadingIcon)

        /**
         * Setting the pair refreshes all three views; null clears the texts.
         */
        var pair: VSSBroadcastPair? = null
            set(value) {
                field = value
                // A schedule with nothing on now shows only its message.
                broadcastTitle.text = value?.broadcast?.title ?: ""
                scheduleMessage.text = value?.message ?: ""
                val requestOptions = RequestOptions.placeholderOf(R.drawable.default_broadcast_background)
                // The default broadcast background shows until the image loads.
                Glide.with(itemView.context).load(value?.broadcast?.largeImage).apply(requestOptions).into(posterImage)
            }

        var loading: Boolean = false
            set(value) {
                field = value
                // INVISIBLE keeps the icon's space in the layout.
                loadingIcon.visibility = if (value) View.VISIBLE else View.INVISIBLE
            }

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // A row bound before its pair is set ignores taps.
            vssCellContainer.navigateToSchedule(pair ?: return, this)
        }
    }

    companion object {
        /**
         * The view model holds this fragment's only row under this id.
         */
        private const val ROW_ID = 0L
    }
}
