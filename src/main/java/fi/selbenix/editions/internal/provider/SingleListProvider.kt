/*
 * Keeps a local copy of one feed's issues catalog JSON up to date, either by fetching the whole
 * catalog or, once an issues hash is stored, by fetching a diff against that hash and applying it
 * to the saved file. update() picks the path from the hash store and queues a download on the
 * shared queue; the download listener hands successful results to the background executor, where
 * the disk work and store updates happen. The ETag and hash stores, both keyed by feedId, are the
 * shared state: they are written after the catalog file is saved and cleared on most failures, so
 * the next update starts from a full download. Failures on the diff path other than cancellation
 * clear both stores and rerun update on the same subject, which then takes the full path. The
 * returned Single emits true when a new catalog was written and false when the server answered
 * 304.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.configureUrlDownload
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executor

internal class SingleListProvider(
    private val url: String,
    private val downloadQueue: IUrlDownloadQueue,
    internal val issuesEtagStore: IssuesEtagStore,
    internal val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val issuesOrgJsonFileFactory: (String) -> File?,
) : EditionsProvider {

    /**
     * Key for every read and write in the ETag and hash stores and for the catalog file factory.
     */
    internal val feedId: String = urlToId(url)

    /**
     * The subject is returned at once and completes later from a listener or the background
     * executor; retries reuse it, so the caller sees one outcome.
     */
    override fun update(): Single<Boolean> {
        val subject = SingleSubject.create<Boolean>()
        update(subject)
        return subject
    }

    private fun update(single: SingleSubject<Boolean>) {
        val hash = issuesHashStore.issuesHashForFeedId(this.feedId)
        // No stored hash means no usable local catalog to patch, so the whole catalog is fetched.
        if (hash == null) {
            this.startFullCatalogUpdate(single)
        } else {
            this.startDiffCatalogUpdate(hash, single)
        }
    }

    private fun startFullCatalogUpdate(single: SingleSubject<Boolean>) {
        val etag = issuesEtagStore.etagForFeedId(this.feedId)
        // The stored ETag, possibly null, is handed to configureUrlDownload; a 304 reply is
        // treated in processFullDownload as an unchanged catalog.
        val download = configureUrlDownload(this.url, this.downloadQueue, etag, null)
        download.listener =
            object : URLDownload.Listener {
                override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                    if (success) {
                        processFullDownload(download, single)
                    } else {
                        // A failed transfer is reported as is, without clearing the stores.
                        single.onError(e)
                    }
                }
            }
        this.downloadQueue.queueDownload(download)
    }

    private fun startDiffCatalogUpdate(hash: String, single: SingleSubject<Boolean>) {
        // For example, a url ending in "feed/" and hash "h1" give a path ending in "feed/diff/h1".
        val diffUrlString = "${this.url.removeSuffix("/")}/diff/$hash"
        // An unparseable diff URL ends the update with an error that has an empty message, and no
        // full download is tried.
        val diffUrl = URLDownload.getUrlFromString(diffUrlString) ?: run {
            single.onError(Exception(""))
            return
        }
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(diffUrl)
        download.readTimeout = 60000
        download.listener =
            object : URLDownload.Listener {
                override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                    if (success) {
                        // The diff endpoint may answer with a full catalog, so the body's JSON
                        // keys decide how it is processed.
                        if (isDiffResponse(download)) {
                            processDiffDownload(download, single)
                        } else {
                            // Not a diff: treat it as a full catalog response
                            processFullDownload(download, single)
                        }
                    } else {
                        single.onError(e)
                    }
                }
            }
        this.downloadQueue.queueDownload(download)
    }

    private fun processFullDownload(download: URLDownload, single: SingleSubject<Boolean>) {
        // Status checks, parsing and disk writes run on the background executor, not on the
        // listener's thread.
        this.backgroundExecutor.execute {
            if (download.isCanceled) {
                single.onError(Exception("download cancelled"))
                return@execute
            }

            val httpStatusCode = download.httpStatusCode
            val data = download.downloadedBytes

            when {
                // An empty body other than a 304 clears both stores, so the next update takes the
                // full path and sends no ETag.
                data.isEmpty() && httpStatusCode != 304 -> {
                    this.issuesEtagStore.saveEtagForFeedId(this.feedId, null)
                    this.issuesHashStore.saveIssuesHashForFeedId(this.feedId, null)
                    single.onError(Exception("download is empty"))
                }
                httpStatusCode == 200 -> {
                    val issuesOrgJsonFile =
                        this.issuesOrgJsonFileFactory(this.feedId)
                    if (issuesOrgJsonFile != null) {
                        // Read from the same body before saving; if it has no issues_hash key this
                        // is null, and the next update again downloads the full catalog.
                        val hash = getIssuesHash(download)
                        if (Helpers.saveBytesToDisk(issuesOrgJsonFile, data)) {
                            // Success is emitted before the new ETag and hash are saved.
                            single.onSuccess(true)
                            this.issuesEtagStore.saveEtagForFeedId(
                                this.feedId,
                                download.etag,
                            )
                            this.issuesHashStore.saveIssuesHashForFeedId(this.feedId, hash)
                        } else {
                            single.onError(Exception("Unable to save issues json file for feed: ${this.url}"))

                            this.issuesEtagStore.saveEtagForFeedId(this.feedId, null)
                            this.issuesHashStore.saveIssuesHashForFeedId(this.feedId, null)
                        }
                    } else {
                        single.onError(Exception("Unable to access issues json file for feed: ${this.url}"))

                        this.issuesEtagStore.saveEtagForFeedId(this.feedId, null)
                        this.issuesHashStore.saveIssuesHashForFeedId(this.feedId, null)
                    }
                }
                // Nothing changed on the server; the file and both stores are left as they are.
                httpStatusCode == 304 -> {
                    single.onSuccess(false)
                }
                else -> {
                    single.onError(Exception("Unexpected status code from feed: ${this.url}"))
                }
            }
        }
    }

    private fun processDiffDownload(download: URLDownload, single: SingleSubject<Boolean>) {
        this.backgroundExecutor.execute {
            if (download.isCanceled) {
                single.onError(Exception("download cancelled"))
                return@execute
            }

            // From here on every failed check falls back to retryWithFullDownload; only
            // cancellation above ends in an error.
            if (download.httpStatusCode != 200) {
                retryWithFullDownload(single)
                return@execute
            }

            val data = download.downloadedBytes
            if (data.isEmpty()) {
                retryWithFullDownload(single)
                return@execute
            }

            val diffData = download.responseAsUTF8String
            // A null result means the body could not be read as a diff.
            val diff = CatalogDiff.fromData(diffData)
            if (diff == null) {
                retryWithFullDownload(single)
                return@execute
            }

            val catalogFile = this.issuesOrgJsonFileFactory(this.feedId)
            if (catalogFile == null) {
                retryWithFullDownload(single)
                return@execute
            }

            val catalogData = Helpers.loadStringFromDisk(catalogFile)
            if (catalogData == null) {
                retryWithFullDownload(single)
                return@execute
            }

            // The merged catalog is saved first, and only then are the diff's issues hash and this
            // response's ETag stored, so the stored hash refers to what is on disk.
            applyDiffToCatalog(catalogData, download, diff)
                .success { newCatalog ->
                    if (Helpers.saveStringToDisk(catalogFile, newCatalog)) {
                        this.issuesHashStore.saveIssuesHashForFeedId(this.feedId, diff.issuesHash)
                        this.issuesEtagStore.saveEtagForFeedId(this.feedId, download.etag)
                        single.onSuccess(true)

                        Log.debug("diff applied with success to ${this.feedId}")
                    } else {
                        retryWithFullDownload(single)
                    }
                }
                .error {
                    retryWithFullDownload(single)
                }
        }
    }

    /**
     * Clearing the hash makes update take the full path, and clearing the ETag means that request
     * is unconditional. The full path never calls back here, so each update retries at most once.
     */
    internal fun retryWithFullDownload(single: SingleSubject<Boolean>) {
        this.issuesHashStore.saveIssuesHashForFeedId(this.feedId, null)
        this.issuesEtagStore.saveEtagForFeedId(this.feedId, null)

        update(single)
    }

    private fun isDiffResponse(download: URLDownload): Boolean {
        val data = download.downloadedBytes
        if (data.isEmpty()) {
            // No data received, consider as not diff response
            return false
        }

        try {
            val json = JSONObject(download.responseAsUTF8String)
            // For example, {"issues_hash":"h1"} counts as a diff, while a body that has both
            // "issues" and "issues_hash" is a full catalog.
            return !json.has("issues") && json.has("issues_hash")
        } catch (e: Exception) {
            Log.error(e)
            // Unparseable response is not treated as a diff
            return false
        }
    }

    /**
     * Used on full catalog bodies. Returns null for an empty body, a missing key or JSON that
     * cannot be parsed, and logs the parse error.
     */
    private fun getIssuesHash(download: URLDownload): String? {
        val data = download.downloadedBytes
        if (data.isEmpty()) {
            return null
        }

        return try {
            val json = JSONObject(download.responseAsUTF8String)
            if (json.has("issues_hash")) {
                json.getString("issues_hash")
            } else {
                null
            }
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }
}
