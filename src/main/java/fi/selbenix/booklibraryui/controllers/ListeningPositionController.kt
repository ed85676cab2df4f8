/*
 * Works out where an audiobook should start playing, from the position saved on this device and
 * the one synced from another device, and turns that into a tap-to-play action. The public entry
 * points pass a GUID and a lookup from position to playback info into a private helper. That
 * helper reads positions from the library and the sync service, then hands them to
 * behaviorForPositions, which either names one position or asks the listener to choose. The play
 * method subscribes to the result and either starts playback or shows the choice alert.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.ListeningBehavior
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorPromptForPositionChoice
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorShowPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.PositionChoicePrompt
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackAvailable
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackInfo
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackNotAvailable
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionAlertFactory
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionController
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.model.LibraryEntryProvider
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import kotlin.math.abs

class ListeningPositionController(private val bookLibrary: BookLibrary) : SyncedAudioPositionController {

    /**
     * Read once when the controller is built; if it is null, play does nothing for any player.
     */
    private val libraryEntryProvider: LibraryEntryProvider? = Provider.libraryEntryProvider.get()

    override fun listeningBehaviorForAudiobook(audiobook: Audiobook): Single<ListeningBehavior> {
        return listeningBehaviorForAudiobook(audiobook.guid) { position -> audiobook.playbackInfoAtPosition(position) }
    }

    fun listeningBehaviorForBookLibraryEntry(entry: BookLibraryEntry): Single<ListeningBehavior> {
        return listeningBehaviorForAudiobook(entry.guid) { position -> entry.playbackInfoAtPosition(position) }
    }

    override fun play(activity: Activity, audiobookPlayer: AudiobookPlayer) {
        // Returns silently when the player's GUID has no library entry.
        val libraryEntry = libraryEntryProvider?.libraryEntry(audiobookPlayer.guid) ?: return

        // Music skips position handling and just toggles playback; entries that are neither music
        // nor BookLibraryEntry are ignored.
        if (libraryEntry.isMusic) {
            audiobookPlayer.togglePlay()

        } else if (libraryEntry is BookLibraryEntry) {
            listeningBehaviorForBookLibraryEntry(libraryEntry).subscribeBy { listeningBehavior ->
                when (listeningBehavior) {
                    is ListeningBehaviorPromptForPositionChoice -> {
                        // Playback starts only after the listener picks a position in the alert.
                        SyncedAudioPositionAlertFactory.alertForPositionChoice(listeningBehavior.prompt, activity).subscribeBy { position ->
                            audiobookPlayer.playAtPosition(position)
                        }
                    }

                    is ListeningBehaviorShowPlayer -> {
                        // Here no position is passed; playback is toggled only when the player
                        // reports it can start.
                        if (audiobookPlayer.canStartPlaying) {
                            audiobookPlayer.togglePlay()
                        }
                    }
                }
            }
        }
    }

    /**
     * Emits exactly once, when the library's positions callback runs, so subscribers wait for that
     * callback.
     */
    private fun listeningBehaviorForAudiobook(
        guid: Guid,
        playbackInfoAccess: (Position) -> PositionPlaybackInfo
    ): Single<ListeningBehavior> {
        val singleSubject = SingleSubject.create<ListeningBehavior>()
        // The sync service is fetched inside the callback, so each lookup uses whatever service is
        // current then.
        bookLibrary.positions(guid) { _, localPosition ->
            val positionSyncService: PositionSyncService? = Provider.positionSyncService.get()?.value

            // No synced position is looked up when the GUID has no UUID or no sync service is
            // present.
            val syncedPosition = guid.uuid?.let { positionSyncService?.latestAudioPositionOnOtherDevice(it) }
            val syncedPlaybackInfo = syncedPosition?.let(playbackInfoAccess) ?: PositionPlaybackNotAvailable
            // A local position from the library takes precedence over the sync service's record
            // for this device.
            val positionOfThisDevice = localPosition ?: guid.uuid?.let { positionSyncService?.latestAudioPositionOnThisDevice(it) }
            val localPlaybackInfo = positionOfThisDevice?.let(playbackInfoAccess) ?: PositionPlaybackNotAvailable
            singleSubject.onSuccess(behaviorForPositions(positionOfThisDevice, syncedPosition, localPlaybackInfo, syncedPlaybackInfo))
        }
        return singleSubject
    }

    companion object {
        /**
         * The two positions are compared by totalDuration, not by the Position values themselves.
         * Only positions whose playback info is PositionPlaybackAvailable count; any other mix,
         * such as both missing or one present without playback info, starts from
         * Position.beginning.
         */
        internal fun behaviorForPositions(
            localPosition: Position?,
            syncedPosition: Position?,
            localPlaybackInfo: PositionPlaybackInfo,
            syncedPlaybackInfo: PositionPlaybackInfo
        ): ListeningBehavior {
            return if (localPosition != null && syncedPosition != null &&
                localPlaybackInfo is PositionPlaybackAvailable && syncedPlaybackInfo is PositionPlaybackAvailable
            ) {
                val localTotalDuration = localPlaybackInfo.totalDuration
                val syncedTotalDuration = syncedPlaybackInfo.totalDuration
                // Positions closer than this are treated as the same, so no choice is prompted
                val tolerance = 5000L
                // Example: local 120000 and synced 123000 differ by 3000, so the player opens with
                // no prompt. With 120000 and 130000 the gap is 10000, so the listener is asked to
                // choose.
                if (abs(localTotalDuration - syncedTotalDuration) < tolerance) {
                    // Near-equal positions resolve to the earlier one: with 120000 and 123000,
                    // synced is not smaller, so the local position is used.
                    ListeningBehaviorShowPlayer(if (syncedTotalDuration < localTotalDuration) syncedPosition else localPosition)
                } else {
                    ListeningBehaviorPromptForPositionChoice(
                        PositionChoicePrompt(
                            localPosition, localTotalDuration,
                            syncedPosition, syncedTotalDuration
                        )
                    )
                }
            } else if (localPosition != null && syncedPosition == null && localPlaybackInfo is PositionPlaybackAvailable) {
                ListeningBehaviorShowPlayer(localPosition)
            } else if (localPosition == null && syncedPosition != null && syncedPlaybackInfo is PositionPlaybackAvailable) {
                ListeningBehaviorShowPlayer(syncedPosition)
            } else {
                ListeningBehaviorShowPlayer(Position.beginning)
            }
        }
    }
}
