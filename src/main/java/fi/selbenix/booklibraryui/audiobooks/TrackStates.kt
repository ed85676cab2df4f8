/*
 * Caches one TrackState per guid in a ConcurrentHashMap. The first lookup reads ExoPlayer's
 * DownloadIndex, offline track events overwrite entries, and reload forces a new index read. Every
 * write goes through set, which emits the guid on changed; the lazy read in state emits nothing.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadIndex
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap

/**
 * The download state of each track: first read from ExoPlayer's download index, then kept up to
 * date from the offline track events. Every change emits the track's guid.
 */
internal class TrackStates(
    private val downloadIndex: DownloadIndex,
    offlineTrackEvents: Observable<OfflineTrackEvent>,
) {
    private val states = ConcurrentHashMap<Guid, TrackState>()
    /**
     * A PublishSubject, so subscribers get only changes made after they subscribe.
     */
    private val changedSubject = PublishSubject.create<Guid>()
    val changed: Observable<Guid> = changedSubject

    init {
        // Each event kind maps to exactly one state; a Deleted event resets the track to None.
        offlineTrackEvents.subscribe { event ->
            val state = when (event) {
                is OfflineTrackEvent.Queued -> TrackState.Queued
                is OfflineTrackEvent.Progress -> TrackState.Downloading(event.bytesDownloaded)
                is OfflineTrackEvent.Downloaded -> TrackState.Downloaded
                is OfflineTrackEvent.DownloadFailed -> TrackState.Failed(event.exception)
                is OfflineTrackEvent.Deleted -> TrackState.None
            }
            set(event.trackGuid, state)
        }
    }

    /**
     * putIfAbsent keeps a value that an event stored between the index read and the insert, though
     * this call still returns its own index value.
     */
    fun state(guid: Guid): TrackState = states[guid] ?: stateFromIndex(guid).also { states.putIfAbsent(guid, it) }

    fun set(guid: Guid, state: TrackState) {
        states[guid] = state
        changedSubject.onNext(guid)
    }

    /**
     * Unlike state, this replaces any cached value and emits a change.
     */
    fun reload(guid: Guid) = set(guid, stateFromIndex(guid))

    private fun stateFromIndex(guid: Guid): TrackState {
        // A failing index read is logged and treated like no download, which gives None.
        val download = try {
            downloadIndex.getDownload(guid.toString())
        } catch (e: Exception) {
            Log.error("Could not read download of $guid", e)
            null
        } ?: return TrackState.None
        return when (download.state) {
            Download.STATE_COMPLETED -> TrackState.Downloaded
            Download.STATE_DOWNLOADING -> TrackState.Downloading(download.bytesDownloaded)
            // A restarting download counts as queued.
            Download.STATE_QUEUED, Download.STATE_RESTARTING -> TrackState.Queued
            // The index gives only a failure reason code, so a new exception carries it.
            Download.STATE_FAILED -> TrackState.Failed(Exception("Download failed, reason ${download.failureReason}"))
            else -> TrackState.None
        }
    }
}
