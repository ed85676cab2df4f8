/*
 * Delivers reading and listening positions from the book library to listeners registered per guid,
 * and keeps re-sending them every 5000 ms while an audiobook plays. register and unregister
 * maintain a map from guid to a set of listeners. Explicit requests and player state changes both
 * go through sendUpdate, which asks the library for positions and calls each listener. A PLAYING
 * state starts a loop that reposts itself on the handler, and any other state cancels the pending
 * posts. Repeated sends skip listeners whose continuousUpdates is false.
 */
package fi.selbenix.booklibraryui.controllers

import android.os.Handler
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed

class BookPositions(
    private val bookLibrary: BookLibrary
) : PlayerEventListener {

    /**
     * A set is created on the first register for a guid and stays in the map even after unregister
     * empties it.
     */
    private val updateListeners = mutableMapOf<Guid, MutableSet<PositionUpdate>>()
    private val progressUpdateHandler: Handler = AndroidVersionUtils.currentLooperHandler()

    fun register(guid: Guid, positionUpdate: PositionUpdate) {
        val set = with(updateListeners) {
            if (containsKey(guid)) {
                this[guid]!!
            } else {
                val set = mutableSetOf<PositionUpdate>()
                this[guid] = set
                set
            }
        }
        set.add(positionUpdate)
        Log.verbose { "Listeners for guid '$guid': ${set.size}" }
    }

    fun unregister(guid: Guid, positionUpdate: PositionUpdate) {
        // Unregistering an unknown guid or listener does nothing.
        val set = updateListeners[guid] ?: return
        set.remove(positionUpdate)
        Log.verbose { "Listeners for guid '$guid': ${set.size}" }
    }

    fun requestUpdate(guid: Guid) {
        sendUpdate(guid)
    }

    /**
     * Registered listeners are not involved; the results go only to the given callback.
     */
    fun requestUpdate(guids: List<Guid>, callback: (Map<Guid, PositionMarker>, Map<Guid, Position>) -> Unit) {
        Log.verbose { "Sending update for multiple guids, count: ${guids.size}" }
        bookLibrary.positions(guids) { epubPositions, audiobookPositions ->
            callback(epubPositions, audiobookPositions)
        }
    }

    /**
     * If the player is in playing state, this will keep the update loop alive.
     */
    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        val continuousTimer = state == PlayerEventListener.State.PLAYING
        // Stop any pending update runnable when not playing
        if (!continuousTimer) {
            // Passing null clears every pending post on this handler, so the loop stops whichever
            // guid started it.
            progressUpdateHandler.removeCallbacksAndMessages(null)
        }
        sendUpdate(audiobookPlayer.guid, continuousTimer)
    }

    private fun sendUpdate(guid: Guid, repeat: Boolean = false, didRepeat: Boolean = false) {
        Log.verbose { "Sending update for guid: $guid" }
        // With no listeners for the guid, the library is not queried, but a repeat is still
        // scheduled below. The set is copied before iterating, so a callback that registers or
        // unregisters does not alter the collection being walked.
        updateListeners[guid]?.let { set ->
            bookLibrary.positions(guid) { epubPosition, audiobookPosition ->
                set.toSet().forEach { update ->
                    if (didRepeat && !update.continuousUpdates) {
                        // The first send reaches every listener; the timed follow-ups reach only
                        // those with continuousUpdates.
                        return@forEach
                    }

                    update.callback(guid, epubPosition, audiobookPosition)
                }
            }
        }

        if (repeat) {
            // Clearing before posting keeps at most one pending tick, so a PLAYING event for
            // another guid replaces the current loop.
            progressUpdateHandler.removeCallbacksAndMessages(null)
            progressUpdateHandler.postDelayed(5000) {
                sendUpdate(guid, repeat, true)
            }
        }
    }

}
