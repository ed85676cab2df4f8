/*
 * Adapts AudiobookPlayer callbacks to PlayerEventListener and forwards only playback state changes
 * and player invalidation; every other callback is empty. Each raw PlaybackStateCompat becomes a
 * State that carries the book title and any state context the service placed in the state's
 * extras.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener.State

class AudiobookPlayerListener(private val audiobookPlayer: AudiobookPlayer, private val playerEventListener: PlayerEventListener) : AudiobookPlayer.Listener {

    override fun onPresentationMetadataReceived(presentationMetadata: AudiobookPresentationMetadata) {
    }

    override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
        playerEventListener.onPlaybackStateChanged(audiobookPlayer, state(state))
    }

    override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
    }

    override fun onTocUpdated(toc: Toc) {
    }

    override fun onTocEntry(tocEntry: TocEntry?) {
    }

    override fun onSleepTimerUpdated(timeRemainingMillis: Long?) {
    }

    override fun onConnectionUpdate(isConnectionAvailable: Boolean, errorReason: PlaybackConnectionMonitor.ErrorReason?) {
    }

    override fun onUserVisibleError(exception: Exception?) {
    }

    /**
     * An invalidated player is reported as State.NONE without reading the player's state.
     */
    override fun onPlayerInvalidated() {
        playerEventListener.onPlaybackStateChanged(audiobookPlayer, State.NONE)
    }

    private fun state(state: PlaybackStateCompat?): State {
        // Falls back to an empty title when the metadata or its info is missing.
        val bookTitle = audiobookPlayer.presentationMetadata?.info?.title ?: ""
        val extras = state?.extras
        val stateContext = if (extras != null) {
            // Reads the same key that AudiobookPlayerService writes in setPlaybackState; missing
            // extras give a null context.
            extras.getParcelable<AudiobookPlayerStateContext>(KEY_STATE_CONTEXT)
        } else null
        // A pending track change or book end overrides the raw state, so STATE_PLAYING with
        // TRACK_WILL_CHANGE still yields STOPPED. A null state fails every comparison below and
        // ends in UNKNOWN.
        var playerState = when {
            (stateContext == AudiobookPlayerStateContext.TRACK_WILL_CHANGE) || (stateContext == AudiobookPlayerStateContext.BOOK_WILL_COMPLETE) -> {
                State.STOPPED
            }
            state?.state == PlaybackStateCompat.STATE_PLAYING -> State.PLAYING
            state?.state == PlaybackStateCompat.STATE_PAUSED -> State.PAUSED
            state?.state == PlaybackStateCompat.STATE_STOPPED -> State.STOPPED
            // Errors are shown as stopped rather than as a separate state.
            state?.state == PlaybackStateCompat.STATE_ERROR -> State.STOPPED
            state?.state == PlaybackStateCompat.STATE_NONE -> State.NONE
            else -> State.UNKNOWN
        }
        playerState = playerState.with(bookTitle, stateContext)
        return playerState
    }
}
