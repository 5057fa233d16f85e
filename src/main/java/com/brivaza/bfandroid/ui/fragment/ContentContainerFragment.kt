/*
 * Builds a content screen from the view model named in the fragment arguments, with a themed
 * status bar and header (title, menu or back button, search button), an optional live player, and
 * a footer of tabs. Each layout row of a supported type becomes a child cell-container fragment
 * stacked in one frame, and each gets a matching tab, so tab position and list index line up.
 * Tapping a tab raises its container by elevation. Live-linear layouts fetch a proxy broadcast and
 * play it. Switching orientation moves the player between a 16:9 portrait view and a landscape
 * fullscreen view. A companion hook lets other code pause the player of the most recently started
 * container.
 */
package com.brivaza.bfandroid.ui.fragment

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.clientapi.response.BroadcastResponse
import com.brivaza.bfsdk.models.appconfig.BFLayout
import com.brivaza.bfsdk.models.appconfig.BFLiveLinear
import com.brivaza.bfsdk.models.appconfig.BFRow
import com.brivaza.bfsdk.models.appconfig.BFSearch
import com.brivaza.bfsdk.models.appconfig.BFSimulatedLive
import com.brivaza.bfsdk.player.BFPlayer
import com.brivaza.bfsdk.player.FullscreenListener
import com.brivaza.bfsdk.viewmodels.ContentViewModel

import kotlinx.coroutines.isActive

class ContentContainerFragment : Fragment() {

    companion object {
        /**
         * Shared by every instance and a no-op by default; onStart points it at this instance's
         * exitHook, and onDestroy resets it only if it still holds that same hook.
         */
        var onExitContainerWithLiveLinear: () -> Unit = {}
    }

    /**
     * Assigned in onCreateView from the layout, so lifecycle callbacks and the broadcast callback
     * must not touch it before the view is created.
     */
    private lateinit var livePlayer: BFPlayer

