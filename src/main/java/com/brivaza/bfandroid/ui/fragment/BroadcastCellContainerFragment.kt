/*
 * Shows the broadcasts of one row in a RecyclerView and opens a tapped broadcast after access
 * checks. BroadcastCellContainerFragment registers row ROW_ID with a BroadcastRowViewModel and
 * observes its refresh and failure events to fill the base class's items list. When the adapter
 * binds the last cell, the fragment asks for the next page. A tap goes from BroadcastViewHolder
 * through navigateToBroadcast to BroadcastLauncher, which locks navigation and shows the holder's
 * spinner until the access view model answers. It then clears both and opens the player, the login
 * screen or an alert. The launcher's observe must be called for its outcomes to be handled at all.
 */
package com.brivaza.bfandroid.ui.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch
import com.brivaza.bfsdk.viewmodels.BroadcastAccessError
import com.brivaza.bfsdk.viewmodels.BroadcastAccessViewModel
import com.brivaza.bfsdk.viewmodels.BroadcastAccessViewModelFactory
import com.brivaza.bfsdk.viewmodels.BroadcastFilterModel
import com.brivaza.bfsdk.viewmodels.BroadcastRowViewModel
import com.brivaza.bfsdk.viewmodels.BroadcastRowViewModelFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * True for every requireLogin value other than No and Login; a broadcast that needs only a sign-in
 * returns false.
 */
fun BFBroadcast.requiresPurchase(): Boolean =
    this.requireLogin != BFBroadcast.BFRequireLogin.No &&
            this.requireLogin != BFBroadcast.BFRequireLogin.Login

/**
 * Pages of broadcasts for one broadcast row. Pull to refresh reloads from the first page and
 * reaching the last cell loads the next page.
 */
class BroadcastCellContainerFragment : CellContainerFragment() {

    private lateinit var rowViewModel: BroadcastRowViewModel
    /**
     * One launcher per fragment; it keeps the pending broadcast across a trip to the login screen
     * and back.
     */
    private val broadcastLauncher = BroadcastLauncher(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The adapter reads the base class's items list directly, so it shows whatever that list
        // holds whenever it is notified.
        containerRecyclerView.adapter = BroadcastAdapter(this)

        // broadcastSearchParams is a required argument; refresh reads it again on every call.
        val params = requireArguments().getParcelable<BFBroadcastSearch>("broadcastSearchParams")!!
        rowViewModel = ViewModelProvider(this, BroadcastRowViewModelFactory(BFApplication.getClientAPIInstance(requireContext())))
            .get(BroadcastRowViewModel::class.java)
        // The view model outlives the view, so the row is added once.
        if (rowViewModel.getRowData(ROW_ID) == null) {
            rowViewModel.addRow(ROW_ID, filter(), params)
        }

        // The observers are tied to viewLifecycleOwner, so they go away with the view and are
        // added again on the next onCreateView. For example, with pages of 20, an event with
        // fromIndex 0 replaces the list, and the next event, with fromIndex 20, appends to make
        // 40.
        rowViewModel.getUpdateRowEvent().observe(viewLifecycleOwner) { rowRefresh ->
            // A page starting at 0 replaces the list; later pages are appended.
            if (rowRefresh.fromIndex == 0) {
                items.clear()
            }
            items.addAll(rowRefresh.broadcasts.map { it.broadcast })
            // An empty result shows "No " plus the plural broadcast label from the view model's
            // labels; any other result clears the message.
            containerMessage.text = if (items.isEmpty()) "No " + BFApplication.getViewModelFromBundle(requireArguments()).labels.broadcastLabelPlural else ""
            // The whole list is notified because a first page may have replaced every item.
            containerRecyclerView.adapter!!.notifyDataSetChanged()
            isLoading(false)
        }
        // On a failure the current items are kept; only the spinner stops and an alert is shown.
        rowViewModel.getRowFailedToLoadEvent().observe(viewLifecycleOwner) {
            isLoading(false)
            BFApplication.showAlert(parentFragmentManager, BFAlertCode.failedToLoadBroadcastSet)
        }
        broadcastLauncher.observe(viewLifecycleOwner)

        // Each new view reloads from the first page, even if the view model already holds rows.
        refresh()
        return view
    }

