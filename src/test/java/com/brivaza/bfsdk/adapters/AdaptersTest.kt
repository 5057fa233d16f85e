/*
 * Checks four SDK pieces under Robolectric, each built on the application context with no other
 * SDK setup. Time is driven by hand: idle advances the paused main looper, and the assertions
 * count what the callbacks saw. Only the advert test starts AppHost's stub, because its advert is
 * loaded from a localhost URL.
 */
package com.brivaza.bfsdk.adapters

import android.os.Looper
import com.brivaza.bfandroid.AppHost
import com.brivaza.bfsdk.player.AdEndedListener
import com.brivaza.bfsdk.player.BFPlayer
import com.brivaza.bfsdk.player.TimeChangeListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The SDK's timer, player, advert and location query, each on its own. */
@RunWith(RobolectricTestRunner::class)
class AdaptersTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Runs every main-looper task that falls due within the next ms milliseconds of Robolectric's
     * clock, so delayed callbacks fire without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun timerWithFourTicksTicksFourTimes() {
        var ticks = 0
        // The 5000 ms of idling is ten times the first argument, which leaves room for many more
        // than four ticks, so exactly four shows that the timer stops at its count.
        Timer(500L, 4, object : Timer.TimerCallback() { override fun onTick() { ticks++ } })
        idle(5000)
        assertEquals(4, ticks)
    }

    @Test
    fun pausedPlayerReportsASeekOnceAndLeavesTheRegistryOnDispose() {
        val instance = PlayerInstance(BFPlayer(app))
        var reports = 0
        instance.addTimeChangeListener(object : TimeChangeListener() { override fun onTimeChange(time: Float) { reports++ } })
        // seekTo on a player that was never started is followed by 2000 ms of looper time, and
        // only one time report may arrive in that span.
        instance.seekTo(0)
        idle(2000)
        assertEquals(1, reports)
        // After dispose, a lookup of the same id in the shared registry must come back null.
        instance.dispose()
        assertNull(PlayerInstance.getInstance(instance.id))
    }

    @Test
    fun advertPlayedWhileItPreloadsStartsOneAd() {
        AppHost.startStub()
        var started = 0
        val player = object : BFPlayer(app) {
            // Counts each call and then delegates to super, so the advert's normal play path still
            // runs.
            override fun _playingAd(advert: Advert) { started++; super._playingAd(advert) }
        }
        var ended = false
        val advert = Advert(player, "https://localhost/api/broadcast/vast/1000")
        advert.addEndedListener(object : AdEndedListener() { override fun onEnded() { ended = true } })
        advert.load()
        // play is called right after load, while the advert is still loading. The started count
        // below must still be 1, not 2.
        advert.play()
        // Each poll advances the looper 100 ms, so the stub's posted ad end can fire and call the
        // ended listener.
        AppHost.waitFor { idle(100); ended }
        assertEquals(1, started)
    }

    @Test
    fun locationQueryEncodesItsValues() {
        val info = Location.Info.InfoBuilder().withCity("Salt Lake City").withRegionName("A&B=C").build()
        // Spaces become %20 rather than +, & becomes %26 and = becomes %3D, and signature comes
        // last with the value passed in.
        assertEquals("city=Salt%20Lake%20City&region_name=A%26B%3DC&signature=s", Location.getQuery(info, "s"))
    }
}
