/*
 * Checks the home screen's content rows against the stub: the broadcast, site, embedded app, news
 * and video source schedule rows. Each row is a CellContainerFragment child of the central
 * ContentContainerFragment. A test finds a row by its fragment type and waits until the row's
 * RecyclerView adapter holds an expected count. It then scrolls to single cells and reads them,
 * idling the main looper 100 ms so layout runs. Failures are set with AppHost.failOn, and a later
 * AppHost.startStub call precedes any expected success. Some tests call the stub's HTTP endpoints
 * directly, to sign the device in or to take viewer slots, before tapping a cell.
 */
package com.brivaza.bfandroid

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfandroid.ui.activity.PlayerActivity
import com.brivaza.bfandroid.ui.fragment.BroadcastCellContainerFragment
import com.brivaza.bfandroid.ui.fragment.CellContainerFragment
import com.brivaza.bfandroid.ui.fragment.ContentContainerFragment
import com.brivaza.bfandroid.ui.fragment.EmbeddedAppCellContainerFragment
import com.brivaza.bfandroid.ui.fragment.NewsCellContainerFragment
import com.brivaza.bfandroid.ui.fragment.SiteCellContainerFragment
import com.brivaza.bfandroid.ui.fragment.VideoSourceScheduleCellContainerFragment
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.BFAlertCodes
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.adapters.PlayerInstance
import com.brivaza.bfsdk.player.BFPlayer
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.appconfig.BFLayout
import com.brivaza.bfsdk.models.appconfig.BFRow
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import com.brivaza.bfsdk.viewmodels.ContentViewModelStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

/** Jobs 3-7: the broadcast, site, embedded app, news and video source schedule rows of the home screen. */
@RunWith(RobolectricTestRunner::class)
class RowsTest {

    /**
     * Runs before each test, so every test begins with the stub started through AppHost.
     */
    @Before
    fun startStub() = AppHost.startStub()

    /**
     * Reified, so the filter checks the runtime type; first throws if no row of that type is on
     * the screen.
     */
    private inline fun <reified T : CellContainerFragment> row(home: ParentActivity): T {
        val content = home.supportFragmentManager.findFragmentByTag("centralFragment") as ContentContainerFragment
        return content.childFragmentManager.fragments.filterIsInstance<T>().first()
    }

    private fun tabs(home: ParentActivity): List<String> {
        // Elvis binds tighter than the comparison, so a footer that is not yet inflated counts as
        // zero buttons and the wait goes on.
        AppHost.waitFor { home.findViewById<RadioGroup>(R.id.footer)?.childCount ?: 0 > 0 }
        val footer = home.findViewById<RadioGroup>(R.id.footer)!!
        // Each footer child is a RadioButton, and its text is a tab title in footer order.
        return (0 until footer.childCount).map { (footer.getChildAt(it) as RadioButton).text.toString() }
    }

    private fun list(row: Fragment) = row.requireView().findViewById<RecyclerView>(R.id.containerRecyclerView)

    private fun message(row: Fragment) = row.requireView().findViewById<TextView>(R.id.containerMessage).text.toString()

    /** Waits for the row to hold [count] cells and lays them out. */
    private fun cells(row: Fragment, count: Int): RecyclerView {
        val list = list(row)
        // A failed wait surfaces as IllegalStateException. It is rethrown as an AssertionError
        // that names the count reached and the row's message, e.g. "0 cells, not 25; message 'No
        // Broadcasts'".
        try { AppHost.waitFor { list.adapter!!.itemCount == count } } catch (e: IllegalStateException) {
            throw AssertionError("${list.adapter!!.itemCount} cells, not $count; message '${message(row)}'")
        }
        // One more 100 ms idle lets layout place the new cells before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return list
    }

