/*
 * Drives a miniplayer bar from audiobook player events and turns taps on it into player actions.
 * Each state event stores the player and updates the title, the play/pause button and the
 * progress. In the PLAYING state a handler re-runs the progress update every 1000 ms, and every
 * other state cancels that loop. Taps on play/pause go through a listening-position check when a
 * book library and an Activity context are available; otherwise they simply toggle playback.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.DurationFormatter
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.controllers.ListeningPositionController
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed

class MiniplayerController(
    private val view: View
) : PlayerEventListener {
    var onDidClickMiniplayer: ((guid: Guid) -> Unit)? = null
    /**
     * Stays null until the first state event, so clicks before then do nothing or only log.
     */
    private var audiobookPlayer: AudiobookPlayer? = null
    /**
     * Starts as null, so the first event always sets the play/pause image.
     */
    private var lastState: PlayerEventListener.State? = null
    /**
     * Every progress loop posts to this one handler; removeCallbacksAndMessages(null) cancels
     * every pending update on it.
     */
    private val progressUpdateHandler: Handler = AndroidVersionUtils.mainLooperHandler()

    init {
        view.setOnClickListener { onDidClickMiniplayer() }
        view.findViewById<ImageView>(R.id.booklibraryui_miniplayer_play_pause) .setOnClickListener { onDidClickPlayPause() }
        view.findViewById<ImageView>(R.id.booklibraryui_miniplayer_close).setOnClickListener { onDidClickClose() }
    }

    // PlayerEventListener

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        this.audiobookPlayer = audiobookPlayer

        // The images are swapped only when the state changes, so repeated PLAYING events just
        // refresh the progress.
        val updatePlayButton = lastState != state
        lastState = state

        when (state) {
            PlayerEventListener.State.PLAYING -> updateViews(state, updatePlayButton, repeatProgressUpdates = true)
            PlayerEventListener.State.PAUSED -> updateViews(state, updatePlayButton, repeatProgressUpdates = false)
            PlayerEventListener.State.STOPPED -> updateViews(state, updatePlayButton, repeatProgressUpdates = false)
            PlayerEventListener.State.NONE -> {
                progressUpdateHandler.removeCallbacksAndMessages(null)
                hideMiniplayer()
            }
            PlayerEventListener.State.UNKNOWN -> {
                Log.warn { "Unknown state received" }
                progressUpdateHandler.removeCallbacksAndMessages(null)
            }
            else -> {}
        }
    }

    // Private methods

    private fun onDidClickMiniplayer() {
        Log.debug { "" }
        val guid = audiobookPlayer?.guid

        if (guid != null) {
            onDidClickMiniplayer?.invoke(guid)
        }
    }

    private fun onDidClickPlayPause() {
        Log.debug { "" }
        val audiobookPlayer = audiobookPlayer
        if (audiobookPlayer == null) {
            Log.warn { "No audiobook player attached." }
            return
        }

        // When playback can start, the listening-position check runs first instead of a direct
        // toggle.
        if (audiobookPlayer.canStartPlaying) {
            checkPosition(audiobookPlayer)
        } else {
            audiobookPlayer.togglePlay()
        }
    }

    private fun onDidClickClose() {
        Log.debug { "" }
        // Only the view is hidden; the next event that reaches updateViews makes it visible again.
        hideMiniplayer()
    }

    private fun hideMiniplayer() {
        view.visibility = View.GONE
    }

    private fun updateViews(
        state: PlayerEventListener.State,
        updatePlayButton: Boolean,
        repeatProgressUpdates: Boolean
    ) {
        view.visibility = View.VISIBLE
        // Brings the bar above its siblings so it is not covered by other content.
        view.bringToFront()

        view.findViewById<TextView>(R.id.booklibraryui_miniplayer_title).text = state.bookTitle
        if (updatePlayButton) {
            if (state == PlayerEventListener.State.PLAYING) {
                view.findViewById<ImageView>(R.id.booklibraryui_miniplayer_play_pause).setImageResource(R.drawable.booklibraryui_miniplayer_pause_button)
                // The close button is hidden but keeps its space while playing, so it can only be
                // tapped when playback is paused or stopped.
                view.findViewById<ImageView>(R.id.booklibraryui_miniplayer_close).visibility = View.INVISIBLE
            } else {
                view.findViewById<ImageView>(R.id.booklibraryui_miniplayer_play_pause).setImageResource(R.drawable.booklibraryui_miniplayer_play_button)
                view.findViewById<ImageView>(R.id.booklibraryui_miniplayer_close).visibility = View.VISIBLE
            }
        }

        updateProgress(repeatProgressUpdates)
    }

    private fun updateProgress(repeat: Boolean) {
        val player = audiobookPlayer
        // If no player is set, every value falls back to 0, giving an empty bar with zero
        // remaining time.
        val remainingDuration = player?.remainingTocEntriesDuration ?: 0
        val positionInToc = player?.positionInCurrentTocEntry ?: 0
        val totalDuration = player?.totalDuration ?: 0
        val previousDuration = player?.previousTocEntriesDuration ?: 0

        // Example: remaining 900, position 30 and previous 600 show formatSeconds(870) and a
        // progress of 630 out of totalDuration.
        view.findViewById<TextView>(R.id.booklibraryui_miniplayer_remaining).text = DurationFormatter.formatSeconds(remainingDuration - positionInToc)
        view.findViewById<ProgressBar>(R.id.booklibraryui_miniplayer_progress_bar).max = totalDuration
        view.findViewById<ProgressBar>(R.id.booklibraryui_miniplayer_progress_bar).progress = previousDuration + positionInToc

        if (repeat) {
            // Pending updates are cleared before reposting, so repeated PLAYING events leave a
            // single loop running instead of stacking several.
            progressUpdateHandler.removeCallbacksAndMessages(null)
            progressUpdateHandler.postDelayed(1000L) { updateProgress(repeat) }
        } else {
            progressUpdateHandler.removeCallbacksAndMessages(null)
        }
    }

    private fun checkPosition(audiobookPlayer: AudiobookPlayer) {
        val bookLibrary = BookLibraryHolder.bookLibrary
        if (bookLibrary == null) {
            audiobookPlayer.togglePlay()
            return
        }

        val context = view.context
        // ListeningPositionController.play needs an Activity, so any other context falls back to a
        // plain toggle.
        if (context !is Activity) {
            audiobookPlayer.togglePlay()
            return
        }

        ListeningPositionController(bookLibrary).play(context, audiobookPlayer)
    }
}
