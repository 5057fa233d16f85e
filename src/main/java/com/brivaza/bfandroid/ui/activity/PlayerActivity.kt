/*
 * Shows one broadcast in a player screen with its title, description, poster, live label and share
 * button, and switches between a portrait layout with header and a full-screen landscape layout. A
 * notification intent carries only site and broadcast ids: if no view model exists, the app config
 * is loaded (following overrides and redirects) and a view model is built, then the broadcast is
 * fetched and written into the intent as extras, and the normal path is rerun. The normal path
 * reads the parcelled broadcast and optional JSON extras and hands them to configureViews, which
 * wires the BFPlayer and starts playback. Lifecycle callbacks are forwarded to the player. The
 * seek position is saved per broadcast on destroy unless playback completed, in which case it is
 * reset to 0 and a review prompt may be queued for the next screen.
 */
package com.brivaza.bfandroid.ui.activity

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.brivaza.bfandroid.BuildConfig
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.ui.fragment.ContentContainerFragment
import com.brivaza.bfandroid.ui.fragment.RateItDialogFragment
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfcommon.BootStrapConfig
import com.brivaza.bfcommon.ConfigType
import com.brivaza.bfcommon.getAppConfigOverride
import com.brivaza.bfcommon.meetsVersionOverride
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.adapters.PlayerInstance
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.player.BFPlayer
import com.brivaza.bfsdk.player.FullscreenListener
import com.brivaza.bfsdk.player.PlayStateChangeListener
import com.brivaza.bfsdk.player.StateChangeListener
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import com.brivaza.bfsdk.viewmodels.ContentViewModelStatus
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.floor

class PlayerActivity: FragmentActivity() {

    /**
     * Set only by onCreateForNormal and read by onDestroy and finishPlaying to save or reset the
     * seek position; it stays null while the notification path is still loading, or when the
     * required extras are absent.
     */
    private var broadcast: BFBroadcast? = null
    /**
     * Set by loadAppConfig when it had to build the view model itself; onDestroy then opens the
     * parent activity for loadedWithNoViewModelURL.
     */
    internal var loadedWithNoViewModel: Boolean = false
    /**
     * Set by finishPlaying so that onDestroy does not overwrite the zero it wrote with the end
     * position.
     */
    private var wasFinished: Boolean = false
    /**
     * Config URL used to build the parent activity's bundles; stays empty unless
     * loadedWithNoViewModel is set.
     */
    internal var loadedWithNoViewModelURL: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // Read before branching; the notification path ignores it and overwrites the extra with
        // the config URL.
        val key = intent?.getStringExtra("ViewModelKey")

        // Any other action, including none, takes the normal path.
        if (intent.action == "PLAY_FROM_NOTIFICATION") {
            BFAnalyticsEventManager.sendEvent(BFAnalytics.Shown.PlayerActivityNotification)
            onCreateFromNotification()
        } else {
            BFAnalyticsEventManager.sendEvent(BFAnalytics.Shown.PlayerActivityNormal)
            onCreateForNormal(key)
        }