    private fun cell(list: RecyclerView, position: Int): View {
        // Scrolling first binds the holder for a distant position;
        // findViewHolderForAdapterPosition gives null for unbound positions, hence the !!.
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Goes through cell so that each position is scrolled into view before its text is read.
     */
    private fun texts(list: RecyclerView, id: Int) = (0 until list.adapter!!.itemCount).map {
        cell(list, it).findViewById<TextView>(id).text.toString()
    }

    private fun follow() = AppHost.follow() as ParentActivity

    @Test
    fun broadcastRowPagesRefreshesAndOpensThePlayer() {
        val home = AppHost.home()
        val row = row<BroadcastCellContainerFragment>(home)
        // Reaching the last cell of a page brings in the next page, so the count goes from 25 to
        // 50 to 60.
        var list = cells(row, 25)
        cell(list, 24)
        cell(cells(row, 50), 49)
        // The third page is the last: 60 broadcasts in all
        cell(cells(row, 60), 59)
        // Refresh brings the row back to a first page of 25, whose top cell is the live broadcast.
        row.refresh()
        list = cells(row, 25)
        assertEquals("Live: Christmas Concert", cell(list, 0).findViewById<TextView>(R.id.broadcastTitle).text)

        // The tap starts PlayerActivity with the broadcast as a parcelable extra; its id 1059
        // matches the top cell.
        cell(list, 0).performClick()
        val started = AppHost.nextStarted()
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals(1059L, started.getParcelableExtra<BFBroadcast>("broadcast")!!.id)
    }

    @Test
    @Config(qualifiers = "w840dp-h600dp-hdpi")
    fun rowColumnsFollowTheWidthInDp() {
        // 840 dp at 240 dpi are 1260 px: three columns of at least 280 dp
        val list = list(row<BroadcastCellContainerFragment>(AppHost.home()))
        assertEquals(3, (list.layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun layoutWithoutRowsOfAKnownTypeHasNoTabs() {
        val home = AppHost.home()
        // The home view model's app config is reused for a model that has its own layout.
        val appConfig = BFApplication.getViewModelFromBundle(home.supportFragmentManager.findFragmentById(R.id.leftDrawer)!!.requireArguments()).appConfig
        val settingsOnly = ContentViewModel(BFApplication.getClientAPIInstance(home), home, appConfig, "settingsOnly")
        // Settings is the only row type in this layout, and the footer ends up with no buttons.
        settingsOnly.layout = BFLayout().apply { rows = arrayListOf(BFRow().apply { type = BFRow.Type.Settings }) }
        BFApplication.saveViewModel("settingsOnly", settingsOnly)
        // The screen is started directly with a content container bound to the settingsOnly model.
        val screen = AppHost.start(ConstructIntent.toParentActivity(home, ConstructFragmentBundle.forEmpty(),
            ConstructFragmentBundle.forContentContainer("settingsOnly", true), ConstructFragmentBundle.forEmpty()))
        assertEquals(0, screen.findViewById<RadioGroup>(R.id.footer).childCount)
    }

    @Test
    fun filteredBroadcastRowAsksForLoginAndSaysWhenEmpty() {
        val home = AppHost.home()
        val row = row<BroadcastCellContainerFragment>(home)
        cells(row, 25)
        // Setting filteredTitle shows nothing new until refresh reloads the row with the filter.
        row.filteredTitle = "members"
        row.refresh()
        // The single matching broadcast needs a login, so the tap raises the not-logged-in alert
        // instead of opening the player.
        cell(cells(row, 1), 0).performClick()
        AppHost.waitForAlert(home, BFAlertCode.userCurrentlyNotLoggedIn)

        row.filteredTitle = "nothing like this"
        row.refresh()
        // The same row with a filter that matches nothing shows its empty message.
        AppHost.waitFor { message(row) == "No Broadcasts" }
    }

    /** Signs this device in on the sign-in page, as the browser would, and lets the login screen find the user. */
    private fun signIn(home: ParentActivity): String {
        val app = RuntimeEnvironment.getApplication()
        // Fetching the sign-in page with this device's GUID signs the device in on the stub.
        URL("https://localhost/auth/app?device_guid=${SettingsManager.getGUID(app)}").readText()
        AppHost.start(ConstructIntent.toLogin(home))
        // Waiting on SettingsManager makes sure the login screen has stored the user and token
        // before the token is returned.
        AppHost.waitFor { SettingsManager.fetchLoggedInAppAuthTokenUser(app, "localhost") != null }
        return SettingsManager.fetchLoggedInAppAuthTokenUser(app, "localhost")!!.token
    }

    /**
     * Writes the body as a POST and returns the reply as text; an error status makes inputStream
     * throw an IOException.
     */
    private fun post(path: String, body: String) = (URL("https://localhost$path").openConnection() as HttpsURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        outputStream.use { it.write(body.toByteArray()) }
        inputStream.use { it.readBytes().decodeToString() }
    }

    @Test
    fun signedInViewerIsKeptOutWhileTheOrderIsFull() {
        val home = AppHost.home()
        val token = signIn(home)
        val row = row<BroadcastCellContainerFragment>(home)
        row.filteredTitle = "members"
        row.refresh()
        val members = cell(cells(row, 1), 0)

        // Two other players watch on the viewer's order (a limit of 2) for the next 5 seconds
        val auth = post("/api/client/app/auth", """{"token":"$token","broadcast_id":1057}""")
        // The order number is taken from the auth reply with a regex, not parsed as JSON.
        val order = Regex("\"order_number\":\"([^\"]+)\"").find(auth)!!.groupValues[1]
        // Two fingerprints fill the limit of 2, so this device would be a third viewer.
        for (other in listOf("other-1", "other-2")) {
            post("/api/client/concurrency", """{"orderNumber":"$order","concurrentViewers":2,"timeout":5,"playerFingerprint":"$other"}""")
        }
        members.performClick()
        AppHost.waitForAlert(home, BFAlertCode.tooManyUsersOnAccount)

        // Waits out the 5 second timeout given above before tapping again.
        Thread.sleep(5000)
        members.performClick()
        val player = AppHost.nextStarted()
        assertEquals(1057L, player.getParcelableExtra<BFBroadcast>("broadcast")!!.id)
        // The broadcast_limit extra holds the order number, so the player receives the concurrency
        // details.
        assertTrue(player.getStringExtra("broadcast_limit")!!.contains(order))
    }

    @Test
    fun regionBlockedBroadcastShowsTheServersBlockMessage() {
        val home = AppHost.home()
        val row = row<BroadcastCellContainerFragment>(home)
        // This title matches one broadcast alone.
        row.filteredTitle = "Community Meeting 42"
        row.refresh()
        // Its VMAP allows no location source this device has, so only the forced geo check answers
        cell(cells(row, 1), 0).performClick()
        // The expected text is the block code's message formatted with the server's own text.
        AppHost.waitForAlert(home, BFAlertCodes.formatErrorMessageWithCustomMessage(BFAlertCode.geoBlockDeviceDoesNotHaveRequiredFeatures,
            "Hillside Church streams this service in Canada only."))
    }

    @Test
    fun refreshDropsTheAnswerOfTheLoadItReplaced() {
        val home = AppHost.home()
        for ((row, path) in listOf(row<BroadcastCellContainerFragment>(home) to "/api/viewer/broadcast",
                row<VideoSourceScheduleCellContainerFragment>(home) to "/api/client/videoSourceSchedule")) {
            // Each row's first load must finish, so that the refreshes below replace a loaded row.
            AppHost.waitFor { list(row).adapter!!.itemCount > 0 }
            // The first refresh fails, and its answer is taken only after a second refresh started
            AppHost.failOn(path)
            row.refresh()
            // Real-time sleep gives the failing request time to answer before the stub starts
            // again and a second refresh begins.
            Thread.sleep(1000)
            AppHost.startStub()
            row.refresh()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // No fragment tagged AlertDialog shows that the failure from the replaced load raised
            // no alert.
            assertNull(row.parentFragmentManager.findFragmentByTag("AlertDialog"))
        }
    }

    @Test
    fun failingBroadcastsShowTheirAlert() {
        AppHost.failOn("/api/viewer/broadcast")
        AppHost.waitForAlert(AppHost.home(), BFAlertCode.failedToLoadBroadcastSet)
    }

    @Test
    fun siteRowPutsFavouritesFirstAndOpensPlaylistRows() {
        var home = AppHost.home()
        var list = cells(row<SiteCellContainerFragment>(home), 4)
        assertEquals(listOf("Cornerstone Youth", "Grace Chapel", "Hillside Church", "Riverside Fellowship"), texts(list, R.id.siteTitle))
        // Position 3 is Riverside Fellowship, the last site in title order.
        cell(list, 3).findViewById<View>(R.id.heart).performClick()

        // The star is saved: the screen started again lists the favourite first
        home = AppHost.start(home.intent) as ParentActivity
        // The favourite comes first, and the other sites keep their title order.
        list = cells(row<SiteCellContainerFragment>(home), 4)
        assertEquals(listOf("Riverside Fellowship", "Cornerstone Youth", "Grace Chapel", "Hillside Church"), texts(list, R.id.siteTitle))

        // Position 3 is now Hillside Church; tapping a site opens its own screen, whose footer
        // tabs are its rows.
        cell(list, 3).performClick()
        val site = follow()
        assertEquals(listOf("Foundations Series", "Easter Week"), tabs(site))
        // A playlist row lists its playlist's 4 broadcasts alone
        cells(row<BroadcastCellContainerFragment>(site), 4)
    }

    @Test
    fun siteModelsBuiltFromOneConfigKeepTheirOwnLayouts() {
        val main = BFApplication.getViewModelFromBundle(row<SiteCellContainerFragment>(AppHost.home()).requireArguments())
        val app = RuntimeEnvironment.getApplication()
        // As two site taps build them: the one config, each model configured for its own site
        val sites = main.sites.filter { !it.isPlaylistRows }.take(2)
        val models = sites.map {
            ContentViewModel(BFApplication.getClientAPIInstance(app), app, main.appConfig, "site${it.id}").apply { configureForSite(it) }
        }
        AppHost.waitFor { models.all { it.status.value == ContentViewModelStatus.Finished } }
        // Each model's mobile title is its own site's title, so the two models do not share one
        // layout.
        assertEquals(sites.map { it.title }, models.map { it.layout.mobileTitle })
    }

    @Test
    fun embeddedAppRowOpensTheAppWithItsLiveLinearPlayerOrSaysItsConfigFailed() {
        val home = AppHost.home()
        // Only the active app of the two in the config is listed
        val list = cells(row<EmbeddedAppCellContainerFragment>(home), 1)
        // The embedded app's config fails only after the row has loaded, so the tap raises the
        // config alert.
        AppHost.failOn("/config/embedded.json")
        cell(list, 0).performClick()
        AppHost.waitForAlert(home, BFAlertCode.failedToLoadAppConfig)

        AppHost.startStub()
        // With the stub started again, the same cell opens the app's screen.
        cell(list, 0).performClick()
        val app = follow()
        assertEquals(listOf("Episodes"), tabs(app))
        // The app's live linear layout plays its proxy broadcast above the rows
        AppHost.waitFor { app.findViewById<BFPlayer>(R.id.livePlayer)!!.state == PlayerInstance.PlayerState.AdPlaying }
    }

    @Test
    fun newsRowGroupsByDateAndOpensLinks() {
        val home = AppHost.home()
        val list = cells(row<NewsCellContainerFragment>(home), 5)
        // Header and news cells share one list of five: position 0 is a date header.
        assertEquals("December 15, 2026", cell(list, 0).findViewById<TextView>(R.id.headerTitle).text)
        assertEquals("Youth night recap", cell(list, 4).findViewById<TextView>(R.id.newsTitle).text)
        // Position 3 is the second header, so cells 1 and 2 fall under the first date and cell 4
        // under the second.
        assertEquals("December 11, 2026", cell(list, 3).findViewById<TextView>(R.id.headerTitle).text)

        cell(list, 2).performClick()
        // A news tap starts an intent whose data is the article's link.
        assertEquals(Uri.parse("https://localhost/news/choir"), AppHost.nextStarted().data)
    }

    @Test
    fun unreachableNewsFeedSaysNoNews() {
        AppHost.failOn("/news/rss.xml")
        val row = row<NewsCellContainerFragment>(AppHost.home())
        // An unreachable feed gives the row's empty message rather than an alert.
        AppHost.waitFor { message(row) == "No News" }
    }

    @Test
    fun scheduleRowPlaysTheCurrentBroadcast() {
        val home = AppHost.home()
        val list = cells(row<VideoSourceScheduleCellContainerFragment>(home), 2)
        // The first schedule entry has no broadcast, so its title is empty.
        assertEquals(listOf("", "Live: Christmas Concert"), texts(list, R.id.broadcastTitle))
        cell(list, 0).performClick()
        // Tapping the empty entry raises failedToLoadBroadcast with the video source's own
        // message.
        AppHost.waitForAlert(home, BFAlertCodes.formatErrorMessageWithCustomMessage(BFAlertCode.failedToLoadBroadcast,
            "Nothing is streaming on Grace Chapel Sanctuary Camera now"))

        cell(list, 1).performClick()
        // The current entry opens the player with 1059, the same live broadcast that tops the
        // broadcast row.
        assertEquals(1059L, AppHost.nextStarted().getParcelableExtra<BFBroadcast>("broadcast")!!.id)
    }

    @Test
    fun failingSchedulesShowTheirAlert() {
        AppHost.failOn("/api/client/videoSourceSchedule")
        // A failing schedule load raises the same alert code as a failing broadcast load.
        AppHost.waitForAlert(AppHost.home(), BFAlertCode.failedToLoadBroadcastSet)
    }
}
