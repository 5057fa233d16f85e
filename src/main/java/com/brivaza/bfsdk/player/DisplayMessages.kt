/*
 * Holds fixed user-facing text for player states such as unavailable, archived, scheduled,
 * geoblocked and concurrency-limited broadcasts, as compile-time constants in one internal object.
 */
package com.brivaza.bfsdk.player

internal object DisplayMessages {
	/**
	 * The embedded \n breaks the message into two lines wherever it is rendered as plain text.
	 */
	const val _unavailableMessage = "Broadcast has been made unavailable.\nPlease contact the broadcaster for more information."
	const val _archivedMessage = "Broadcast is now available for on demand playback"
	const val _archivingMessage = "Broadcast is being prepared for on demand viewership.\nPlease try again later."
	const val _notStreamingMessage = "Broadcaster is not currently streaming."
	const val _delayedMessage = "Broadcast has been delayed."
	/**
	 * Ends with a space and carries no time itself, so anything appended directly after it reads
	 * as one sentence.
	 */
	const val _scheduledMessage = "Broadcast is scheduled to begin "
	const val _startMessage = "Streaming has begun.\nPlease wait while the broadcast loads."
	const val _startingSoonMessage = "Broadcast will be starting soon."
	const val _noValidLocationMessage = "Your location could not be determined accurately, and this broadcast is geoblocked."
	const val _playerBlockedMessage = "Sorry, but your region has been blocked from being able to access this content."
	const val _playerErrorMessage = "PlayerView Error.\nPlease try again later."
	const val _contentMissingMessage = "Error: Content is missing."
	const val _contentFailedMessage = "Failed to load content.\nPlease try again later."
	const val _audioOnlyMessage = "Audio Only"
	const val _limitConcurrentMessage = "There are too many viewers using this purchase ID. Please turn off some devices before opening a new player."
}