    private var isBackButtonVisible: Boolean = false
    /**
     * Index into both the footer's children and cellContainers; the two stay aligned because a tab
     * is added only when a container is added, and in the same order.
     */
    private var selectedTabIndex: Int = 0
    private val cellContainers = ArrayList<CellContainerFragment>()
    /**
     * Kept as a field so that onDestroy can compare it by identity (===); a lambda built anew at
     * each call would never match the stored hook.
     */
    private val exitHook = { stopLiveLiner() }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Defaults to false, which shows the menu button and hides the back button.
        isBackButtonVisible = requireArguments().getBoolean("isBackButtonVisible", false)

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_content_container, container, false)

        // Throws if the arguments lack "ViewModelKey"; every child container bundle and the search
        // key are built from this value.
        val viewModelKey = requireArguments().getString("ViewModelKey")!!
        val viewModel = BFApplication.getViewModelFromBundle(requireArguments())
        BFApplication.setDomainFrom(viewModel)

        BFAnalyticsEventManager.sendEvent(BFAnalytics.Shown.ContentContainer)

        // Configure status bar
        val statusBar = view.findViewById<View>(R.id.statusBar)
        statusBar.setBackgroundColor(viewModel.primaryThemeColor)
        val statusBarLayoutParams = statusBar.layoutParams
        statusBarLayoutParams.height = BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources)

        // Configure header view
        val headerContainer = view.findViewById<LinearLayout>(R.id.header)
        headerContainer.setBackgroundColor(viewModel.primaryThemeColor)

        val headerTitle = view.findViewById<TextView>(R.id.headerTitle)
        // The status bar and header both use the primary theme colour so the top of the screen
        // reads as one band.
        headerTitle.text = viewModel.layout.mobileTitle

        // Configure left drawer button
        val leftDrawerButton = view.findViewById<ImageButton>(R.id.menuButton)
        leftDrawerButton.setOnClickListener {
            if (BFApplication.navigationLocked)
                return@setOnClickListener

            getParentActivity().toggleLeftDrawer()
        }

        // The back button and the left-drawer swipe exclude each other: a pushed screen hides the
        // menu button and locks the swipe, while a root screen unlocks it.
        if (isBackButtonVisible) {
            leftDrawerButton.visibility = View.GONE
            getParentActivity().lockLeftDrawerSwipe()
        }

        // Configure back button
        val backButton = view.findViewById<ImageButton>(R.id.backButton)
        backButton.setOnClickListener {
            if (BFApplication.navigationLocked)
                return@setOnClickListener

            BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Back)
            getParentActivity().popContent()
        }

        if (!isBackButtonVisible) {
            backButton.visibility = View.GONE
            getParentActivity().unlockLeftDrawerSwipe()
        }

        // Configure search button
        val searchModelKey = "${viewModelKey}Search"
        // Fallback search settings, used only when no row's settingsParams carries a search.
        var search = BFSearch().apply {
            title = "Search"
            description = "Find your favorite broadcasts with search!"
            isShowSites = true
        }

        // Every row with search settings overwrites the variable, so the last such row wins; rows
        // that are null or have no settingsParams are skipped.
        viewModel.layout.rows?.apply {
            forEach { row ->
                row?.apply {
                    if (settingsParams == null)
                        return@apply

                    val searchFound = settingsParams.search ?: return@apply
                    search = searchFound
                }
            }
        }

        // A separate view model is saved under "<ViewModelKey>Search"; the same key goes into the
        // search bundle so the pushed search screen can look this model up.
        val searchViewModel = ContentViewModel(
                BFApplication.getClientAPIInstance(requireContext()),
                requireContext(),
                viewModel.appConfig,
                searchModelKey
        )
        BFApplication.saveViewModel(searchModelKey, searchViewModel)
        searchViewModel.configure()

        // The call goes to the overload that matches the parameter type, BFLiveLinear or
        // BFSimulatedLive.
        if (viewModel.layout.type == BFLayout.Type.LiveLinear) {
            configureLivePlayer(viewModel.layout.liveLinearParams)
        }

        if (viewModel.layout.type == BFLayout.Type.SimulatedLive) {
            configureLivePlayer(viewModel.layout.simulatedLiveParams)
        }

        val searchButton = view.findViewById<ImageButton>(R.id.searchButton)
        searchButton.setOnClickListener {
            if (BFApplication.navigationLocked)
                return@setOnClickListener

            // The live player is paused before another screen is pushed over this one.
            stopLiveLiner()
            BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Search)

            val searchBundle = ConstructFragmentBundle.forSearch(search, searchModelKey)
            val infoBundle = ConstructFragmentBundle.forInfo("Information", search.description)
            val emptyBundle = ConstructFragmentBundle.forEmpty()
            // The bundles are passed in the order empty, search, info; the info bundle shows the
            // chosen search's description.
            getParentActivity().pushContent(emptyBundle, searchBundle, infoBundle)
        }

        // Lock right drawer swipe
        getParentActivity().lockRightDrawerSwipe()

        // Setup live player
        livePlayer = view.findViewById(R.id.livePlayer)
        // Fullscreen requests the opposite orientation. Rotation 0 or 180 counts as portrait and
        // asks for landscape, and any other rotation asks for portrait. The resulting
        // configuration change then goes through updateContentUI.
        livePlayer.addFullscreenListener(object : FullscreenListener {
            override fun onFullscreen() {
                val display = activity?.windowManager?.defaultDisplay
                val isPortrait = display?.rotation == Surface.ROTATION_0 || display?.rotation == Surface.ROTATION_180
                if (isPortrait) {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        })

        // Configure row container view
        view.findViewById<FrameLayout>(R.id.rowContainer).setBackgroundColor(viewModel.secondaryThemeColor)

        // Configure footer view
        val footer = view.findViewById<RadioGroup>(R.id.footer)
        footer.setBackgroundColor(viewModel.primaryThemeColor)

        // Every child fragment is added in one transaction, which is committed after the loop.
        val manager = childFragmentManager
        val transaction = manager.beginTransaction()
        // Each row type maps to its own container class and its own bundle key for that row's
        // parameters. The when yields true only for these five types, so rows of any other type
        // get no fragment and no tab.
        viewModel.layout.rows.forEach { row ->
            val handled = when (row.type) {
                BFRow.Type.Broadcast -> {
                    val bundle = Bundle()
                    bundle.putString("ViewModelKey", viewModelKey)
                    bundle.putParcelable("broadcastSearchParams", row.broadcastSearchParams)
                    val fragment = BroadcastCellContainerFragment()
                    fragment.arguments = bundle
                    cellContainers.add(fragment)
                    transaction.add(R.id.rowContainer, fragment)
                    true
                }
                BFRow.Type.Site -> {
                    val bundle = Bundle()
                    bundle.putString("ViewModelKey", viewModelKey)
                    bundle.putParcelable("siteSearchParams", row.siteSearchParams)
                    val fragment = SiteCellContainerFragment()
                    fragment.arguments = bundle
                    cellContainers.add(fragment)
                    transaction.add(R.id.rowContainer, fragment)
                    true
                }
                BFRow.Type.EmbeddedApp -> {
                    val bundle = Bundle()
                    bundle.putString("ViewModelKey", viewModelKey)
                    bundle.putParcelable("embeddedAppParams", row.embeddedAppParams)
                    val fragment = EmbeddedAppCellContainerFragment()
                    fragment.arguments = bundle
                    cellContainers.add(fragment)
                    transaction.add(R.id.rowContainer, fragment)
                    true
                }
                BFRow.Type.News -> {
                    val bundle = Bundle()
                    bundle.putString("ViewModelKey", viewModelKey)
                    bundle.putParcelable("newsParams", row.newsParams)
                    val fragment = NewsCellContainerFragment()
                    fragment.arguments = bundle
                    cellContainers.add(fragment)
                    transaction.add(R.id.rowContainer, fragment)
                    true
                }
                BFRow.Type.VideoSourceSchedule -> {
                    val bundle = Bundle()
                    bundle.putString("ViewModelKey", viewModelKey)
                    bundle.putParcelable("videosourceScheduleparams", row.videoSourceScheduleSearchParams)
                    val fragment = VideoSourceScheduleCellContainerFragment()
                    fragment.arguments = bundle
                    cellContainers.add(fragment)
                    transaction.add(R.id.rowContainer, fragment)
                    true
                }
                else -> false
            }

            // Only rows with a cell container get a tab
            if (handled) {
                val tab = RadioButton(activity)
                // Falls back to the row's title when mobileTitle is null or empty.
                tab.text = if (row.mobileTitle.isNullOrEmpty()) row.title else row.mobileTitle
                tab.gravity = Gravity.CENTER
                // Removing the button drawable leaves the tab as a plain text cell.
                tab.buttonDrawable = null
                tab.setOnClickListener {
                    if (BFApplication.navigationLocked)
                        return@setOnClickListener

                    // All tabs are first reset to white text on the primary colour, then the
                    // tapped tab is inverted to primary text on white.
                    for (i in 0 until footer.childCount) {
                        (footer.getChildAt(i) as RadioButton).apply {
                            setTextColor(Color.WHITE)
                            setBackgroundColor(viewModel.primaryThemeColor)
                        }
                    }

                    (it as RadioButton).apply {
                        setTextColor(viewModel.primaryThemeColor)
                        setBackgroundColor(Color.WHITE)
                    }

                    // Every container's elevation is cleared before the newly selected one is
                    // brought to the front.
                    cellContainers.forEach { cellContainer ->
                        cellContainer.view?.elevation = 0f
                        cellContainers[selectedTabIndex].sendViewToRear()
                    }
                    // The tab's position in the footer is also the index of its container, as both
                    // lists were filled in the same loop.
                    selectedTabIndex = footer.indexOfChild(it)
                    cellContainers[selectedTabIndex].sendViewToFront()
                }
                footer.addView(tab)
            }
        }
        // commitNow applies the additions synchronously instead of scheduling them for later.
        transaction.commitNow()
        // With zero or one tab there is nothing to switch between, so the footer is hidden.
        if (footer.childCount <= 1) {
            footer.visibility = View.GONE
        }
        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the portrait flag is passed on; any orientation that is not portrait is laid out as
        // landscape.
        updateContentUI(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    override fun onStart() {
        super.onStart()

        // The companion holds one shared hook, and each onStart rebinds it to this instance. The
        // most recently started container is the one that gets paused; onDestroy lets it go.
        ContentContainerFragment.onExitContainerWithLiveLinear = exitHook

        livePlayer.onStart()

        // Ask for fine location permission
        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, 0)
    }

    override fun onResume() {
        super.onResume()
        val bundle = requireArguments()
        // Throws if the key is missing or no view model was saved under it; the client is then
        // pointed at that model's domain on every resume.
        val viewModel = BFApplication.getViewModelFromKey(bundle.getString("ViewModelKey")!!)!!
        BFApplication.setClientWithDomain(viewModel.getDomain())
        val display = activity?.windowManager?.defaultDisplay
        // Same portrait test as the fullscreen listener: display rotation 0 or 180.
        val isPortrait = display?.rotation == Surface.ROTATION_0 || display?.rotation == Surface.ROTATION_180
        updateContentUI(isPortrait)
        // Background playback is enabled again on every resume, so disableLiveLinearPlayer lasts
        // only until the next onResume.
        livePlayer.enableBackgroundPlayback()
        livePlayer.onResume()
        livePlayer.play()

        // The selected tab is restyled and its container is raised to elevation 1000 above the
        // others at 0, restoring the selection after the fragment returns.
        if (cellContainers.size > 0) {
            val footer = requireView().findViewById<RadioGroup>(R.id.footer)
            val tab = footer.getChildAt(selectedTabIndex) as RadioButton
            tab.apply {
                setTextColor(viewModel.primaryThemeColor)
                setBackgroundColor(Color.WHITE)
            }

            cellContainers.forEach { cellContainer ->
                cellContainer.view?.elevation = 0f
            }
            val index = requireView().findViewById<RadioGroup>(R.id.footer).indexOfChild(tab)
            cellContainers[index].view?.elevation = 1000F
        }
    }

    override fun onPause() {
        super.onPause()
        // The player is paused on both pause and stop, so it never keeps playing while the screen
        // is hidden. onResume starts it again.
        stopLiveLiner()
    }

    override fun onStop() {
        super.onStop()
        stopLiveLiner()
    }

    override fun onDestroy() {
        super.onDestroy()

        livePlayer.onDestroy()
        // Another container may have started since this one did and now own the hook; only this
        // instance's own hook is cleared.
        if (ContentContainerFragment.onExitContainerWithLiveLinear === exitHook)
            ContentContainerFragment.onExitContainerWithLiveLinear = {}
    }

    private fun stopLiveLiner() {
        livePlayer.pause()
    }

    /**
     * Public entry point for turning off background playback; it does not pause the player.
     */
    fun disableLiveLinearPlayer() {
        livePlayer.disableBackgroundPlayback()
    }

    private fun configureLivePlayer(liveLinearParams: BFLiveLinear?) {
        // Without live-linear parameters no request is made and the player stays idle.
        liveLinearParams ?: return

        // Get proxy broadcast so we can load live linear
        val request = BroadcastRequest().apply {
            // The request names one site and one broadcast ID; isIncludeUnavailable keeps the
            // proxy broadcast even if it is marked unavailable.
            siteIds = arrayListOf(liveLinearParams.proxyBroadcastSiteId)
            id = liveLinearParams.proxyBroadcastId
            isIncludeUnavailable = true
        }

        BFApplication.getBroadcasts(request, object: Callback<BroadcastResponse> {
            override fun onResponse(response: BroadcastResponse?) {
                // lifecycleScope is cancelled once the fragment is destroyed, so a late response
                // after that is dropped.
                if (!this@ContentContainerFragment.lifecycleScope.isActive)
                    return

                // Work waits until the fragment is resumed, then checks the fragment manager
                // again, because showing an alert after state is saved or after destruction would
                // fail.
                this@ContentContainerFragment.lifecycleScope.launchWhenResumed {
                    if (parentFragmentManager.isStateSaved)
                        return@launchWhenResumed

                    if (parentFragmentManager.isDestroyed)
                        return@launchWhenResumed

                    if (response == null) {
                        // A null response raises an alert, but an empty broadcast list returns
                        // silently.
                        BFApplication.showAlert(parentFragmentManager, BFAlertCode.failedToLoadLiveLinearFromResponse)
                        return@launchWhenResumed
                    }

                    if (response.broadcasts.isEmpty())
                        return@launchWhenResumed

                    // Only the first broadcast returned is played, together with the source URL
                    // from the layout parameters.
                    livePlayer.play(response.broadcasts[0], liveLinearParams.srcUrl, true)
                }
            }

            // Unlike onResponse, this is not deferred to the resumed state, so it applies the same
            // lifecycle, state-saved and destroyed guards directly.
            override fun onFailure(t: Throwable?) {
                if (!this@ContentContainerFragment.lifecycleScope.isActive)
                    return

                if (parentFragmentManager.isStateSaved)
                    return

                if (parentFragmentManager.isDestroyed)
                    return

                // Its alert code differs from the null-response case in onResponse, so the two
                // failures can be told apart.
                BFApplication.showAlert(parentFragmentManager, BFAlertCode.failedToLoadLiveLinear)
            }
        })
    }

    private fun configureLivePlayer(simulatedLiveParams: BFSimulatedLive?) {
        TODO()
    }

    private fun updateContentUI(isPortrait: Boolean) {
        val bundle = requireArguments()
        val viewModel = BFApplication.getViewModelFromBundle(bundle)

        // Non-live layouts keep their chrome in both orientations; for them this method only
        // resizes the footer tabs.
        if (viewModel.layout.type != BFLayout.Type.LiveLinear && viewModel.layout.type != BFLayout.Type.SimulatedLive) {
            // Empty if not live linear
        } else if (isPortrait) {
            requireView().findViewById<View>(R.id.statusBar).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.header).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.rowContainer).visibility = View.VISIBLE

            val displayMetrics = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getRealMetrics(displayMetrics)
            // The height is set to a 16:9 box based on the full real screen width. For example, a
            // width of 1080 gives 1080 * 9 / 16 = 607 pixels, as integer division drops the .5.
            livePlayer.layoutParams.height = displayMetrics.widthPixels * 9/16

            updateSystemUI(false) // showUI
            if (!isBackButtonVisible) {
                getParentActivity().unlockLeftDrawerSwipe()
            }
            getParentActivity().unlockRightDrawerSwipe()
        } else {
            requireView().findViewById<View>(R.id.statusBar).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.header).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.rowContainer).visibility = View.GONE

            // Landscape replaces the layout params so the player fills its parent in both
            // directions; the portrait branch later changes only the height of these params.
            livePlayer.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            )

            updateSystemUI(true) // HideUI

            // Any open drawer is closed and both drawer swipes are locked so fullscreen video
            // cannot be covered. The left drawer stays as it is when a back button is shown, since
            // it is already locked.
            if (getParentActivity().isLeftDrawerOpen()) getParentActivity().toggleLeftDrawer()
            if (getParentActivity().isRightDrawerOpen()) getParentActivity().toggleRightDrawer()
            if (!isBackButtonVisible) {
                getParentActivity().lockLeftDrawerSwipe()
            }
            getParentActivity().lockRightDrawerSwipe()
        }

        val size = Point()
        activity?.windowManager?.defaultDisplay?.getSize(size)
        // Spread the tabs evenly over the screen width
        if (requireView().findViewById<RadioGroup>(R.id.footer).childCount > 0) {
            // Integer division spreads the tabs across the display width, e.g. 1080 / 4 = 270
            // each; with 7 tabs each gets 154 and 2 pixels are left over.
            val width = size.x / requireView().findViewById<RadioGroup>(R.id.footer).childCount
            for (i in 0 until requireView().findViewById<RadioGroup>(R.id.footer).childCount) {
                val view = requireView().findViewById<RadioGroup>(R.id.footer).getChildAt(i)

                view.layoutParams = LinearLayout.LayoutParams(
                        width, ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        }
    }

    /**
     * Hiding sets immersive sticky fullscreen flags. Showing replaces the whole flag set with
     * LAYOUT_STABLE alone, which clears every hide and fullscreen flag at once.
     */
    private fun updateSystemUI(shouldHide: Boolean) {
        if (shouldHide) {
            activity?.window?.apply {
                decorView.let {
                    it.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // LAYOUT FLAGS
                            // Set the content to appear under the system bars so that the
                            // content doesn't resize when the system bars hide and show.
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                }
            }
        } else {
            activity?.window?.apply {
                decorView.let {
                    it.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            }
        }
    }

    // Function to check and request permission.
    private fun checkPermission(permission: String, requestCode: Int) {
        // checkSelfPermission returns either GRANTED or DENIED, so a granted permission skips the
        // request.
        if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_DENIED) {
            // Requesting the permission
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(permission), requestCode)
        }
    }
}
