/*
 * Runs a live-broadcast player by combining two inputs: playback events from the player and
 * broadcast lifecycle states read from a polled state file. A timer polls the state URL every 5
 * seconds, maps the one-letter body to a status and passes it to setBroadcastState, which updates
 * the poster, messages, controls and end-of-stream flags. setPlayerState reads those shared flags
 * and the current broadcast state to decide whether a stall, error or completion means the
 * broadcast has ended. When polling fails, the VMAP URL is fetched to choose between Archived and
 * Deleted. Subclasses supply onRefreshVMAP, and dispose must be called to stop polling.
 */
package com.brivaza.bfsdk.player.statemachines

import com.brivaza.bfsdk.adapters.DateParser
import com.brivaza.bfsdk.adapters.HTTPClient
import com.brivaza.bfsdk.adapters.Log
import com.brivaza.bfsdk.adapters.PlayerInstance.PlayerState
import com.brivaza.bfsdk.adapters.Timer
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.player.BFPlayer
import com.brivaza.bfsdk.player.DisplayMessages

import java.util.Calendar
import java.util.Date
import java.util.Random

/**
 * Subclasses implement onRefreshVMAP; the player, currentPlayerState, currentBroadcastState and
 * contentReachedEndOfPlayback used here come from PlayerStateMachine.
 */
