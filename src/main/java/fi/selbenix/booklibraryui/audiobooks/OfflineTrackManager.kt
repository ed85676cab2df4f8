/*
 * Starts offline downloads of audiobook tracks and reports them as events. For each track,
 * download fetches a protected URL, downloads a DRM offline license first when the asset needs
 * one, then adds a request keyed by the track guid to the DownloadManager. Each track's
 * subscription is kept in a map grouped by the batch id, so cancelDownload can dispose a whole
 * batch. Each subscription removes itself when it ends, and an emptied group is dropped. One
 * subject carries the events from these methods and is also handed to the listener registered at
 * construction.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.annotation.SuppressLint
import android.net.Uri
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

internal class OfflineTrackManager(
    private val downloadManager: DownloadManager,
    private val protectedUrlFetch: ProtectedUrlFetch,
    private val offlineLicenseStore: OfflineLicenseStore,
    scheduler: Scheduler,
) {
    private val offlineTrackEventsPublisher = PublishSubject.create<OfflineTrackEvent>()
    /**
     * Subscribers get events on the given scheduler whatever thread emitted them, and, as with any
     * PublishSubject, only events sent after they subscribe.
     */
    val offlineTrackEvents: Observable<OfflineTrackEvent> = offlineTrackEventsPublisher.observeOn(scheduler)

    /**
     * Batch id to track guid to the subscription resolving that track's URL and license.
     */
    private val downloadDisposables = mutableMapOf<String, MutableMap<Guid, Disposable>>()

    @SuppressLint("CheckResult")
    fun download(id: String, tracks: List<Track>, token: String?) {
        // Returning early means no empty group is ever stored for an id.
        if (tracks.isEmpty()) return
        tracks.forEach { offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Queued(it.guid)) }

        // Assigning replaces any group already stored under the same id.
        downloadDisposables[id] =
            tracks.map { track ->
                track.guid to
                    protectedUrlFetch.protectedUrls(listOf(track.audioAsset.url), token)
                        .flatMap { urls ->
                            // DRM-protected tracks need their offline license before the audio is downloaded
                            if (track.audioAsset.hasDrm) {
                                // The license result is dropped and mapped back to the URL, so
                                // both branches emit the same URL.
                                offlineLicenseStore.downloadLicense(track, urls[0], token)
                                    .map { urls[0] }
                            } else {
                                Single.just(urls[0])
                            }
                        }
                        .doFinally {
                            // Runs on success, error and dispose alike, so finished and cancelled
                            // tracks both leave the map.
                            downloadDisposables[id]?.remove(track.guid)
                            checkDisposables(id)
                        }
                        .subscribeBy(
                            onError = { error ->
                                // A failure is reported for this track only.
                                // Other fetches in the batch keep running after one fails.
                                offlineTrackEventsPublisher.onNext(
                                    OfflineTrackEvent.DownloadFailed(
                                        track.guid,
                                        error
                                    )
                                )
                            },
                            onSuccess = { url ->
                                val request =
                                    DownloadRequest.Builder(track.guid.toString(), Uri.parse(url.toString()))
                                        .build()
                                downloadManager.addDownload(request)
                                downloadManager.resumeDownloads()
                            }
                        )
            }.toMap().toMutableMap()
    }

    fun cancelDownload(id: String) {
        // The values are copied first because each dispose runs doFinally, which removes entries
        // from this same map during the loop.
        downloadDisposables[id]?.values?.toList()?.forEach { it.dispose() }
        // Drops the group if the disposals emptied it.
        checkDisposables(id)
    }

    fun delete(trackGuids: List<Guid>) {
        trackGuids.forEach {
            // The guid string matches the request id used in download.
            downloadManager.removeDownload(it.toString())
            offlineLicenseStore.removeLicense(it)
            offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Deleted(it))
        }
    }

    private fun checkDisposables(id: String) {
        downloadDisposables[id]?.let {
            if (it.isEmpty()) {
                downloadDisposables.remove(id)
            }
        }
    }

    init {
        // The listener gets the same subject, so its events also appear on offlineTrackEvents.
        downloadManager.addListener(
            DownloadListener(offlineTrackEventsPublisher, scheduler)
        )
    }
}