        // Added here and cleared at the end of onDestroy, so the screen stays on for the whole
        // life of this activity.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // On the notification path, loading is still running in coroutines when this is called, so
        // it runs before any broadcast is shown.
        ContentContainerFragment.onExitContainerWithLiveLinear()
    }

    private fun onCreateFromNotification() {
        // Ids arrive as strings; a missing or non-numeric value gives null, and the activity
        // finishes without loading anything.
        val siteId = intent.getStringExtra("site_id")?.toLongOrNull()
        val broadcastId = intent.getStringExtra("broadcast_id")?.toLongOrNull()
        if (siteId == null || broadcastId == null) {
            this@PlayerActivity.finish()
            return
        }
        val configType = BootStrapConfig.configType
        val appConfigURL = BootStrapConfig.getAppConfigURL(configType, this.applicationContext)
        // loadPlayerFromNotification later sets this key again, to the URL of the config that was
        // finally loaded.
        intent.putExtra("ViewModelKey", appConfigURL)
        // An existing view model for this URL skips loadAppConfig and goes straight to fetching
        // the broadcast.
        if(BFApplication.hasViewModel(appConfigURL)) {
                loadPlayerFromNotification(appConfigURL, this.lifecycleScope, siteId, broadcastId)
        } else {
            this.lifecycleScope.launch {
                // The inner scope is passed, so the coroutines loadAppConfig launches (including
                // recursive ones) are children of this lifecycle-bound job.
                loadAppConfig(appConfigURL, this)
            }
        }
    }

    private fun onCreateForNormal(viewModelKey: String?) {
        // Both extras are required; without them nothing is configured and only the bare layout is
        // shown.
        if (intent.hasExtra("broadcast") && intent.hasExtra("audioOnly")) {
            val broadcastExtra = intent.getParcelableExtra<BFBroadcast>("broadcast")!!
            val audioOnly = intent.getBooleanExtra("audioOnly", false)
            this.broadcast = broadcastExtra

            // Remains null when no broadcast_limit extra was sent; the player then receives null
            // purchase details.
            var purchaseDetails: AppAuthLimits? = null
            if (intent.hasExtra("broadcast_limit")) {
                val purchaseDetailJSONString = intent.getStringExtra("broadcast_limit")
                // With LOWER_CASE_WITH_UNDERSCORES, a Kotlin field fooBar is read from the JSON
                // key foo_bar.
                val gson: Gson = GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create()
                purchaseDetails = gson.fromJson(
                    purchaseDetailJSONString,
                    AppAuthLimits::class.java
                )
            }

            var location: Location.Info? = null
            if (intent.hasExtra("location")) {
                val locationJSON = intent.getStringExtra("location")
                val gson: Gson = GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create()
                location = gson.fromJson(
                    locationJSON,
                    Location.Info::class.java
                )
            }
            // May be null; configureViews then keeps the layout's own colors.
            val viewModel = BFApplication.getViewModelFromIntent(intent)
            configureViews(broadcastExtra, audioOnly, viewModel, purchaseDetails, location)
        }
    }

    /**
     * Builds a request filtered to one site id and one broadcast id and fetches it in the given
     * scope. An empty result finishes the activity; a thrown error shows the failedToLoadBroadcast
     * alert and leaves the screen open. The only callers are onCreateFromNotification and
     * loadAppConfig.
     */
    internal fun loadPlayerFromNotification(viewModelKey: String, lifecycleCoroutineScope: LifecycleCoroutineScope, siteId: Long, broadcastID: Long) {
        val request = BroadcastRequest()
        val siteIDs = arrayListOf(siteId)
        request.setSiteIds(siteIDs)
        request.setId(broadcastID)
        lifecycleCoroutineScope.launch {
            runCatching {
                BFApplication.getBroadcastsAsync(request)
            }.onSuccess { result ->
                val broadcast =
                    result.broadcasts.firstOrNull()
                // No broadcast matched the site and id pair.
                if (broadcast == null) {
                    this@PlayerActivity.finish()
                } else {
                    // Filling in both extras makes the hasExtra check in onCreateForNormal pass;
                    // notification playback always requests video, never audio only. The view
                    // model is the one of the config loaded last, which an override or redirect
                    // names under another URL.
                    intent.putExtra("broadcast", broadcast)
                    intent.putExtra("audioOnly", false)
                    intent.putExtra("ViewModelKey", viewModelKey)
                    // This rerun is what sets this.broadcast and calls configureViews for
                    // notification playback.
                    onCreateForNormal(viewModelKey)
                }
            }.onFailure {
                BFApplication.showAlert(this@PlayerActivity.supportFragmentManager, BFAlertCode.failedToLoadBroadcast)
            }

        }
    }

    /**
     * The launched body makes no suspending calls, so it runs through once on the lifecycle scope.
     * Theme colors, listeners, background playback, purchase details, location and start time are
     * all applied to the player before play is called, so the player starts with them in place.
     */
    private fun configureViews(broadcast: BFBroadcast, audioOnly: Boolean, viewModel: ContentViewModel?, authDetails: AppAuthLimits?, location: Location.Info?) {
        this@PlayerActivity.lifecycleScope.launch {
            // Theme colors are applied only when a view model was found; the status bar height
            // below is set either way.
            if (viewModel != null) {
                this@PlayerActivity.findViewById<View>(R.id.statusBar)
                    .setBackgroundColor(viewModel.primaryThemeColor)
                this@PlayerActivity.findViewById<RelativeLayout>(R.id.infoContainer)
                    .setBackgroundColor(viewModel.primaryThemeColor)
                this@PlayerActivity.findViewById<LinearLayout>(R.id.header)
                    .setBackgroundColor(viewModel.primaryThemeColor)
                this@PlayerActivity.findViewById<LinearLayout>(R.id.actionContainer)
                    .setBackgroundColor(viewModel.secondaryThemeColor)
            }
            // Sized to the system status bar height as BFApplication reports it.
            this@PlayerActivity.findViewById<View>(R.id.statusBar).layoutParams.height =
                BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources)

            this@PlayerActivity.findViewById<ImageButton>(R.id.backButton)
                .setOnClickListener {
                    // While navigation is locked, the header back button does nothing.
                    if (BFApplication.navigationLocked) {
                        return@setOnClickListener
                    } else {
                        this@PlayerActivity.finish()
                    }
                }

            // attach player listeners
            this@PlayerActivity.findViewById<BFPlayer>(R.id.livePlayer)
                .addStateChangeListener(object : StateChangeListener {
                    override fun onStateChange(
                        oldState: PlayerInstance.PlayerState,
                        newState: PlayerInstance.PlayerState
                    ) {
                        // Only completion of Content media triggers the review check and closes
                        // the screen; completion of any other media type is ignored here.
                        if (newState == PlayerInstance.PlayerState.Complete) {
                            val player =
                                this@PlayerActivity.findViewById<BFPlayer>(
                                    R.id.livePlayer
                                )
                            if (player.mediaType == BFPlayer.MediaType.Content) {
                                // The saved position is read here, before finishPlaying writes 0,
                                // and is the position this session started from, because positions
                                // are saved only on destroy. All three values are milliseconds
                                // converted to seconds.
                                this@PlayerActivity.attemptToRequestReview(
                                    this@PlayerActivity.loadSavedSeekPosition(broadcast) / 1000f,
                                    player.getContentPosition() / 1000f,
                                    player.getContentDuration() / 1000f
                                )
                                this@PlayerActivity.finishPlaying()
                            }
                        }
                    }
                })
            this@PlayerActivity.findViewById<BFPlayer>(R.id.livePlayer)
                .addPlayStateChangeListener(object : PlayStateChangeListener() {
                    override fun onPlayStateChange(isPlaying: Boolean) {
                        // While playing, the in-player back button is hidden; when paused, it is
                        // shown only in landscape.
                        if (isPlaying) {
                            this@PlayerActivity.findViewById<BFPlayer>(R.id.livePlayer)
                                .findViewById<ImageButton>(R.id.playerBackButton).visibility = View.INVISIBLE
                        } else {
                            val display =
                                this@PlayerActivity.windowManager?.defaultDisplay
                            val orientation: Int?
                            val isPortrait: Boolean
                            // Rotation 0 or 180 counts as portrait and 90 or 270 as landscape; a
                            // null display leaves orientation null, which counts as landscape. The
                            // same test is repeated in the two listeners below and in onResume.
                            if (display != null && display.rotation == Surface.ROTATION_0) {
                                isPortrait = true
                            } else {
                                orientation =
                                    this@PlayerActivity.windowManager?.defaultDisplay?.rotation
                                isPortrait = (orientation == Surface.ROTATION_180)
                            }
                            if (!isPortrait) {
                                this@PlayerActivity.findViewById<BFPlayer>(R.id.livePlayer)
                                    .findViewById<ImageButton>(R.id.playerBackButton).visibility = View.VISIBLE
                            }
                        }
                    }
                })
            // In landscape this requests portrait and locks it; in portrait the tap does nothing.
            this@PlayerActivity.findViewById<BFPlayer>(R.id.livePlayer)
                .findViewById<ImageButton>(R.id.playerBackButton)
                .setOnClickListener {
                    val display =
                        this@PlayerActivity.windowManager?.defaultDisplay
                    val orientation: Int?
                    val isPortrait: Boolean
                    if (display != null && display.rotation == Surface.ROTATION_0) {
                        isPortrait = true
                    } else {
                        orientation =
                            this@PlayerActivity.windowManager?.defaultDisplay?.rotation
                        isPortrait = (orientation == Surface.ROTATION_180)
                    }
                    if (!isPortrait) {
                        this@PlayerActivity.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
            this@PlayerActivity.findViewById<BFPlayer>(R.id.livePlayer)
                .addFullscreenListener(object : FullscreenListener {
                    // Toggles orientation: portrait requests landscape, anything else requests
                    // portrait. Either way, requestedOrientation stays locked to that value
                    // afterwards.
                    override fun onFullscreen() {
                        val display =
                            this@PlayerActivity.windowManager?.defaultDisplay
                        val orientation: Int?
                        val isPortrait: Boolean
                        if (display != null && display.rotation == Surface.ROTATION_0) {
                            isPortrait = true
                        } else {
                            orientation =
                                this@PlayerActivity.windowManager?.defaultDisplay?.rotation
                            isPortrait = (orientation == Surface.ROTATION_180)
                        }
                        if (isPortrait) {
                            this@PlayerActivity.requestedOrientation =
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        } else {
                            this@PlayerActivity.requestedOrientation =
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        }
                    }
                })
            this@PlayerActivity.findViewById<BFPlayer>(R.id.livePlayer)
                .enableBackgroundPlayback()

            this@PlayerActivity.findViewById<BFPlayer>(R.id.livePlayer)
                .setPurchaseDetails(authDetails)

            this@PlayerActivity.findViewById<BFPlayer>(R.id.livePlayer)
                .setLocation(location)

            // Only archived broadcasts resume from the saved millisecond position; streaming and
            // other statuses start without an offset.
            if (broadcast.status === BFBroadcastEnums.Status.Archived) {
                this@PlayerActivity.findViewById<BFPlayer>(R.id.livePlayer)
                    .setStartTimeMs(this@PlayerActivity.loadSavedSeekPosition(broadcast))
            }

            this@PlayerActivity.findViewById<BFPlayer>(R.id.livePlayer).play(broadcast, null, !audioOnly)

            // The share text is built from the embed URL, so the button is hidden when there is
            // none.
            if (broadcast.embedSrcUrl.isNullOrEmpty()) {
                this@PlayerActivity.findViewById<ImageButton>(R.id.shareButton).visibility =
                    View.GONE
            }
            this@PlayerActivity.findViewById<ImageButton>(R.id.shareButton)
                .setOnClickListener {
                    BFAnalyticsEventManager.sendEvent(BFAnalytics.Shown.Social)
                    // Build text to share
                    var shareString = broadcast.title + System.getProperty("line.separator")
                    shareString += broadcast.embedSrcUrl + System.getProperty("line.separator")

                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, shareString)
                        putExtra(Intent.EXTRA_SUBJECT, "Check out this broadcast")
                    }
                    // A null title gives the system's default chooser heading.
                    val chooserIntent = Intent.createChooser(shareIntent, null)
                    chooserIntent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    this@PlayerActivity.startActivity(chooserIntent)
                }
            this@PlayerActivity.findViewById<TextView>(R.id.broadcastTitle).text =
                broadcast.title
            // Shown for Streaming or Stopped; hidden for Archived and every other status.
            this@PlayerActivity.findViewById<TextView>(R.id.liveLabel).visibility =
                if (broadcast.status === BFBroadcastEnums.Status.Streaming || broadcast.status === BFBroadcastEnums.Status.Stopped) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            // The placeholder drawable stays visible until the poster loads, or when loading
            // fails.
            val requestOptions = RequestOptions.placeholderOf(R.drawable.default_broadcast_background)
            Glide.with(this@PlayerActivity)
                .load(broadcast.largeImage)
                .apply(requestOptions)
                .into(this@PlayerActivity.findViewById<ImageView>(R.id.broadcastPoster))
            this@PlayerActivity.findViewById<TextView>(R.id.broadcastDescription).text =
                broadcast.description
        }
    }

    /**
     * Each lifecycle callback calls super first and then the player's method of the same name.
     */
    override fun onStart() {
        super.onStart()
        findViewById<BFPlayer>(R.id.livePlayer).onStart()
    }

    /**
     * The layout is derived from the current display rotation on every resume, so the first layout
     * after onCreate also goes through updateContentUI.
     */
    override fun onResume() {
        super.onResume()

        // update UI based on orientation
        val orientation: Int?;
        val display = this.windowManager?.defaultDisplay

        // rotation 0 or 180 counts as portrait

        val isPortrait: Boolean
        if (display != null && display.rotation == Surface.ROTATION_0) {
            isPortrait = true
        } else {
            orientation = this.windowManager?.defaultDisplay?.rotation
            isPortrait = (orientation == Surface.ROTATION_180)
        }
        updateContentUI(isPortrait)
        findViewById<BFPlayer>(R.id.livePlayer).onResume()
    }

    /**
     * Android calls this only for changes the manifest declares the activity handles; otherwise
     * the activity is recreated and onResume performs the layout. Unlike the other checks, this
     * one uses the configuration's orientation rather than the display rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)

        // update UI based on orientation
        val isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
        updateContentUI(isPortrait)
    }

    override fun onPause() {
        super.onPause()
        findViewById<BFPlayer>(R.id.livePlayer).onPause()
    }

    override fun onStop() {
        super.onStop()
        findViewById<BFPlayer>(R.id.livePlayer).onStop()
    }

    /**
     * The seek position is read from the player before the player receives onDestroy. A screen
     * that was started without a view model opens the parent activity for the same config URL.
     */
    override fun onDestroy() {
        super.onDestroy()
        val currentBroadcast = this.broadcast
        // After finishPlaying, this skip keeps the stored position at 0.
        if (currentBroadcast != null && !wasFinished) {
            saveCurrentSeekPosition(currentBroadcast)
        }
        findViewById<BFPlayer>(R.id.livePlayer).onDestroy()

        // started without a view model (and so without a backstack): open the parent activity on close
        if (loadedWithNoViewModel) {
            // All three bundles come from ConstructFragmentBundle, and the menu and content
            // container bundles are keyed by the config URL that loadAppConfig loaded.
            val menuFragBundle = ConstructFragmentBundle.forMenu(loadedWithNoViewModelURL)
            val containerFragBundle =
                ConstructFragmentBundle.forContentContainer(loadedWithNoViewModelURL, false)
            val emptyBundle = ConstructFragmentBundle.forEmpty()
            startActivity(
                ConstructIntent.toParentActivity(
                    this,
                    menuFragBundle,
                    containerFragBundle,
                    emptyBundle
                )
            )
            finish()
        }

        this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Portrait shows the header, action and info areas and sets the player height to 9/16 of the
     * real screen width; for example, 1080 * 9 / 16 in integer math gives 607 px. Landscape hides
     * those areas, replaces the player's whole layout params with MATCH_PARENT in both directions,
     * and turns on immersive mode. A later portrait pass changes only the height and leaves the
     * width at MATCH_PARENT.
     */
    private fun updateContentUI(isPortrait: Boolean)
    {
        if (isPortrait) {
            this.findViewById<BFPlayer>(R.id.livePlayer)
                .findViewById<ImageButton>(R.id.playerBackButton).visibility = View.INVISIBLE
            this.findViewById<View>(R.id.statusBar).visibility = View.VISIBLE
            this.findViewById<LinearLayout>(R.id.header).visibility = View.VISIBLE
            this.findViewById<LinearLayout>(R.id.actionContainer).visibility = View.VISIBLE
            this.findViewById<RelativeLayout>(R.id.infoContainer).visibility = View.VISIBLE
            val metrics = DisplayMetrics()
            this.windowManager?.defaultDisplay?.getRealMetrics(metrics)
            this.findViewById<BFPlayer>(R.id.livePlayer).layoutParams.height =
                metrics.widthPixels * 9 / 16
            updateSystemUI(false)
        } else {
            this.findViewById<View>(R.id.statusBar).visibility = View.GONE
            this.findViewById<LinearLayout>(R.id.header).visibility = View.GONE
            this.findViewById<LinearLayout>(R.id.actionContainer).visibility = View.GONE
            this.findViewById<RelativeLayout>(R.id.infoContainer).visibility = View.GONE
            this.findViewById<BFPlayer>(R.id.livePlayer).layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            val metrics = DisplayMetrics()
            this.windowManager?.defaultDisplay?.getRealMetrics(metrics)
            // The back button becomes a square a tenth of the screen width; for example, a width
            // of 2340 px gives 234 px.
            val value = metrics.widthPixels * 1 / 10
            this.findViewById<BFPlayer>(R.id.livePlayer)
                .findViewById<ImageButton>(R.id.playerBackButton).layoutParams.height = value
            this.findViewById<BFPlayer>(R.id.livePlayer)
                .findViewById<ImageButton>(R.id.playerBackButton).layoutParams.width = value
            val player = this.findViewById<BFPlayer>(R.id.livePlayer)
            // This matches the play-state listener: the button is visible in landscape only while
            // playback is paused.
            if (!player.isPlaying) {
                this.findViewById<BFPlayer>(R.id.livePlayer)
                    .findViewById<ImageButton>(R.id.playerBackButton).visibility = View.VISIBLE
            }
            updateSystemUI(true)
        }
    }

    /**
     * True sets immersive sticky flags that hide the status and navigation bars and lay content
     * out behind them; false keeps only LAYOUT_STABLE, which brings both bars back.
     */
    private fun updateSystemUI(shouldHide: Boolean) {
        if (shouldHide) {
            this.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            this.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    /**
     * Stores the player's content position in milliseconds under the broadcast id and the current
     * domain, the same pair loadSavedSeekPosition reads with.
     */
    private fun saveCurrentSeekPosition(broadcast: BFBroadcast) {
        this.findViewById<BFPlayer>(R.id.livePlayer)?.let {
            val currentPosition = it.getContentPosition()
            SettingsManager.saveBroadcastSeekPosition(
                this.applicationContext,
                currentPosition,
                broadcast.id,
                domain = BFApplication.getDomain()
            )
        }
    }

    /**
     * Returns milliseconds: configureViews passes it to setStartTimeMs as is, and divides it by
     * 1000 for the review check.
     */
    internal fun loadSavedSeekPosition(broadcast: BFBroadcast): Long {
        return SettingsManager.fetchBroadcastSeekPosition(
            this.applicationContext,
            broadcast.id,
            domain = BFApplication.getDomain()
        );
    }

    /**
     * Writes 0 for the broadcast and marks the session finished; finish then leads to onDestroy,
     * which skips saving because of wasFinished.
     */
    internal fun finishPlaying() {
        // user finished watching the content, clear seek
        this.wasFinished = true
        this.broadcast?.let {
            SettingsManager.saveBroadcastSeekPosition(
                this.applicationContext,
                0,
                it.id,
                domain = BFApplication.getDomain()
            )
        }
        this.finish()
    }

    // Review criteria: at least 30 minutes and at least half of the broadcast watched
    private fun attemptToRequestReview(startTime: Float, endTime: Float, broadcastLength: Float) {
        // The start is floored and the end ceiled to 10 s steps. Example: start 95.3 becomes 90
        // and end 2001.2 becomes 2010, so 1920 s were watched. That exceeds 1800, and with a 3600
        // s length the ratio is 0.533, which exceeds 0.5, so the prompt is queued.
        val roundedStart = floor(startTime / 10) * 10
        val roundedEnd = ceil(endTime / 10) * 10

        val roundedTimeWatched = roundedEnd - roundedStart
        // The comparison is strict, so exactly 1800 rounded seconds does not qualify.
        val watchedLongEnough = roundedTimeWatched > 1800
        val percentageWatched = roundedTimeWatched / broadcastLength
        val watchedEnoughOfBroadcast = percentageWatched > 0.5f
        if (!watchedLongEnough || !watchedEnoughOfBroadcast) {
            return
        }
        // This screen closes next, so the count (and any prompt) goes to the screen shown after it.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (activity === this@PlayerActivity || activity !is FragmentActivity) return
                activity.application.unregisterActivityLifecycleCallbacks(this)
                RateItDialogFragment.incrementAppReviewProcessCount(activity, activity.supportFragmentManager)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Fetches a config, and if it names an override for this flavor, calls itself with the
     * override URL. Otherwise, if the version override applies and the redirect URL differs, it
     * calls itself with the redirect. Otherwise it ensures a view model and fetches the broadcast.
     * Each call launches a new coroutine in the same scope, and a failed fetch shows the
     * failedToLoadAppConfig alert and leaves the screen open.
     */
    internal fun loadAppConfig(appConfigURL: String, coroutineScope: CoroutineScope) {
        // The ids are read again from the same extras that onCreateFromNotification already
        // checked for null.
        val siteId = intent.getStringExtra("site_id")?.toLongOrNull()
        val broadcastId = intent.getStringExtra("broadcast_id")?.toLongOrNull()

        coroutineScope.launch {
            val sdkResult: Result<BFAppConfig> = runCatching {
                BFApplication.getAppConfigAsync(appConfigURL)
            }
            if (sdkResult.isSuccess) {
                val sdkConfig: BFAppConfig = sdkResult.getOrThrow()
                sdkConfig.getAppConfigOverride(BuildConfig.FLAVOR)?.let { override ->
                    loadAppConfig(override.toString(), coroutineScope)
                } ?: run {
                    if (sdkConfig.meetsVersionOverride(BuildConfig.VERSION_CODE, BuildConfig.FLAVOR)) {
                        val redirectURL = BootStrapConfig.getAppConfigURL(ConfigType.Redirect, applicationContext)
                        // Comparing against the current URL stops a redirect config from reloading
                        // itself; when the two are equal, this config is used as is.
                        if (redirectURL != appConfigURL) {
                            loadAppConfig(redirectURL, coroutineScope)
                            return@run
                        }
                    }
                    // View models are looked up by config URL, so this checks the URL reached
                    // after any override or redirect.
                    if (!BFApplication.hasViewModel(appConfigURL)) {
                        // no view model exists for this config yet, so set one up here
                        this@PlayerActivity.loadedWithNoViewModel = true
                        this@PlayerActivity.loadedWithNoViewModelURL = appConfigURL

                        // set up default content view model per the appConfig
                        val clientAPI = BFApplication.getClientAPIInstance(this@PlayerActivity.applicationContext)
                        val vm = ContentViewModel(
                            clientAPI,
                            this@PlayerActivity.applicationContext,
                            sdkConfig,
                            this@PlayerActivity.loadedWithNoViewModelURL
                        )

                        // Done before configure, so the seek position reads and writes, which pass
                        // BFApplication.getDomain(), use this view model's domain.
                        BFApplication.setDomainFrom(vm)

                        // observe the view model init, and when done:
                        vm.status.observe(this@PlayerActivity) {
                            // Every emitted status other than Finished is turned into an alert
                            // through the view model's error code mapping.
                            if (it == ContentViewModelStatus.Finished) {
                                // These non-null assertions rely on the null check in
                                // onCreateFromNotification, the only path that reaches
                                // loadAppConfig here.
                                this@PlayerActivity.loadPlayerFromNotification(
                                    appConfigURL,
                                    this@PlayerActivity.lifecycleScope,
                                    siteId!!,
                                    broadcastId!!
                                )
                            } else {
                                val errorCode = vm.getErrorCodeFromStatus(it)
                                BFApplication.showAlert(
                                    this@PlayerActivity.supportFragmentManager,
                                    errorCode
                                )
                            }
                        }
                        // The observer is attached before configuration starts, so the status
                        // updates it produces go to the observer.
                        vm.configure()
                    } else {
                        loadPlayerFromNotification(
                            appConfigURL,
                            this@PlayerActivity.lifecycleScope,
                            siteId!!,
                            broadcastId!!
                        )
                    }
                }
            } else if (sdkResult.isFailure) {
                // The alert is shown without finishing the activity.
                BFApplication.showAlert(
                    this@PlayerActivity.supportFragmentManager,
                    BFAlertCode.failedToLoadAppConfig
                )
            }
        }
    }
}