abstract class LivePlayerStateMachine(
    player: BFPlayer,
    isAudioOnly: Boolean,
    private val vmap: VMAP,
    private val httpClient: HTTPClient,
    private val vmapUrl: String
): PlayerStateMachine(player, isAudioOnly) {

    /** === Variables === **/

    private val TAG = "LivePlayerStateMachine"

    // === Critical State Variables ===

    private var archivingStarted = false
    /**
     * Counted only while the broadcast state is still Unset; the refresh fires when it exceeds
     * _maxConsecutiveStateFailures, and the count then restarts from zero.
     */
    private var consecutiveStateFileUpdateFailures = 0
    /**
     * Set by Stopped, Archiving, Archived and Deleted, and cleared only when streaming resumes
     * after a stop; shouldBeEndOfStream and the Error branch read it to treat trouble near the end
     * as the end.
     */
    private var streamHasTransitionedToEnd = false
    /**
     * Set on Stopped; a later switch back to Streaming then resumes the current content instead of
     * asking the subclass to refresh the VMAP.
     */
    private var wasBroadcastStopped = false
    /**
     * Once set by a geoblocked Blocked state, every later player state is ignored; nothing in this
     * class clears it.
     */
    private var wasUserBlocked = false

    init {
        Log.debug(TAG,"==== LivePlayerStateMachine CREATED ====")
    }

    // === Timers and Polling Variables ===

    // polls the state file every 5 seconds
    private val updateStateFileTimer = Timer(
        5000L,
        Timer.INFINITE_DURATION,
        object: Timer.TimerCallback() {
            // Runs every 5000 ms until the timer is stopped.
            override fun onTick() {
                Log.debug(TAG,"==== TICK ====")
                // The request is asynchronous, so the tick returns at once and the result arrives
                // through the HTTP callbacks.
                attemptToUpdateStateFile()
            }
        },
        vmap.broadcastStatus != BFBroadcastEnums.Status.Streaming
    )

    /**
     * The check is strictly greater-than, so the fourth consecutive failure while Unset triggers
     * the refresh, not the third.
     */
    private val _maxConsecutiveStateFailures = 3

    /**
     * Called on the first move into Streaming without a prior stop, and after too many polling
     * failures while the state is Unset.
     */
    abstract fun onRefreshVMAP()

    /**
     * Repeated states are dropped, which is why the VMAP-check callbacks clear currentPlayerState
     * before replaying it.
     */
    override fun setPlayerState(incomingPlayerState: PlayerState) {
        if (currentPlayerState == incomingPlayerState || wasUserBlocked) {
            return
        }
        Log.debug(TAG,"==== PLAYER STATE UPDATE ====")
        Log.debug(TAG,"From State $currentPlayerState -> $incomingPlayerState")
        Log.debug(TAG,"==== PLAYER STATE UPDATE ====")
        currentPlayerState = incomingPlayerState

        // Before the broadcast starts, player events only redraw the poster and countdown message;
        // the incoming state is recorded but starts no playback.
        when (currentBroadcastState) {
            BFBroadcastEnums.Status.Unset,
            BFBroadcastEnums.Status.Testing,
            BFBroadcastEnums.Status.Upcoming -> {
                val broadcastStart: Date = vmap.broadcastStart
                val now = Calendar.getInstance().time
                player.showPoster()

                // Example: a start 10 minutes ahead gives 600 s and the scheduled message; 2
                // minutes ahead gives 120 s, starting soon; 6 minutes late gives -360 s, delayed.
                // Exactly -300 s counts as delayed because that test runs first.
                val msUntilEvent = broadcastStart.time - now.time
                val secsUntilEvent = msUntilEvent / 1000.0

                when {
                    secsUntilEvent <= -300 -> {
                        player.display(DisplayMessages._delayedMessage, -1, false)
                        player.disableControls()
                    }
                    secsUntilEvent in -300.0..300.0 -> {
                        player.display(DisplayMessages._startingSoonMessage, -1, false)
                        player.disableControls()
                    }
                    else -> {
                        val timePortion = DateParser.format(broadcastStart, "' @ 'hh':'mm':'ss' 'aa")
                        // The calendar days are compared as formatted strings, so the MM/dd/yy
                        // date is prefixed only when the start falls on another day than now.
                        val datePortion = if (DateParser.format(broadcastStart, "yyyy'-'MM'-'dd") != DateParser.format(now, "yyyy'-'MM'-'dd")) {
                            "on ${DateParser.format(broadcastStart, "MM'/'dd'/'yy")}$timePortion"
                        } else {
                            timePortion
                        }
                        player.display(DisplayMessages._scheduledMessage + datePortion, -1, false)
                        player.disableControls()
                    }
                }
            }
            else -> {
                // valid playback states
                when (incomingPlayerState) {
                    PlayerState.Idle -> {
                        // After the end, an Idle player is left alone so the next assets are not
                        // started again.
                        if (shouldBeEndOfStream()) {
                            return
                        }
                        player.hidePoster()
                        this.onPlayNextAssets()
                    }
                    PlayerState.Buffering -> {
                        // For content, buffering after the broadcast has ended and within 2
                        // seconds of the end counts as the end of stream; NetworkId media only
                        // shows the indicator.
                        if (player.mediaType == BFPlayer.MediaType.Content) {
                            player.isBuffering(true)
                            if (shouldBeEndOfStream()) {
                                handleEndOfStream()
                            }
                        } else if (player.mediaType == BFPlayer.MediaType.NetworkId) {
                            player.isBuffering(true)
                        }
                    }
                    PlayerState.Playing -> {
                        if (player.mediaType == BFPlayer.MediaType.Content) {
                            player.enableControls()
                        }
                        player.hidePoster()
                        player.display(null, 0, false)
                        player.isBuffering(false)
                        this.maybeDisplayAudioOnlyMessage()
                    }
                    // Same handling as Buffering: a stall at the live edge of an ended broadcast
                    // ends the stream.
                    PlayerState.Stalled -> {
                        if (player.mediaType == BFPlayer.MediaType.Content) {
                            player.isBuffering(true)
                            if (shouldBeEndOfStream()) {
                                handleEndOfStream()
                            }
                        } else if (player.mediaType == BFPlayer.MediaType.NetworkId) {
                            player.isBuffering(true)
                        }
                    }
                    // Finished content ends the stream, while a finished NetworkId asset moves on
                    // to the next assets.
                    PlayerState.Complete -> {
                        if (player.mediaType == BFPlayer.MediaType.Content) {
                            handleEndOfStream()
                        } else if (player.mediaType == BFPlayer.MediaType.NetworkId) {
                            this.onPlayNextAssets()
                            player.hidePoster()
                            player.isBuffering(false)
                        }
                    }
                    PlayerState.AdPlaying -> {
                        player.isBuffering(true)
                    }
                    PlayerState.Error -> {
                        // Once the broadcast has ended, a player error is taken as the end of
                        // stream rather than shown as an error.
                        if (streamHasTransitionedToEnd) {
                            handleEndOfStream()
                        } else {
                            player.display(DisplayMessages._playerErrorMessage, -1, false)
                            player.isBuffering(false)
                        }
                    }
                    PlayerState.Blocked -> {
                        // not geoblocked: continue with the next assets
                        if (!vmap.isGeoblocked()) {
                            this.onPlayNextAssets()
                            return
                        }
                        wasUserBlocked = true
                        val blockReasonStr = this.blockReasonStr
                        if (blockReasonStr != null) {
                            player.display(blockReasonStr, -1, false)
                        } else {
                            player.display(DisplayMessages._playerBlockedMessage, -1, false)
                        }
                        player.isBuffering(false)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Also called again by handleEndOfStream with the current state, so the terminal branches must
     * work when the state does not change.
     */
    override fun setBroadcastState(incomingBroadcastState: BFBroadcastEnums.Status) {
        // don't mark the broadcast state as Unset. once we know it, always know it!
        if (currentBroadcastState != BFBroadcastEnums.Status.Unset &&
            incomingBroadcastState == BFBroadcastEnums.Status.Unset) {
            return
        }

        val previousBroadcastState = currentBroadcastState
        Log.debug(TAG,"==== BROADCAST STATE UPDATE ====")
        Log.debug(TAG,"From State $previousBroadcastState -> $incomingBroadcastState")
        Log.debug(TAG,"==== BROADCAST STATE UPDATE ====")

        currentBroadcastState = incomingBroadcastState

        // The pre-start branch repeats the countdown logic of setPlayerState, so the message
        // thresholds must be kept the same in both places.
        when (incomingBroadcastState) {
            BFBroadcastEnums.Status.Unset,
            BFBroadcastEnums.Status.Testing,
            BFBroadcastEnums.Status.Upcoming -> {
                player.disableControls()
                val broadcastStart: Date = vmap.broadcastStart
                val now = Calendar.getInstance().time
                player.showPoster()

                val msUntilEvent = broadcastStart.time - now.time
                val secsUntilEvent = msUntilEvent / 1000.0

                when {
                    secsUntilEvent <= -300 -> {
                        player.display(DisplayMessages._delayedMessage, -1, false)
                        player.disableControls()
                    }
                    secsUntilEvent in -300.0..300.0 -> {
                        player.display(DisplayMessages._startingSoonMessage, -1, false)
                        player.disableControls()
                    }
                    else -> {
                        val timePortion = DateParser.format(broadcastStart, "' @ 'hh':'mm':'ss' 'aa")
                        val datePortion = if (DateParser.format(broadcastStart, "yyyy'-'MM'-'dd") != DateParser.format(now, "yyyy'-'MM'-'dd")) {
                            "on ${DateParser.format(broadcastStart, "MM'/'dd'/'yy")}$timePortion"
                        } else {
                            timePortion
                        }
                        player.display(DisplayMessages._scheduledMessage + datePortion, -1, false)
                        player.disableControls()
                    }
                }
            }
            BFBroadcastEnums.Status.Streaming -> {
                // Only a move into Streaming acts; the Streaming result returned by each 5-second
                // poll is otherwise a no-op.
                if (previousBroadcastState != BFBroadcastEnums.Status.Streaming) {
                    player.disableControls()
                    player.showPoster()
                    player.display(DisplayMessages._startMessage, -1, true)

                    // Resuming after a stop clears every end flag before seeking to the current
                    // content position, so the next stalls are not taken as the end.
                    if (wasBroadcastStopped) {
                        streamHasTransitionedToEnd = false
                        archivingStarted = false
                        wasBroadcastStopped = false
                        contentReachedEndOfPlayback = false
                        val positionInSeconds = player.getContentPosition()
                        Log.debug(TAG,"==== ON PLAY CONTENT ====")
                        player.seekTo(positionInSeconds)
                        this.maybeDisplayAudioOnlyMessage()
                        this.onPlayNextAssets()
                    } else {
                        this.onRefreshVMAP()
                    }
                }
            }
            BFBroadcastEnums.Status.Stopped -> {
                wasBroadcastStopped = true
                streamHasTransitionedToEnd = true
                // If playback has not yet reached the end, only the flags change; a later
                // Buffering, Stalled, Error or Complete calls handleEndOfStream, which comes back
                // here with contentReachedEndOfPlayback set and shows the message.
                if (contentReachedEndOfPlayback) {
                    player.stop()
                    player.disableControls()
                    player.showPoster()
                    player.display(DisplayMessages._notStreamingMessage, -1, true)
                }
            }
            BFBroadcastEnums.Status.Archiving -> {
                archivingStarted = true
                streamHasTransitionedToEnd = true
                if (contentReachedEndOfPlayback) {
                    player.showPoster()
                    player.disableControls()
                    // Unlike the other terminal messages, this one passes 5 instead of -1 as the
                    // second argument.
                    player.display(DisplayMessages._archivingMessage, 5, true)
                    player.stop()
                }
            }
            BFBroadcastEnums.Status.Archived -> {
                streamHasTransitionedToEnd = true
                if (contentReachedEndOfPlayback) {
                    player.stop()
                    player.disableControls()
                    player.showPoster()
                    player.display(DisplayMessages._archivedMessage, -1, true)
                }
            }
            BFBroadcastEnums.Status.Deleted -> {
                streamHasTransitionedToEnd = true
                if (contentReachedEndOfPlayback) {
                    player.stop()
                    player.disableControls()
                    player.showPoster()
                    player.display(DisplayMessages._unavailableMessage, -1, false)
                }
            }
            else -> {}
        }
    }

    /**
     * Stops the polling timer; failedToUpdateStateFile stops the same timer once the state file is
     * judged gone.
     */
    override fun dispose() {
        updateStateFileTimer.stopTimer()
    }

    /**
     * contentReachedEndOfPlayback is set before the current broadcast state is applied again, so a
     * terminal branch shows its message now; if the state is Streaming, the previous state equals
     * the new one and nothing happens.
     */
    private fun handleEndOfStream() {
        player.stop()
        player.isBuffering(false)
        contentReachedEndOfPlayback = true
        setBroadcastState(currentBroadcastState)
    }

    private fun shouldBeEndOfStream(): Boolean {
        // && binds before ||: it is true when content already ended, or when the broadcast ended
        // and less than 2 seconds remain.
        return streamHasTransitionedToEnd && isAtEndOfLiveBroadcast() || contentReachedEndOfPlayback
    }

    private fun isAtEndOfLiveBroadcast(): Boolean {
        // Example: a duration of 3600 and a currentTime of 3598.5 leave 1.5, below 2, so it counts
        // as at the end.
        val secondsLeft = player.duration - player.currentTime
        val isAtEnd = secondsLeft < 2
        Log.debug(TAG,"isAtEnd: $isAtEnd with time left: $secondsLeft")
        return isAtEnd
    }

    private fun attemptToUpdateStateFile() {
        Log.debug(TAG,"Attempting to update state file")
        // A fresh random cb query parameter gives each poll a different URL.
        val request = HTTPClient.Request(vmap.getStateUrl())
        val random = Random()
        request.addQueryParam("cb", random.nextInt().toString())
        httpClient.send(
            request,
            object : HTTPClient.Callback() {
                override fun onSuccess(response: HTTPClient.Response) {
                    Log.debug(TAG,"State file updated")
                    // A 200 body is mapped to a status; only 404 and 403 count as failures, and
                    // other status codes are ignored.
                    if (response.status == HTTPClient.StatusCode.OK) {
                        val statusString = response.body
                        val nextState = statusFromFile(statusString)
                        setBroadcastState(nextState)
                    } else if (response.status == HTTPClient.StatusCode.NOT_FOUND || response.status == HTTPClient.StatusCode.FORBIDDEN) {
                        Log.debug(TAG,"attemptToUpdateStateFile onSuccess NOT_FOUND or FORBIDDEN")
                        failedToUpdateStateFile()
                    }
                }

                override fun onError(error: HTTPClient.Error) {
                    Log.debug(TAG,"attemptToUpdateStateFile onError")
                    failedToUpdateStateFile()
                }
            },
        )
    }

    private fun failedToUpdateStateFile() {
        Log.debug(TAG,"failedToUpdateStateFile")
        // While Unset, failures only count toward a VMAP refresh; Archived and Deleted are final,
        // so failures there are ignored.
        if (currentBroadcastState == BFBroadcastEnums.Status.Unset) {
            Log.debug(TAG,"Current state is still unset")
            consecutiveStateFileUpdateFailures++
            if (consecutiveStateFileUpdateFailures > _maxConsecutiveStateFailures) {
                Log.debug(TAG,"Too many consecutive state polling failures. Refreshing VMAP.")
                player.display(null, 0, true)
                consecutiveStateFileUpdateFailures = 0
                this.onRefreshVMAP()
            }
            return
        } else if (currentBroadcastState == BFBroadcastEnums.Status.Archived ||
            currentBroadcastState == BFBroadcastEnums.Status.Deleted) {
            return
        }

        // With any other known state, one failure is taken as deletion of the state file, and
        // polling stops for good.
        Log.debug(TAG,"==== State Notification, STATE FILE DELETED ====")
        updateStateFileTimer.stopTimer()
        val request = HTTPClient.Request(vmapUrl)

        httpClient.send(
            request,
            object : HTTPClient.Callback() {
                override fun onSuccess(response: HTTPClient.Response) {
                    Log.debug(TAG,"checking vmap onSuccess NOT_FOUND or FORBIDDEN")
                    // The VMAP answering 404 or 403 means Deleted, any other response means
                    // Archived, and a request error also gives Deleted.
                    if (response.status == HTTPClient.StatusCode.NOT_FOUND || response.status == HTTPClient.StatusCode.FORBIDDEN) {
                        Log.debug(TAG,"==== State Notification, BROADCAST DELETED ====")
                        setBroadcastState(BFBroadcastEnums.Status.Deleted)
                    } else {
                        Log.debug(TAG,"==== State Notification, BROADCAST ARCHIVED ====")
                        setBroadcastState(BFBroadcastEnums.Status.Archived)
                    }
                    // Cleared first, or setPlayerState would drop the current state as a repeat.
                    setPlayerState(currentPlayerState.also { currentPlayerState = PlayerState.Unset })
                }

                override fun onError(error: HTTPClient.Error) {
                    Log.debug(TAG,"checking vmap onError")
                    setBroadcastState(BFBroadcastEnums.Status.Deleted)
                    setPlayerState(currentPlayerState.also { currentPlayerState = PlayerState.Unset })
                }
            },
        )
    }

    /**
     * The whole body must match exactly and case-sensitively, so surrounding whitespace yields
     * Unknown; setBroadcastState stores Unknown, and setPlayerState then treats it as a playback
     * state.
     */
    private fun statusFromFile(fileString: String): BFBroadcastEnums.Status {
        return when (fileString) {
            "L" -> BFBroadcastEnums.Status.Streaming
            "A" -> BFBroadcastEnums.Status.Archiving
            "X" -> BFBroadcastEnums.Status.Stopped
            "S" -> BFBroadcastEnums.Status.Upcoming
            "T" -> BFBroadcastEnums.Status.Testing
            "U" -> BFBroadcastEnums.Status.Deleted
            else -> BFBroadcastEnums.Status.Unknown
        }
    }
}
