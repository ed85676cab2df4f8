/*
 * Keeps the local issue list in step with the server. syncIssues checks two gates and announces a
 * start on the UI thread. It then either asks an editions list provider to update, or, when there
 * is none, sends an anonymous issues request whose result onSyncIssuesRequestCompleted handles on
 * the background executor. That handler saves a 200 body to disk, has the issue catalog reload on
 * the UI thread, keeps or clears the etag in issuesEtagStore and records the last sync time. Each
 * outcome handled here ends with an end-sync broadcast posted to the UI thread.
 */
package fi.selbenix.editions.internal.service

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.util.Date
import java.util.HashSet
import java.util.concurrent.Executor

internal class LibrarySync(
    private val context: Context,
    private val distributionServiceProvider: DistributionServiceProvider,
    private val backgroundExecutor: Executor,
    private val issueCatalog: IssueCatalog,
    private val syncBroadcaster: SyncBroadcaster,
    private val isMaggioEnabledProvider: () -> Boolean,
    private val canSyncIssuesProvider: () -> Boolean,
    private val issuesEtagStore: IssuesEtagStore,
    private val storageLocationProvider: () -> StorageOption,
    private val errorReporter: ((String, Throwable?) -> Unit)?,
    private val editionsListProviderFactory: () -> EditionsListProvider?,
    private val onIssuesUpdatedCallback: ((issuesEtag: String?, success: Boolean) -> Unit)? = null,
) {
    private val mainExecutor = UiThreadExecutor
    /**
     * Anonymous issue requests still in flight, so cancelUpdates can cancel them. Only the
     * distribution-service path adds to this set, so an editions list provider update is not
     * tracked here.
     */
    private val currentRequests = HashSet<Cancelable>()
    /**
     * Created by the factory on the first sync that reaches it. If the factory returns null, this
     * stays null and the factory is asked again on the next sync.
     */
    private var editionsListProvider: EditionsListProvider? = null

    fun cancelUpdates() {
        for (currentRequest in currentRequests) {
            currentRequest.cancel()
        }
        currentRequests.clear()
    }

    fun syncIssues() {
        // Both gates are read on every call. Failing either one returns before any start
        // broadcast, so no end broadcast is owed.
        if (!canSyncIssuesProvider()) {
            Log.warn("no appconfig present, not synchronizing issues")
            return
        }

        if (!isMaggioEnabledProvider()) return

        if (editionsListProvider == null) {
            editionsListProvider = editionsListProviderFactory()
        }

        mainExecutor.execute {
            syncBroadcaster.broadcastStartSync(300)
        }

        // This chain is null whenever editionsListProvider is null, and that selects the
        // distribution-service fallback below. On success the catalog reloads on the UI thread and
        // its result becomes the sync result; the provider's own success value is not used.
        val completableFuture = editionsListProvider?.update()?.success { success ->
            mainExecutor.execute {
                issueCatalog.updateIssues {
                    broadcastOnSyncFinished(it)
                }
            }
        }?.error { error ->
            Log.error("Error getting issues $error")
            broadcastOnSyncFinished(false)
        }

        // Without an editions list provider, fetch the issues from the distribution service.
        if (completableFuture == null) {
            val cancelable = distributionServiceProvider.newContentService()
                    .performGetIssuesAnonymousRequest(object : DistributionServiceHelper.DistributionServiceCallback {
                        override fun onRequestFinished(request: URLDownload,
                                                       success: Boolean,
                                                       e: Exception?) {
                            // Removed first so that cancelUpdates never cancels a request that has
                            // already finished.
                            currentRequests.remove(request)
                            // A cancelled request ends the sync as failed without reading its
                            // response or touching the etag.
                            if (request.isCanceled) {
                                mainExecutor.execute { syncBroadcaster.broadcastEndSync(300, false) }
                                return
                            }
                            // Response handling moves onto backgroundExecutor because it writes to
                            // disk and to preferences.
                            backgroundExecutor.execute {
                                onSyncIssuesRequestCompleted(request, success, e)
                            }
                        }
                    })
            // Tracked only when the service returned a handle.
            cancelable?.let(currentRequests::add)
        }
    }

    /**
     * Synchronized so that two completed requests cannot interleave their file writes and etag
     * updates.
     */
    @Synchronized
    private fun onSyncIssuesRequestCompleted(request: URLDownload, success: Boolean, e: Exception?) {
        if (!success) {
            Log.warn("sync issues finished with error", e)
            broadcastOnSyncFinished(false)
            return
        }

        val statusCode = request.httpStatusCode
        val downloadedBytes = request.downloadedBytes

        // An empty body is expected only with 304. Any other status with no data is reported and
        // the stored etag is dropped. In both cases the sync ends as failed and no last-sync time
        // is written.
        if (downloadedBytes.isEmpty()) {
            if (statusCode != 304) {
                errorReporter?.invoke(
                    "sync issues request finished with no data, " +
                        "but status was not 304 " +
                            "- status: $statusCode, we'll clear the etag",
                    null,
                )
                issuesEtagStore.etag = null
            }

            broadcastOnSyncFinished(false)
            return
        }

        try {
            val currentEtag = issuesEtagStore.etag
            val sharedPreferences = AndroidVersionUtils.legacyPreferences(context)

            Log.debug("status is: $statusCode")
            // Example: a 200 whose body is saved and whose catalog update returns true stores
            // request.etag and ends with success. A 200 whose update returns false or throws
            // clears the etag. A 304 with a body keeps the etag and succeeds. A 500 is reported
            // and fails.
            when (statusCode) {
                200 -> {
                    val jsonFile = DataStorage.issuesJsonFile(context, storageLocationProvider())

                    if (jsonFile != null) {
                        if (Helpers.saveBytesToDisk(jsonFile, downloadedBytes)) {
                            // The catalog reload runs on the UI thread. Its callback passes the
                            // etag and result to onIssuesUpdatedCallback before the etag is stored
                            // or cleared.
                            mainExecutor.execute {
                                try {
                                    issueCatalog.updateIssues {
                                        onIssuesUpdatedCallback?.invoke(
                                            request.etag,
                                            it,
                                        )
                                        if (it) {
                                            issuesEtagStore.etag = request.etag
                                        } else {
                                            errorReporter?.invoke(
                                                "updating issues failed, we'll clear the etag",
                                                null,
                                            )
                                            issuesEtagStore.etag = null
                                        }
                                        broadcastOnSyncFinished(it)
                                    }
                                } catch (e: Exception) {
                                    errorReporter?.invoke(
                                        "unexpected error while parsing issues",
                                        e,
                                    )
                                    issuesEtagStore.etag = null
                                    broadcastOnSyncFinished(false)
                                }
                            }
                        } else {
                            broadcastOnSyncFinished(false)
                        }
                    } else {
                        errorReporter?.invoke(
                            "unexpected error saving issues metadata file",
                            null,
                        )
                        broadcastOnSyncFinished(false)
                    }
                }

                304 -> {
                    Log.debug("not modified, etag: $currentEtag")
                    broadcastOnSyncFinished(true)
                }

                else -> {
                    errorReporter?.invoke("unexpected code from issues: $statusCode", null)
                    broadcastOnSyncFinished(false)
                }
            }

            // The time goes to the legacy shared preferences once the status is 200 or 304,
            // without waiting for the UI-thread catalog update. apply writes asynchronously.
            if (statusCode == 200 || statusCode == 304) {
                val cal = Date()
                sharedPreferences.edit()
                        .putLong(KEY_LAST_SYNC_TIMESTAMP, cal.time)
                        .apply()
            }
        } catch (e: Exception) {
            // Any exception here is reported with the expected and received lengths, and the sync
            // ends as failed.
            errorReporter?.invoke(
                "unexpected error while loading issues, " +
                    "http status: ${request.httpStatusCode}, " +
                    "expected content length: ${request.expectedTotalContentLength}, " +
                    "downloaded content length: ${request.receivedResponseLength}",
                e,
            )
            broadcastOnSyncFinished(false)
        }
    }

    private fun broadcastOnSyncFinished(success: Boolean) {
        mainExecutor.execute {
            syncBroadcaster.broadcastEndSync(300, success)
        }
    }
    companion object {
        /**
         * Preferences key for the epoch-millisecond time of the last sync that got a 200 or 304.
         */
        private const val KEY_LAST_SYNC_TIMESTAMP = "LibrarySync.lastSyncTimestamp"
    }
}