    /**
     * The filter is rebuilt from the base class's filtered fields and pushed to the row before the
     * reload, so a changed filter applies to the new first page.
     */
    override fun refresh() {
        isLoading(true)
        val params = requireArguments().getParcelable<BFBroadcastSearch>("broadcastSearchParams")!!
        val filter = filter()
        BFAnalyticsEventManager.sendEvent(BFAnalytics.Loading.Broadcasts(params, filter))
        rowViewModel.updateRowFilter(ROW_ID, filter)
        rowViewModel.refreshBroadcastForRow(ROW_ID)
    }

    override fun sendViewToFront() {
        super.sendViewToFront()
        BFAnalyticsEventManager.sendEvent(BFAnalytics.Shown.BroadcastContainer)
    }

    /**
     * The title, section id and date bounds come from CellContainerFragment.
     */
    private fun filter() = BroadcastFilterModel(filteredTitle, filteredSectionId, filteredAfterDate, filteredBeforeDate)

    private fun loadMore() {
        rowViewModel.loadMoreBroadcastsForRow(ROW_ID)
    }

    /**
     * A tap while navigation is locked is dropped, so a second tap during access checks does
     * nothing. The holder's spinner is cleared by the onDone callback when the launcher finishes.
     */
    private fun navigateToBroadcast(broadcast: BFBroadcast, holder: BroadcastViewHolder) {
        if (BFApplication.navigationLocked)
            return

        getParentActivity().disableLiveLinearPlayer()
        holder.loading = true
        broadcastLauncher.launch(broadcast, false) { holder.loading = false }
    }

    private class BroadcastAdapter(private val broadcastCellContainer: BroadcastCellContainerFragment)
        : RecyclerView.Adapter<BroadcastViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BroadcastViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_broadcast, parent, false)
            return BroadcastViewHolder(view, broadcastCellContainer)
        }

        override fun onBindViewHolder(holder: BroadcastViewHolder, position: Int) {
            // The guard skips setting broadcast when the position is outside the items list.
            if (position < broadcastCellContainer.items.size) {
                holder.broadcast = broadcastCellContainer.items[position] as BFBroadcast
            }
            // Binding the last cell asks for the next page; the view model ignores the call while
            // busy or at the last page.
            if (position == broadcastCellContainer.items.size - 1) {
                broadcastCellContainer.loadMore()
            }
        }

        override fun getItemCount(): Int {
            return broadcastCellContainer.items.size
        }
    }

    private class BroadcastViewHolder(itemView: View, private val broadcastCellContainer: BroadcastCellContainerFragment)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val broadcastTitle: TextView = itemView.findViewById(R.id.broadcastTitle)
        private val posterImage: ImageView = itemView.findViewById(R.id.posterImage)
        private val loadingIcon: FrameLayout = itemView.findViewById(R.id.loadingIcon)

        /**
         * Setting a broadcast rewrites the title and poster; null shows an empty title, and the
         * placeholder shows while the image loads.
         */
        var broadcast: BFBroadcast? = null
            set(value) {
                field = value
                broadcastTitle.text = value?.title ?: ""
                val requestOptions = RequestOptions.placeholderOf(R.drawable.default_broadcast_background)
                Glide.with(itemView.context).load(value?.largeImage).apply(requestOptions).into(posterImage)
            }

        /**
         * INVISIBLE rather than GONE keeps the spinner's space in the layout, so the cell does not
         * shift.
         */
        var loading: Boolean = false
            set(value) {
                field = value
                loadingIcon.visibility = if (value) View.VISIBLE else View.INVISIBLE
            }

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * A holder with no broadcast ignores taps. The tap analytics event is sent even when
         * navigation is locked and the tap is then dropped.
         */
        override fun onClick(v: View?) {
            val current = broadcast ?: return
            BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Broadcast(current))
            broadcastCellContainer.navigateToBroadcast(current, this)
        }
    }

    companion object {
        private const val ROW_ID = 0L
    }
}

