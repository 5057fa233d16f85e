/*
 * Runs the player screen under Robolectric against the stub: opened from a broadcast row, opened
 * from a notification intent, and moved to the background service. Each playback path waits for
 * the VMAP pre-roll and then for content. Meanwhile the main looper's clock is advanced in 100 ms
 * steps, because ads and timers run on it. Intents are built the way the app builds them, through
 * ConstructIntent or manifest resolution, so the player gets the same extras. Saved seek positions
 * and posted notifications are read back through SettingsManager and Robolectric shadows.
 */
package com.brivaza.bfandroid

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.brivaza.bfandroid.ui.activity.PlayerActivity
import com.brivaza.bfandroid.ui.fragment.BroadcastCellContainerFragment
import com.brivaza.bfandroid.ui.fragment.ContentContainerFragment
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.adapters.PlayerInstance
import com.brivaza.bfsdk.adapters.PlayerService
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.player.BFPlayer
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 13: the player screen, against the replacement in stubs/. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStub() = AppHost.startStub()

    /** Opens the home screen, then the intent a broadcast row tap builds for [id]. */
    private fun intent(id: Long): Intent {
        // The home screen must be up first, because its first broadcast row supplies the view
        // model key that the player intent needs.
        val home = AppHost.home()
        val content = home.supportFragmentManager.findFragmentByTag("centralFragment") as ContentContainerFragment
        val row = content.childFragmentManager.fragments.filterIsInstance<BroadcastCellContainerFragment>().first()
        var broadcast: BFBroadcast? = null
        // The fetch runs in a coroutine on the home screen's lifecycle scope, and waitFor polls
        // until the coroutine has assigned broadcast. first throws if the reply holds no
        // broadcast.
        home.lifecycleScope.launch {
            broadcast = BFApplication.getBroadcastsAsync(BroadcastRequest().apply { setId(id) }).broadcasts.first()
        }
        AppHost.waitFor { broadcast != null }
        // The view model key comes from the row fragment's arguments under ViewModelKey; the last
        // three arguments are passed as false, null and null.
        return ConstructIntent.toPlayerActivity(home, row.requireArguments().getString("ViewModelKey")!!, broadcast!!, false, null, null)
    }

    private fun notification(broadcastId: String): PlayerActivity {
        AppHost.startProviders()
        // The notification's click action, resolved as Android does through the manifest
        val intent = Intent("PLAY_FROM_NOTIFICATION").setPackage(app.packageName)
            .putExtra("site_id", "1").putExtra("broadcast_id", broadcastId)
        // The !! fails if no manifest entry handles the action. The resolved class is then set
        // explicitly so that AppHost.start launches that activity.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        return AppHost.start(intent.setClassName(target.packageName, target.name)) as PlayerActivity
    }

    /** Lets time pass on the looper's clock (ads, timers, the player's own thread) until [done]. */
    private fun play(done: () -> Boolean) = AppHost.waitFor {
        // Each poll moves the main looper's clock forward 100 ms, so a five second pre-roll takes
        // about fifty polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    private fun bf(player: Activity) = player.findViewById<BFPlayer>(R.id.livePlayer)
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The VMAP's pre-roll plays (five seconds on the looper's clock), then the content goes to ExoPlayer. */
    private fun playsPrerollThenContent(player: Activity) {
        // Waiting for the ad to start needs no clock advance; only the wait for content below
        // moves the clock.
        AppHost.waitFor { bf(player).state == PlayerInstance.PlayerState.AdPlaying }
        // mediaType turns to Content only once the clock has run past the ad.
        play { bf(player).mediaType == BFPlayer.MediaType.Content }
    }

    @Test
    fun openingABroadcastFillsTheScreenAndStartsThePlayer() {
        val player = AppHost.start(intent(1000))
        AppHost.waitFor { text(player.window.decorView, R.id.broadcastTitle) == "Morning Worship 1" }
        assertEquals("Recorded at site 1.", text(player.window.decorView, R.id.broadcastDescription))
        // The live label stays hidden here; the next test sees it shown for broadcast 1059.
        assertEquals(View.GONE, player.findViewById<View>(R.id.liveLabel).visibility)
        playsPrerollThenContent(player)
        player.findViewById<ImageButton>(R.id.shareButton).performClick()
        // Sharing starts a chooser, and the shared text is in the intent the chooser holds under
        // EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Title, then the embed link built from id 1000, with each line ending in a newline.
        assertEquals("Morning Worship 1\nhttps://localhost/embed/1000\n", share.getStringExtra(Intent.EXTRA_TEXT))
        player.findViewById<ImageButton>(R.id.backButton).performClick()
        // Back finishes the player rather than starting another screen.
        assertTrue(player.isFinishing)
    }

    @Test
    fun liveBroadcastShowsItsLabelAndPlays() {
        val player = AppHost.start(intent(1059))
        AppHost.waitFor { player.findViewById<View>(R.id.liveLabel).visibility == View.VISIBLE }
        playsPrerollThenContent(player)
    }

    @Test
    fun archivedBroadcastResumesFromItsSavedPosition() {
        val intent = intent(1000)
        val domain = BFApplication.getDomain()
        // The position is saved before the activity is built, so the player finds 12000 ms when it
        // starts.
        SettingsManager.saveBroadcastSeekPosition(app, 12000, 1000, domain)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        playsPrerollThenContent(controller.get())
        // Once content plays, its position is the saved 12000 ms.
        assertEquals(12000L, bf(controller.get()).contentPosition)
        // Leaving saves the player's position
        SettingsManager.saveBroadcastSeekPosition(app, 0, 1000, domain)
        // The saved value was reset to 0 just before this, so reading back 12000 shows that
        // leaving the screen wrote the player's position.
        controller.pause().stop().destroy()
        assertEquals(12000L, SettingsManager.fetchBroadcastSeekPosition(app, 1000, domain))
    }

    @Test
    fun playbackMovesToTheServiceAndItsNotificationInTheBackground() {
        // The service is built by Robolectric, and its binder is registered so that the activity's
        // bindService receives this instance.
        val service = Robolectric.buildService(PlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), service.onBind(null))
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent(1000)).setup()
        playsPrerollThenContent(controller.get())
        // Stopping without destroying puts the activity in the background while the service is
        // bound.
        controller.pause().stop()
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Polled with the clock advancing, since the notification is posted after the move to the
        // service.
        play { shadowOf(notifications).allNotifications.isNotEmpty() }
        // Android takes no foreground notification id 0
        assertNotEquals(0, shadowOf(service).lastForegroundNotificationId)
    }

    @Test
    fun notificationLaunchLoadsTheConfigAndPlaysTheBroadcast() {
        val player = notification("1000")
        // The title appears only after this launch path has loaded the app config and the
        // broadcast.
        AppHost.waitFor { text(player.window.decorView, R.id.broadcastTitle) == "Morning Worship 1" }
        playsPrerollThenContent(player)
    }

    @Test
    fun notificationWithANonNumericIdFinishes() {
        // A non-numeric id finishes the activity at once, so no wait is needed.
        assertTrue(notification("abc").isFinishing)
    }

    @Test
    fun notificationForAMissingBroadcastFinishes() {
        val player = notification("9999")
        // An unknown numeric id finishes only after the lookup, so this case is polled.
        AppHost.waitFor { player.isFinishing }
    }

    @Test
    fun failingVmapShowsTheLoadMessage() {
        AppHost.failOn("/api/broadcast/vmap/1000")
        val player = AppHost.start(intent(1000))
        // The message is read from the overlay inside the BFPlayer view.
        AppHost.waitFor { text(bf(player), R.id.messageOverlayText) == "Failed to load content.\nPlease try again later." }
    }
}
