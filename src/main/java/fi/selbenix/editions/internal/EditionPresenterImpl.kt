/*
 * Bridges the public edition API to the internal issue catalog and downloaders. Downloads go
 * through IssueDownloadCoordinator: each live operation is kept in downloadOperations by edition
 * id and removed when the coordinator reports success or failure. Opening goes through
 * IssueDownloader.INSTANCE: the callbacks are held in issueDownloaderListeners for the edition
 * while the request runs, which blocks a second concurrent open of the same edition, and are
 * dropped on each terminal callback. The overloads that take a page first save it to preferences
 * and then delegate to the plain overloads.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

/**
 * spreadSelectionFrameColor is read each time an edition becomes ready, so changing it affects
 * opens that complete afterwards, including ones already in flight.
 */
internal class EditionPresenterImpl(
    context: Context,
    private val issueCatalog: IssueCatalog,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    var spreadSelectionFrameColor: Int = 3897791
) : EditionPresenter {

    /**
     * Holds the last page index for each edition, written only by storeCurrentPage.
     */
    private val prefs = AndroidVersionUtils.legacyPreferences(context)
    private val editionDownloadCoordinator = IssueDownloadCoordinator(context)
    /**
     * Keyed by edition id; a non-null entry means an open or intent request for that edition has
     * not yet reached a terminal callback.
     */
    private val issueDownloaderListeners = mutableMapOf<UUID, IssueDownloader.DownloadCallbacks>()
    /**
     * Canceled operations are not removed here; downloadEdition treats them as absent and
     * overwrites them when a new download starts.
     */
    private val downloadOperations = mutableMapOf<UUID, Cancelable>()

    // EditionPresenter

    override fun downloadEdition(
        editionId: UUID,
        downloadProgressListener: DownloadProgressListener
    ): Cancelable? {
        val operation = downloadOperations[editionId]
        // A second call while a download is live returns the same Cancelable; the new
        // downloadProgressListener is not attached, so only the first caller's listener receives
        // progress.
        if (operation != null && !operation.isCanceled) {
            // Currently downloading
            return operation
        }

        // The not-found and already-downloaded cases are both reported synchronously through
        // editionDidFailDownload before returning null.
        val issue = issueCatalog.issue(editionId)
        when {
            issue == null -> {
                downloadProgressListener.editionDidFailDownload(
                    editionId = editionId,
                    exception = Exception("Edition id $editionId not found in the feed")
                )
                return null
            }

            issue.isReadyToBePreparedForPresentation -> {
                downloadProgressListener.editionDidFailDownload(
                    editionId = editionId,
                    exception = Exception("Edition $editionId is already downloaded")
                )
                return null
            }

            else -> {
                // The wrapper forwards every event to the caller's listener, renaming
                // expectedTotalBytes to totalBytes, and clears the downloadOperations entry on
                // each of the three terminal events.
                val downloadCoordinator = editionDownloadCoordinator.downloadIssue(
                    issueID = editionId,
                    listener = object : IssueDownloadCoordinator.DownloadProgressListener {
                        override fun editionWillStartDownload(editionId: UUID) {
                            downloadProgressListener.editionWillStartDownload(editionId)
                        }

                        override fun editionDownloadProgress(
                            editionId: UUID,
                            progress: Float,
                            downloadedBytes: Long,
                            expectedTotalBytes: Long,
                            isBeingPreparedForPresentation: Boolean
                        ) {
                            downloadProgressListener.editionDownloadProgress(
                                editionId = editionId,
                                progress = progress,
                                isBeingPreparedForPresentation = isBeingPreparedForPresentation,
                                downloadedBytes = downloadedBytes,
                                totalBytes = expectedTotalBytes
                            )
                        }

                        override fun editionDidDownload(editionId: UUID) {
                            downloadOperations.remove(editionId)
                            // The caller is told of success only inside the block passed to
                            // issueCatalog.updateIssues, not directly; the operation entry is
                            // cleared first either way.
                            issueCatalog.updateIssues {
                                downloadProgressListener.editionDidDownload(editionId)
                            }
                        }

                        override fun editionDidFailDownload(
                            editionId: UUID,
                            exception: Exception
                        ) {
                            downloadOperations.remove(editionId)
                            downloadProgressListener.editionDidFailDownload(editionId, exception)
                        }

                        override fun editionDidFailDownloadWithNoEntitlements(editionId: UUID) {
                            downloadOperations.remove(editionId)
                            downloadProgressListener.editionDidFailWithNoEntitlements(editionId)
                        }
                    }
                )
                // A null coordinator means the download did not start; nothing is stored, so a
                // later call can retry.
                if (downloadCoordinator == null) {
                    downloadProgressListener.editionDidFailDownload(
                        editionId = editionId,
                        exception = Exception("Unable to start $editionId download")
                    )
                    return null
                } else {
                    downloadOperations[editionId] = downloadCoordinator
                    return downloadCoordinator
                }
            }
        }
    }

    override fun openEdition(
        editionId: UUID,
        context: Context,
        onFinishedOpening: (error: OpenError?) -> Unit
    ) {
        // Only editions the provider lists as downloaded may be opened; this check runs before the
        // in-flight check.
        val issue = downloadedEditionsProvider.downloadedEditions()
        when {
            !issue.contains(editionId) -> {
                onFinishedOpening.invoke(OpenError.EDITION_NOT_DOWNLOADED)
            }

            // A pending entry for this edition means an earlier open has not finished; this call
            // fails at once without disturbing it.
            issueDownloaderListeners[editionId] != null -> {
                onFinishedOpening.invoke(OpenError.EDITION_ALREADY_BEING_OPENED)
            }

            else -> {
                val callbacks = object : IssueDownloader.DownloadCallbacks {
                    // Set by onIssueReady so that onDownloadProcessFinished does not report a
                    // second, error result for the same request.
                    var onIssueReadyReceived = false

                    override fun onIssueDownloadFailedWithNoEntitlements(issueUUID: UUID) {
                        onFinishedOpening.invoke(OpenError.EDITION_USER_NO_ACCESS)
                        issueDownloaderListeners.remove(issueUUID)
                    }

                    override fun onIssueReady(issueUUID: UUID, openIntent: Intent?) {
                        onIssueReadyReceived = true
                        // The issue is looked up again at ready time; if the catalog no longer has
                        // it, the open fails with EDITION_NOT_FOUND even though the provider
                        // listed it as downloaded.
                        val updatedIssue = issueCatalog.issue(issueUUID)
                        when {
                            updatedIssue == null -> {
                                onFinishedOpening(OpenError.EDITION_NOT_FOUND)
                            }
                            openIntent == null -> {
                                Log.error("Unable to open issue.")
                                onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                            }
                            else -> {
                                // Both extras are added to the intent the downloader supplied,
                                // then the activity is started from the context given to
                                // openEdition.
                                openIntent.putExtra(
                                    "ProductTag",
                                    updatedIssue.productTag
                                )
                                // Pass the spread selection frame color to the reader.
                                openIntent.putExtra(
                                    "MaggioSpreadSelectionColor",
                                    spreadSelectionFrameColor
                                )
                                context.startActivity(openIntent)
                                onFinishedOpening(null)
                            }
                        }
                        // Removed after the caller's callback runs, so a new open for this edition
                        // attempted from inside onFinishedOpening is still rejected as already
                        // being opened.
                        issueDownloaderListeners.remove(issueUUID)
                    }

                    override fun onDownloadProcessFinished(
                        issueUUID: UUID,
                        cancelled: Boolean,
                        error: Throwable?
                    ) {
                        // Reports an error only when the process ends without onIssueReady and
                        // without cancellation; a cancelled run clears the entry but never invokes
                        // onFinishedOpening.
                        if (!onIssueReadyReceived && !cancelled) {
                            onFinishedOpening.invoke(OpenError.EDITION_OPENING_ERROR)
                            Log.error("Error opening edition: $error")
                        }
                        issueDownloaderListeners.remove(issueUUID)
                    }
                }
                // Registered before download starts so that, even if the downloader calls back at
                // once, the removal in a terminal callback comes after this put and no stale entry
                // is left.
                issueDownloaderListeners[editionId] = callbacks
                IssueDownloader.INSTANCE.download(editionId, callbacks)
            }
        }
    }

    override fun openEdition(
        editionId: UUID,
        context: Context,
        page: Int,
        onFinishedOpening: (error: OpenError?) -> Unit
    ) {
        // The page is saved before the open is attempted and stays saved even if opening fails.
        storeCurrentPage(editionId = editionId, page = page)
        openEdition(editionId, context, onFinishedOpening)
    }

    /**
     * Same checks and callback flow as openEdition, but the prepared intent is handed to
     * onIntentReady instead of starting an activity, leaving the launch to the caller.
     */
    override fun getOpenEditionIntent(
        editionId: UUID,
        onIntentReady: (intent: Intent?, error: OpenError?) -> Unit
    ) {
        val issue = downloadedEditionsProvider.downloadedEditions()
        when {
            !issue.contains(editionId) -> {
                onIntentReady.invoke(null, OpenError.EDITION_NOT_DOWNLOADED)
            }

            issueDownloaderListeners[editionId] != null -> {
                onIntentReady.invoke(null, OpenError.EDITION_ALREADY_BEING_OPENED)
            }

            else -> {
                val callbacks = object : IssueDownloader.DownloadCallbacks {
                    var onIssueReadyReceived = false

                    override fun onIssueDownloadFailedWithNoEntitlements(issueUUID: UUID) {
                        onIntentReady.invoke(null, OpenError.EDITION_USER_NO_ACCESS)
                        issueDownloaderListeners.remove(issueUUID)
                    }

                    override fun onIssueReady(issueUUID: UUID, openIntent: Intent?) {
                        onIssueReadyReceived = true
                        val updatedIssue = issueCatalog.issue(issueUUID)
                        when {
                            updatedIssue == null -> {
                                onIntentReady.invoke(null, OpenError.EDITION_NOT_FOUND)
                            }
                            openIntent == null -> {
                                Log.error("Unable to open issue.")
                                onIntentReady.invoke(null, OpenError.EDITION_OPENING_ERROR)
                            }
                            else -> {
                                openIntent.putExtra(
                                    "ProductTag",
                                    updatedIssue.productTag
                                )
                                // Pass the spread selection frame color to the reader.
                                openIntent.putExtra(
                                    "MaggioSpreadSelectionColor",
                                    spreadSelectionFrameColor
                                )
                                // In every call to onIntentReady exactly one of intent or error is
                                // non-null.
                                onIntentReady.invoke(openIntent, null)
                            }
                        }
                        issueDownloaderListeners.remove(issueUUID)
                    }

                    override fun onDownloadProcessFinished(
                        issueUUID: UUID,
                        cancelled: Boolean,
                        error: Throwable?
                    ) {
                        // As in openEdition, a cancelled run without onIssueReady never invokes
                        // onIntentReady.
                        if (!onIssueReadyReceived && !cancelled) {
                            onIntentReady.invoke(null, OpenError.EDITION_OPENING_ERROR)
                            Log.error("Error opening edition: $error")
                        }
                        issueDownloaderListeners.remove(issueUUID)
                    }
                }
                issueDownloaderListeners[editionId] = callbacks
                IssueDownloader.INSTANCE.download(editionId, callbacks)
            }
        }
    }

    override fun getOpenEditionIntent(
        editionId: UUID,
        page: Int,
        onIntentReady: (intent: Intent?, error: OpenError?) -> Unit
    ) {
        storeCurrentPage(editionId = editionId, page = page)
        getOpenEditionIntent(editionId, onIntentReady)
    }

    // Private

    private fun storeCurrentPage(editionId: UUID, page: Int) {
        // Pages come 1-based from the caller and are stored 0-based: page 5 stores 4 under
        // "lastPageIndex.<editionId>". A page of 0 or below writes nothing and leaves any earlier
        // value in place.
        if (page > 0) {
            val editor = prefs.edit()
            editor.putInt("lastPageIndex.$editionId", page - 1)
            editor.apply()
        }
    }
}