/**
 * Runs the access checks for a tapped broadcast and then opens the player, the login screen or
 * an alert. Made while the fragment is constructed, because activity results must be registered
 * before the fragment is created.
 */
internal class BroadcastLauncher(private val fragment: Fragment) {
    /**
     * The broadcast and audio flag are kept so that a successful login can run the checks again;
     * onDone always belongs to the latest launch.
     */
    private var pendingBroadcast: BFBroadcast? = null
    private var pendingAudioOnly = false
    private var onDone: () -> Unit = {}

    // Returning signed in from the login screen runs the checks again.
    private val loginLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val broadcast = pendingBroadcast
        if (result.resultCode == Activity.RESULT_OK && broadcast != null) {
            launch(broadcast, pendingAudioOnly, onDone)
        }
    }

    /**
     * The view model is made lazily, so the fragment's context is first read at launch or observe
     * time, not when the launcher is constructed; it is scoped to the fragment.
     */
    private val accessViewModel: BroadcastAccessViewModel by lazy {
        val context = fragment.requireContext().applicationContext
        ViewModelProvider(fragment, BroadcastAccessViewModelFactory(BFApplication.getClientAPIInstance(context), context, BFApplication.getDomain()))
            .get(BroadcastAccessViewModel::class.java)
    }

    /**
     * Both outcomes call finish first, which unlocks navigation and runs onDone before the next
     * screen or alert opens.
     */
    fun observe(owner: LifecycleOwner) {
        accessViewModel.presentBroadcastEvent.observe(owner) { presentation ->
            finish()
            // ViewModelKey is a required argument of the fragment that owns the launcher.
            val viewModelKey = fragment.requireArguments().getString("ViewModelKey")!!
            fragment.startActivity(ConstructIntent.toPlayerActivity(fragment.requireContext(), viewModelKey,
                presentation.broadcast, presentation.isAudioOnly, presentation.limits, presentation.location))
        }
        accessViewModel.accessErrorEvent.observe(owner) { error ->
            finish()
            val fragmentManager = fragment.parentFragmentManager
            // An access-pass error shows the no-access alert. An auth-code error opens the login
            // screen, whose OK result launches the same broadcast again. A null error shows the
            // generic load failure.
            when (error) {
                is BroadcastAccessError.PresentAlert -> BFApplication.showAlert(fragmentManager, error.code)
                is BroadcastAccessError.PresentAlertWithCustomMessage ->
                    BFApplication.showAlertWithCustomMessage(fragmentManager, error.code, error.message)
                is BroadcastAccessError.PresentAccessPassPurchaser ->
                    BFApplication.showAlert(fragmentManager, BFAlertCode.userDoesNotHaveAccessToContent)
                is BroadcastAccessError.FailWithAuthCode -> openLogin()
                null -> BFApplication.showAlert(fragmentManager, BFAlertCode.failedToLoadBroadcast)
            }
        }
    }

    /**
     * Navigation stays locked from here until an access outcome reaches finish; a new launch
     * overwrites the pending state of any earlier one.
     */
    fun launch(broadcast: BFBroadcast, audioOnly: Boolean, onDone: () -> Unit) {
        BFApplication.navigationLocked = true
        pendingBroadcast = broadcast
        pendingAudioOnly = audioOnly
        this.onDone = onDone
        accessViewModel.checkBroadcastAccessStatus(broadcast, audioOnly)
    }

    /**
     * Without a pending broadcast there is nothing to sign in for, so nothing happens.
     */
    private fun openLogin() {
        val broadcast = pendingBroadcast ?: return
        loginLauncher.launch(ConstructIntent.toLoginForAuthentication(fragment.requireContext(), broadcast,
            pendingAudioOnly, BFApplication.getDomain()))
    }

    /**
     * pendingBroadcast is left set, so a later login result can still run the checks again for it.
     */
    private fun finish() {
        BFApplication.navigationLocked = false
        onDone()
    }
}
