/*
 * Runs a conditional download that reuses the delegate's stored ETag and reports one of three
 * outcomes. download sends the ETag as If-None-Match, installs a listener and queues the request,
 * and a second call is ignored until that listener fires. On completion, result maps the HTTP
 * status, a new ETag is saved only on SUCCESS, failures are logged, and the delegate is notified
 * in every case.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

class EtagDownload(
    private val download: URLDownload,
    private val downloadQueue: IUrlDownloadQueue
) {
    interface Delegate {
        fun onDownloadCompleted(download: URLDownload, result: Result)

        var etag: String?
    }

    enum class Result {
        SUCCESS, NOT_MODIFIED, FAILED
    }

    companion object {
        /**
         * A 304 yields NOT_MODIFIED even when success is false, and a successful 500 yields
         * FAILED.
         */
        fun result(download: URLDownload, success: Boolean): Result {
            val is200 = download.httpStatusCode == 200
            val is206 = download.httpStatusCode == 206
            val is304 = download.httpStatusCode == 304
            return when {
                success && (is200 || is206) -> Result.SUCCESS
                is304 -> Result.NOT_MODIFIED
                else -> Result.FAILED
            }
        }
    }

    private var isDownloading = false

    fun download(delegate: Delegate) {
        if (isDownloading) return
        val etag = delegate.etag
        download.setRequestHeader("If-None-Match", etag)
        download.setCanTryResume(false)
        download.setListener(object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                isDownloading = false
                val result = result(download, success)
                if (result == Result.SUCCESS) {
                    delegate.etag = download.etag
                }
                if (result == Result.FAILED) {
                    Log.error(error ?: Exception("Unknown error in download. HTTP status code: ${download.httpStatusCode}"))
                }
                delegate.onDownloadCompleted(download, result)
            }
        })
        // The flag is set before queueing and cleared only in onCompletion, so the early return
        // holds while the request is in flight.
        isDownloading = true
        downloadQueue.queueDownload(download)
    }
}
