/*
 * Shared base for player state machines. It holds the last player and broadcast states, which are
 * publicly readable but settable only by subclasses, plus an optional block reason and an
 * end-of-content flag that subclasses read and write. Subclasses supply the state handling,
 * loading of the next assets and disposal.
 */
package com.brivaza.bfsdk.player.statemachines

import com.brivaza.bfsdk.adapters.PlayerInstance
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.player.BFPlayer
import com.brivaza.bfsdk.player.DisplayMessages

abstract class PlayerStateMachine(protected val player: BFPlayer, private val isAudioOnly: Boolean) {

    var currentBroadcastState: BFBroadcastEnums.Status = BFBroadcastEnums.Status.Unset
        protected set
    var currentPlayerState: PlayerInstance.PlayerState = PlayerInstance.PlayerState.Unset
        protected set

    /**
     * When this is null, the on-demand subclass falls back to the default blocked message.
     */
    protected var blockReasonStr: String? = null
    protected var contentReachedEndOfPlayback: Boolean = false

    abstract fun setPlayerState(incomingPlayerState: PlayerInstance.PlayerState)
    abstract fun setBroadcastState(incomingBroadcastState: BFBroadcastEnums.Status)
    abstract fun dispose()
    abstract fun onPlayNextAssets()

    fun setBlockReason(blockReason: String?) {
        this.blockReasonStr = blockReason
    }

    /**
     * This does nothing unless the machine was built as audio-only.
     */
    protected fun maybeDisplayAudioOnlyMessage() {
        if (isAudioOnly) {
            player.showPoster()
            player.display(DisplayMessages._audioOnlyMessage, -1, false)
        }
    }
}
