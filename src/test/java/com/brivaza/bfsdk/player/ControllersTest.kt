/*
 * Drives AdsController, the player's background metadata path and LivePlayerStateMachine against
 * AppHost's stub server. That server's VAST is played out by the stub IMA factory on the main
 * looper's clock. setUp starts the stub and builds a new BFPlayer before each test. Tests then
 * advance time either by idling the looper directly or through play, which polls in 100 ms steps
 * until its condition holds.
 */
package com.brivaza.bfsdk.player

import android.content.ComponentName
import android.os.Looper
import android.widget.TextView
import com.brivaza.bfandroid.AppHost
import com.brivaza.bfsdk.AdsController
import com.brivaza.bfsdk.R
import com.brivaza.bfsdk.adapters.HTTPClient
import com.brivaza.bfsdk.adapters.PlayerInstance.PlayerState
import com.brivaza.bfsdk.adapters.PlayerService
import com.brivaza.bfsdk.adapters.XML
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.player.statemachines.LivePlayerStateMachine
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The SDK's ad and live-state controllers on a BFPlayer, against the replacement in stubs/. */
@RunWith(RobolectricTestRunner::class)
class ControllersTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Reassigned in setUp for every test, so no player state carries from one test to the next.
     */
    private lateinit var player: BFPlayer

    @Before
    fun setUp() {
        AppHost.startStub()
        player = BFPlayer(app)
    }

    /**
     * Each poll advances the paused looper 100 ms, so the stub's ad ends and the controllers'
     * timers can fire, then checks done. AppHost.waitFor decides how long to keep polling.
     */
    private fun play(done: () -> Boolean) = AppHost.waitFor { looper.idleFor(Duration.ofMillis(100)); done() }

    /** A VMAP holding one break of [roll] whose ad is the replacement's five-second pre-roll. */
    private fun vmap(roll: String) = VMAP.fromXML(XML.deserialize("<VMAP><AdBreak><Extensions>" +
        "<Extension type=\"VolarAdBreakExtension\"><Roll>$roll</Roll><AdSource weight=\"1\">" +
        "<AdTagURI>https://localhost/api/broadcast/vast/1000</AdTagURI></AdSource></Extension></Extensions></AdBreak></VMAP>"))

    @Test
    fun preRollsPlayBeforeTheyFinish() {
        val ads = AdsController(vmap("pre-roll"), player)
        var finished = false
        ads.setAllPreRollsFinishedListener(object : AdsController.AllPreRollsFinishedListener() {
            override fun preRollsFinished() { finished = true }
        })
        ads.startPreRolls()
        // startPreRolls returns before the ad has loaded on the stub's thread and played out, so
        // the listener cannot have fired yet.
        assertFalse(finished)
        play { finished }
    }

    @Test
    fun delayedMidRollBreakPlaysAdsUntilItsEnd() {
        val ads = AdsController(vmap("mid-roll"), player)
        ads.incomingMidRoll(1f, 15f)
        // One second of looper time after incomingMidRoll, the break must already be rolling ads.
        looper.idleFor(Duration.ofMillis(1000))
        assertTrue(ads.adsRolling)
        // Five-second ads follow one another until the break is within ten (wall-clock) seconds of its end
        play { !ads.adsRolling }
    }

    @Test
    fun adBreakMetadataCountsDownToItsEndAndStopsWithThePlayer() {
        val service = Robolectric.buildService(PlayerService::class.java).create().get()
        // The shadow hands this service's binder to any bindService call for PlayerService, so
        // enableBackgroundPlayback connects to this instance. The looper.idle that follows
        // delivers the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), service.onBind(null))
        player.enableBackgroundPlayback()
        looper.idle()
        player.onStop()
        // An ID3 TXXX frame carrying an adBreakStart event with offset 0 and a duration of 12.
        val breakStart = Metadata(TextInformationFrame("TXXX", null, """["onVolarData",{"event":"adBreakStart","offset":0,"duration":12}]"""))
        // The metadata goes in through the service's player after onStop, and it switches the
        // BFPlayer to AdPlaying at once.
        service.player.onMetadata(breakStart)
        assertEquals(PlayerState.AdPlaying, player.state)
        // Thirteen seconds is one second past the break's duration of 12, so the break's end must
        // have been applied by then.
        looper.idleFor(Duration.ofSeconds(13))
        assertNotEquals(PlayerState.AdPlaying, player.state)
        service.player.onMetadata(breakStart)
        // Once the player is gone, no break timer is left to tick
        player.onDestroy()
        looper.idle()
        // A nextScheduledTaskTime of Duration.ZERO means nothing is left queued on the main
        // looper.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun failedStatePollingReappliesThePlayerStateToTheFinalState() {
        // Requests to the state file's path fail on the stub, so every state poll errors.
        AppHost.failOn("/api/broadcast/state/1059")
        // The VMAP holds only a notifier pointing at that failing state URL.
        val vmap = VMAP.fromXML(XML.deserialize("<VMAP><Extensions><Extension type=\"VolarVMAPExtension\"><Notifiers>" +
            "<File stateUrl=\"https://localhost/api/broadcast/state/1059\"/></Notifiers></Extension></Extensions></VMAP>"))
        val machine = object : LivePlayerStateMachine(player, false, vmap, HTTPClient(app), "https://localhost/api/broadcast/vmap/1059") {
            // Both overrides do nothing, so asset playback and VMAP refreshes stay out of the
            // outcome.
            override fun onPlayNextAssets() {}
            override fun onRefreshVMAP() {}
        }
        machine.setBroadcastState(BFBroadcastEnums.Status.Streaming)
        // The broadcast state is set to Streaming before the player error, so the error arrives
        // during a stream.
        machine.setPlayerState(PlayerState.Error)
        // The state file fails while streaming, the VMAP says archived, and the player's error is read as the stream's end
        play { player.findViewById<TextView>(R.id.messageOverlayText).text.toString() == "Broadcast is now available for on demand playback" }
    }
}
