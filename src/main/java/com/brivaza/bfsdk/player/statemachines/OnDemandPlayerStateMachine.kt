/*
 * Turns player-engine state changes into UI actions for on-demand playback. Each new state, with
 * repeats skipped, is logged, stored in currentPlayerState and mapped to buffering, poster and
 * message calls on the BFPlayer. Broadcast status updates are ignored. The first Blocked state
 * latches wasUserBlocked, and after that every later state is dropped. Idle and Complete pass
 * control to the subclass's onPlayNextAssets, while the shared contentReachedEndOfPlayback flag
 * stops Idle from starting further assets once content has finished.
 */
package com.brivaza.bfsdk.player.statemachines

import com.brivaza.bfsdk.adapters.Log
import com.brivaza.bfsdk.adapters.PlayerInstance
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.player.BFPlayer
import com.brivaza.bfsdk.player.DisplayMessages

abstract class OnDemandPlayerStateMachine(player: BFPlayer, isAudioOnly: Boolean) : PlayerStateMachine(player, isAudioOnly) {
    /**
     * Set only by the Blocked branch, and no code here clears it, so once it is true this instance
     * ignores all further player states.
     */
    private var wasUserBlocked: Boolean = false
    private val TAG = "OnDemandPlayerStateMachine"

    /**
     * A no-op, so on-demand playback never reacts to broadcast status, and this class leaves
     * currentBroadcastState unchanged.
     */
    override fun setBroadcastState(incomingBroadcastState: BFBroadcastEnums.Status) {}

    override fun setPlayerState(incomingPlayerState: PlayerInstance.PlayerState) {
        //ignore repeated states
        if (currentPlayerState != incomingPlayerState) {
            // While blocked, the incoming state is not even recorded, so currentPlayerState stays
            // Blocked.
            if (wasUserBlocked == false) {
                Log.debug(TAG, "==== PLAYER STATE UPDATE ====")
                Log.debug(TAG, "From State " + currentPlayerState + " -> " + incomingPlayerState)
                Log.debug(TAG, "==== PLAYER STATE UPDATE ====")
                currentPlayerState = incomingPlayerState

                // States not listed here reach the empty else branch, so only their value is
                // recorded.
                when (incomingPlayerState) {
                    PlayerInstance.PlayerState.Buffering -> {
                        //when buffering or stalled, simply set buffering to true
                        if (player.getMediaType() == BFPlayer.MediaType.Content) {
                            player.isBuffering(true)
                        } else if (player.getMediaType() == BFPlayer.MediaType.NetworkId) {
                            player.isBuffering(true)
                        }

                    }

                    PlayerInstance.PlayerState.Idle -> {
                        //only play next assets if content has not reached the end of playback
                        if (!contentReachedEndOfPlayback) {
                            player.hidePoster()
                            // This runs only before content has completed: the sequence Playing,
                            // Complete, Idle for Content media hides the poster on Complete but
                            // never loads next assets.
                            onPlayNextAssets()
                        }
                    }

                    PlayerInstance.PlayerState.Playing -> {
                        //when playing, hide poster and buffering ui
                        player.hidePoster()
                        player.isBuffering(false)

                        // This must come after hidePoster, so audio-only playback shows the poster
                        // again together with its message.
                        maybeDisplayAudioOnlyMessage()
                    }

                    PlayerInstance.PlayerState.AdPlaying -> {
                        player.isBuffering(true)
                    }

                    PlayerInstance.PlayerState.Error -> {
                        player.display(DisplayMessages._playerErrorMessage, -1, false)
                        player.isBuffering(false)
                    }

                    PlayerInstance.PlayerState.Stalled -> {
                        //when buffering or stalled, simply set buffering to true
                        if (player.getMediaType() == BFPlayer.MediaType.Content) {
                            player.isBuffering(true)
                        } else if (player.getMediaType() == BFPlayer.MediaType.NetworkId) {
                            player.isBuffering(true)
                        }
                    }

                    PlayerInstance.PlayerState.Blocked -> {
                        //once blocked, all later state changes are ignored; show the block reason and hide buffering ui
                        wasUserBlocked = true

                        // The reason must be set through setBlockReason before Blocked arrives,
                        // because a later change is never shown once further states are ignored.
                        if (blockReasonStr != null) {
                            player.display(blockReasonStr!!, -1, false)
                        } else {
                            player.display(DisplayMessages._playerBlockedMessage, -1, false)
                        }
                        player.isBuffering(false)
                    }

                    PlayerInstance.PlayerState.Complete -> {
                        //content: mark end of playback; network id: move on to the next assets
                        if (player.getMediaType() == BFPlayer.MediaType.Content) {
                            // Setting this flag is what makes a later Idle skip onPlayNextAssets.
                            contentReachedEndOfPlayback = true
                            player.hidePoster()
                            player.isBuffering(false)
                        } else if (player.getMediaType() == BFPlayer.MediaType.NetworkId) {
                            // NetworkId media moves straight on to the next assets when it
                            // completes.
                            onPlayNextAssets()
                            player.hidePoster()
                            player.isBuffering(false)
                        }

                    }

                    else -> {}
                }
            }
        }
    }

    override fun dispose() {

    }

}
