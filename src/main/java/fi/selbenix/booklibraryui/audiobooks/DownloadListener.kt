/*
 * Turns ExoPlayer DownloadManager callbacks into OfflineTrackEvent values on a shared
 * PublishSubject, keyed by the Guid parsed from each request id. While a download is in the
 * downloading state, a 500 ms interval on the given scheduler republishes its byte count. The
 * timer and the Download it reads are kept per Guid in trackedDownloads. The completed, stopped,
 * failed, removing and restarting states, and removal, cancel that timer.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

internal class DownloadListener(
    private val offlineTrackEventsPublisher: PublishSubject<OfflineTrackEvent>,
    private val scheduler: Scheduler
) : DownloadManager.Listener {

    /**
     * Each pair holds the Download instance the timer reads and the timer's subscription, with at
     * most one entry per Guid.
     */
    private val trackedDownloads: MutableMap<Guid, Pair<Download, Disposable?>> = mutableMapOf()

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
        // A request id that newGuid cannot turn into a Guid produces no events and no timer.
        val guid = Guid.newGuid(download.request.id) ?: return

        Log.verbose { "id: $guid, state: ${download.state}, bytes downloaded: ${download.bytesDownloaded}" }
        when (download.state) {
            Download.STATE_COMPLETED -> {
                stopProgressUpdates(guid = guid)
                offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Downloaded(trackGuid = guid))
            }
            Download.STATE_QUEUED -> offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Queued(trackGuid = guid))
            // The stopped, removing and restarting states only cancel the timer and publish no
            // event.
            Download.STATE_STOPPED -> stopProgressUpdates(guid = guid)
            Download.STATE_DOWNLOADING -> startProgressUpdates(trackGuid = guid, download = download)
            Download.STATE_FAILED -> {
                stopProgressUpdates(guid = guid)
                // A failure reported without an exception still emits DownloadFailed, carrying
                // this placeholder exception.
                val exception = finalException ?: Exception("Failed with no exception")
                Log.error { "Failed: $exception" }
                offlineTrackEventsPublisher.onNext(OfflineTrackEvent.DownloadFailed(trackGuid = guid, exception = exception))
            }
            Download.STATE_REMOVING -> stopProgressUpdates(guid = guid)
            Download.STATE_RESTARTING -> stopProgressUpdates(guid = guid)
        }
    }

    private fun publishDownloadProgress(trackGuid: Guid, download: Download) {
        offlineTrackEventsPublisher.onNext(
            OfflineTrackEvent.Progress(
                trackGuid = trackGuid,
                bytesDownloaded = download.bytesDownloaded
            )
        )
    }

    private fun startProgressUpdates(trackGuid: Guid, download: Download) {
        // The current byte count is published at once, so progress shows before the first 500 ms
        // tick.
        publishDownloadProgress(trackGuid = trackGuid, download = download)
        val existingDownloadAndTimer = trackedDownloads[trackGuid]
        // This is an identity check. A repeated downloading callback with the same instance keeps
        // the running timer. A new instance disposes the old timer and starts one that captures
        // the new object, since the timer reads bytesDownloaded only from the instance it
        // captured.
        if (existingDownloadAndTimer?.first !== download) {
            existingDownloadAndTimer?.second?.dispose()
            trackedDownloads[trackGuid] = download to Observable.interval(500, TimeUnit.MILLISECONDS, scheduler)
                .subscribe {
                    publishDownloadProgress(trackGuid = trackGuid, download = download)
                }
        }
    }

    private fun stopProgressUpdates(guid: Guid) {
        val download = trackedDownloads.remove(guid)
        // An untracked guid gives null here, which makes the call a no-op.
        download?.second?.dispose()
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        val guid = Guid.newGuid(download.request.id) ?: return
        Log.debug { "Download removed: $guid" }
        stopProgressUpdates(guid = guid)
        // Deleted is published whether or not a progress timer was running.
        offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Deleted(trackGuid = guid))
    }
}
