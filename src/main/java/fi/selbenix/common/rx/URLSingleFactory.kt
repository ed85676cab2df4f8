/*
 * Turns a URLDownloadRequest into an RxJava Single that yields the downloaded body held in memory.
 * The companion's make creates the download only when the Single is subscribed, then applies the
 * method, the headers and an optional timeout, attaches a listener and queues the download. The
 * listener settles the Single. A variable shared by the create block and doOnDispose lets
 * disposing the Single cancel the queued download.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single

class URLSingleFactory(private val makeMemory: (URLDownloadRequest) -> Single<URLDownloadMemoryResponse>) {

    fun makeMemorySingle(request: URLDownloadRequest) = makeMemory(request)

    companion object {
        fun make(queue: IUrlDownloadQueue) = URLSingleFactory { request ->
            var cancelable: Cancelable? = null

            Single
                .create<URLDownloadMemoryResponse> { emitter ->
                    val download = queue.urlDownloadFactory.downloadToMemory(request.url)
                    download.requestMethod = request.method
                    request.headers?.let { headers ->
                        for (entry in headers) {
                            download.setRequestHeader(entry.key, entry.value)
                        }
                    }
                    request.timeoutInMilliseconds?.let { timeoutInMilliseconds ->
                        download.callTimeout = timeoutInMilliseconds
                    }

                    download.listener = object: URLDownload.Listener {
                        override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                            // Cleared first, so a dispose that arrives after completion has
                            // nothing left to cancel.
                            cancelable = null

                            // Emitting is skipped once the subscriber has disposed.
                            if (!emitter.isDisposed) {
                                if (success) {
                                    emitter.onSuccess(URLDownloadMemoryResponse.make(download))
                                } else {
                                    // A failure with no exception still produces an error, using a
                                    // generic message that names the URL.
                                    emitter.onError(DownloadError(request.url, error ?: Exception("Download failed: ${request.url}")))
                                }
                            }
                        }
                    }

                    queue.queueDownload(download = download, prioritized = request.prioritized)
                    cancelable = download
                }
                .doOnDispose { cancelable?.cancel() }
        }
    }
}
