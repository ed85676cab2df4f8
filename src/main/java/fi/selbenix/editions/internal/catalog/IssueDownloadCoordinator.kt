/*
 * Runs issue downloads one at a time through IssueDownloader and holds later requests in a FIFO
 * queue. downloadIssue reuses a live download for the same issue, whether active or queued.
 * Otherwise it builds a new one with its IssueDownloader callbacks and a ProgressChangeHandler.
 * The handler is registered with LocalBroadcastManager when its download starts. Failure, missing
 * entitlements, cancel and the handler's completion lambda all end in cleanDownload, which drops
 * the entry and is what moves the queue forward.
 */
package fi.selbenix.editions.internal.catalog

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

class IssueDownloadCoordinator(context: Context) {

    interface DownloadProgressListener {
        fun editionWillStartDownload(editionId: UUID)
        fun editionDownloadProgress(editionId: UUID, progress: Float, downloadedBytes: Long, expectedTotalBytes: Long, isBeingPreparedForPresentation: Boolean)
        fun editionDidDownload(editionId: UUID)
        fun editionDidFailDownload(editionId: UUID, exception: Exception)
        fun editionDidFailDownloadWithNoEntitlements(editionId: UUID)
    }

    private val issueDownloader = IssueDownloader.INSTANCE
    /**
     * This never holds more than one entry, because a download starts only when this map is empty.
     */
    private val downloadingIssues: MutableMap<UUID, Download> =
        mutableMapOf() // Downloads currently in progress
    private val broadcastManager = LocalBroadcastManager.getInstance(context)

    // Downloads waiting to be started
    private val queue: MutableList<Download> = mutableListOf()

    private class Download(
        val uuid: UUID,
        val downloadCallbacks: IssueDownloader.DownloadCallbacks,
        val progressChangeHandler: ProgressChangeHandler,
        private val cancelFunction: () -> Unit
    ) : Cancelable {

        // This is set before cancelFunction runs, so isCanceled already reads true during cleanup.
        private var canceled = false

        override fun cancel() {
            canceled = true
            cancelFunction()
        }

        override val isCanceled: Boolean
            get() = canceled

    }

    fun downloadIssue(
        issueID: UUID,
        listener: DownloadProgressListener
    ): Cancelable {
        // The active map is checked first, then the queue. A live match is returned as it is, so
        // this caller's listener is not attached to it.
        val download = downloadingIssues[issueID] ?: queue.firstOrNull { it.uuid == issueID }

        if (download != null && !download.isCanceled)
            return download

        val progressChangeHandler = ProgressChangeHandler(issueID, listener) {
            cleanDownload(issueID)
        }

        val downloadCallbacks = object : IssueDownloader.DownloadCallbacks {
            // Once the issue is reported ready, the later finish callback is not treated as a
            // failure.
            var onIssueReadyReceived = false

            override fun onDownloadProcessFinished(
                uuid: UUID,
                cancelled: Boolean,
                error: Throwable?
            ) {
                // Reports at most one failure, guarded by the flag on progressChangeHandler. The
                // throwable, or a placeholder when it is null, becomes the cause of the reported
                // Exception. Cancelled or ready finishes do nothing here.
                if (!onIssueReadyReceived && !cancelled) {
                    if (!progressChangeHandler.notifiedError) {
                        progressChangeHandler.notifiedError = true
                        listener.editionDidFailDownload(
                            uuid, Exception(error ?: Exception("Download didn't finished")))
                    }
                    cleanDownload(uuid)
                }
            }

            override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                listener.editionDidFailDownloadWithNoEntitlements(uuid)
                cleanDownload(uuid)
            }

            override fun onIssueReady(uuid: UUID, openIntent: Intent?) {
                onIssueReadyReceived = true
            }
        }

        val downloadNew = Download(issueID, downloadCallbacks, progressChangeHandler) {
            issueDownloader.cancelDownload(issueID, false)
            cleanDownload(issueId = issueID)
        }

        // If a download is running or any is queued, this one waits behind them. Only when both
        // are empty does it start at once.
        if (!downloadingIssues.isEmpty() || !queue.isEmpty()) {
            // If there are downloads in process or there are downloads in queue, add to queue
            queue.add(downloadNew)
        } else {
            // Otherwise start the download immediately
            startDownload(downloadNew)
        }

        // After a direct start the map is non-empty, so this does nothing. For example, with queue
        // [A] and nothing active, a new B is queued after A, and A is started here.
        if (downloadingIssues.isEmpty()) {
            continueDownloads()
        }

        return downloadNew
    }

    private fun startDownload(download: Download) {
        // The receiver is registered before the download begins, so progress broadcasts from its
        // start reach the handler.
        broadcastManager.registerReceiver(
            download.progressChangeHandler,
            ProgressChangeHandler.progressFilter
        )
        downloadingIssues[download.uuid] = download
        issueDownloader.download(download.uuid, download.downloadCallbacks)
    }

    private fun continueDownloads() {
        if (downloadingIssues.isNotEmpty()) {
            return
        }
        queue.firstOrNull()?.let {
            queue.remove(it)
            startDownload(it)
        }
    }

    fun cleanDownload(issueId: UUID) {
        val currentDownload = downloadingIssues[issueId]

        if (currentDownload != null) {
            broadcastManager.unregisterReceiver(currentDownload.progressChangeHandler)
            downloadingIssues.remove(issueId)
        }

        queue.firstOrNull { it.uuid == issueId }?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            queue.remove(it)
        }

        // Starts the next queued download whenever none is active after removal.
        continueDownloads()
    }

}
