/*
 * Runs the pre-roll and mid-roll adverts described by a VMAP on the player. Pre-rolls are built at
 * construction with only the first loaded; startPreRolls then plays them in queue order, each end
 * or error callback advancing to the next until the queue is empty and the finished listener
 * fires. Mid-rolls are time-boxed: startMidRolls records a start time and duration, then plays a
 * preloaded advert or loads one, and each ended advert either plays another or closes the break.
 * currentPlayingAd and midRollStartTime gate new starts, and stopAds resets them and cancels any
 * pending delayed start.
 */
package com.brivaza.bfsdk

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.brivaza.bfsdk.adapters.Advert
import com.brivaza.bfsdk.models.vmap.AdBreak
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.player.AdEndedListener
import com.brivaza.bfsdk.player.AdErrorListener
import com.brivaza.bfsdk.player.AdMidPointListener
import com.brivaza.bfsdk.player.BFPlayer

import java.util.Date

class AdsController(
    val vmap: VMAP,
    val player: BFPlayer
) {
    val TAG = "AdsController"
    /**
     * Read once, and every mid-roll advert is built from this same break's VAST.
     */
    private var midRollAdBreak: AdBreak? = vmap.getNextMidroll()
    private var preRollAdBreaks: List<AdBreak>? = vmap.getPrerolls()
    private var preRolls: ArrayList<Advert> = arrayListOf()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The runnable reads delayedMidRollDuration when it fires, so it uses the value
     * incomingMidRoll stored just before posting it.
     */
    private var runnable = Runnable { startMidRolls(delayedMidRollDuration) }

    private val defaultMidRollDuration = 15f
    private var midRollDuration = 15f
    private var delayedMidRollDuration = 15f
    private var midRollStartTime: Date? = null
    var canPlayPreRolls = false
        private set
    private var onPreRollsFinishedListener: AllPreRollsFinishedListener? = null
    private var currentPlayingAd: Advert? = null

    val adsRolling : Boolean
        get() = currentPlayingAd != null
    val canPlayMidRolls : Boolean
        get() = midRollAdBreak != null
    private var preLoadedMidRoll: Advert? = null

    init {
        prepPreRolls()
    }

    private fun prepPreRolls() {
        Log.d(TAG, "prepPreRolls")
        this.preRollAdBreaks?.let { preRollAdBreaks ->
            preRollAdBreaks.forEach { preRoll ->
                val vast = preRoll.vast
                // Pre-roll breaks without a VAST are skipped.
                if (vast != null) {
                    Advert(player, vast).apply {
                        addEndedListener(PreRollEndListener(this@AdsController, this))
                        addErrorListener(PreRollErrorListener(this@AdsController, this))
                        preRolls.add(this)
                        Log.d(TAG, "ADD PREROLL")
                    }
                }
            }
            // Only the head of the queue is loaded up front.
            preRolls.firstOrNull()?.load()
        }
    }

    private fun preLoadMidRoll(autoPlay: Boolean = false) {
        Log.d(TAG, "preLoadMidRoll")
        midRollAdBreak?.let { mad ->
            var duration = midRollDuration
            midRollStartTime?.let { startTime ->
                val startTimeMS = startTime.time
                val nowMS = Date().time
                val timeInPlayback = (nowMS - startTimeMS) / 1000F
                duration = midRollDuration - timeInPlayback
            }
            // For a 15 s break that started 4 s ago, the logged remaining duration is 11.
            Log.d(TAG, "preLoadMidRoll with duration $duration")
            val advert = Advert(player, mad.vast)
            advert.addEndedListener(MidRollEndListener(this@AdsController, advert))
            advert.addErrorListener(MidRollErrorListener(this@AdsController, advert))
            advert.load()

            // With autoPlay the new advert replaces and disposes the current one, and the
            // follow-up call without autoPlay stores the next advert, so the recursion goes only
            // one level deep.
            if (autoPlay) {
                // cleanup current advert
                currentPlayingAd?.dispose()
                currentPlayingAd = advert

                // if autoPlay is true, play the just loaded mid roll and preload the next one
                advert.play()
                preLoadMidRoll()
            }
            else {
                preLoadedMidRoll = advert
            }
        }
    }

    private fun loadNextPreRoll() {
        preRolls.firstOrNull()?.let { adv ->
            adv.load()
        }
    }

    fun incomingMidRoll(runMidRollInSec: Float, durationSec: Float) {
        // A zero delay starts the break immediately; otherwise the delay is converted to
        // milliseconds, so 2.5 s becomes 2500 ms.
        if (runMidRollInSec == 0F) {
            startMidRolls(durationSec)
        } else {
            delayedMidRollDuration = durationSec
            handler.postDelayed(runnable, (runMidRollInSec * 1000).toLong())
        }
    }

    fun startMidRolls(durationSec: Float) {
        // Calls are ignored while an advert is playing or a mid-roll break has already started;
        // stopAds clears both conditions.
        if (currentPlayingAd == null && midRollStartTime == null) {
            player.beginLinearAdBreak()

            midRollDuration = durationSec
            midRollStartTime = Date()

            // The preloaded advert is cleared before play so it cannot be consumed twice.
            preLoadedMidRoll?.let { pl ->
                preLoadedMidRoll = null
                currentPlayingAd = pl
                pl.play()
            } ?: run {
                preLoadMidRoll(true)
            }
        }
    }

    fun startPreRolls() {
        player.beginLinearAdBreak()
        playNextPreRoll()
    }

    /**
     * Resets the shared state so the next startMidRolls passes its guard; preLoadedMidRoll is kept
     * for reuse.
     */
    fun stopAds() {
        currentPlayingAd?.dispose()
        currentPlayingAd = null

        midRollStartTime = null
        midRollDuration = defaultMidRollDuration

        player.endLinearAdBreak()
        player.requestFocus()

        if (handler.hasCallbacks(runnable)) {
            handler.removeCallbacks(runnable)
        }
    }

    fun setAllPreRollsFinishedListener(listener: AllPreRollsFinishedListener) {
        onPreRollsFinishedListener = listener
    }

    /**
     * The finished advert is disposed, then the head is popped and played; an empty queue ends the
     * pre-rolls.
     */
    private fun playNextPreRoll() {
        currentPlayingAd?.dispose()
        preRolls.firstOrNull()?.let { adv ->
            preRolls.remove(adv)

            currentPlayingAd = adv
            adv.play()
            return
        }

        preRollsFinished()
    }
    private fun playNextMidRoll() {
        Log.d(TAG, "playNextMidRoll")
        currentPlayingAd?.dispose()
        midRollStartTime?.let { startTime ->
            val startTimeMS = startTime.time
            val nowMS = Date().time
            val timeInPlayback = (nowMS - startTimeMS) / 1000F
            // The break closes once fewer than 10 s of its duration remain: with 15 s, an advert
            // ending at 6 s gives 6 ≥ 5, so no further advert starts.
            if (timeInPlayback >= (midRollDuration - 10)) {
                midRollsFinished()
                return
            }

            preLoadedMidRoll?.let { pl ->
                preLoadedMidRoll = null
                currentPlayingAd = pl
                pl.play()
            } ?: run {
                Log.d(TAG, "playNextMidRoll require preload before play")
                preLoadMidRoll(true)
            }

            return
        }

        // Without a start time the break has already been stopped, so it is simply closed.
        midRollsFinished()
    }
    private fun midRollsFinished() {
        Log.d(TAG, "midRollsFinished")
        // The next mid-roll is preloaded before stopAds so a later startMidRolls can play it at
        // once.
        preLoadMidRoll()

        stopAds()

        player.endLinearAdBreak()
    }
    private fun preRollsFinished() {
        Log.d(TAG, "preRollsFinished")
        // State is reset before the listener is told, so it may start playback straight away.
        stopAds()
        onPreRollsFinishedListener?.preRollsFinished()
    }

    abstract class AllPreRollsFinishedListener {
        abstract fun preRollsFinished()
    }

    class PreRollEndListener(
        private val adsController: AdsController,
        private val advert: Advert) : AdEndedListener() {
        override fun onEnded() {
            advert.dispose()
            adsController.playNextPreRoll()
        }
    }

    class PreRollErrorListener(
        private val adsController: AdsController,
        private val advert: Advert
        ) : AdErrorListener() {
        /**
         * An error is handled like an end: the advert is dropped and the queue advances.
         */
        override fun onError() {
            advert.dispose()
            adsController.playNextPreRoll()
        }

    }
    class PreRollMidPointListener(
        private val adsController: AdsController,
        private val advert: Advert) : AdMidPointListener() {
        /**
         * The playing pre-roll has already been removed from the queue, so the head loaded here is
         * the next one.
         */
        override fun midPoint() {
            adsController.loadNextPreRoll()
        }
    }

    class MidRollEndListener(
        private val adsController: AdsController,
        private val advert: Advert) : AdEndedListener() {
        override fun onEnded() {
            advert.dispose()
            adsController.playNextMidRoll()
        }
    }

    class MidRollErrorListener(
        private val adsController: AdsController,
        private val advert: Advert) : AdErrorListener() {
        /**
         * A failed mid-roll is replaced by a fresh advert from the same break, loaded and played
         * at once.
         */
        override fun onError() {
            advert.dispose()
            adsController.preLoadMidRoll(true)
        }
    }
    class MidRollMidPointListener(
        private val adsController: AdsController
        ) : AdMidPointListener() {
        override fun midPoint() {
            adsController.preLoadMidRoll()
        }
    }
}
