/*
 * Turns Cronet's callbacks for one download request into output, progress updates and a single
 * completion report on the download. onResponseStarted records status, headers, ETag and
 * Content-Length on the download. It then either cancels with a stored reason or opens the output
 * and starts a read loop that onReadCompleted keeps going until Cronet ends the request. Each
 * terminal callback closes the output, and onCanceled maps the stored reason back to success or
 * failure. Every callback first informs the timeout handler and stops early once the download
 * itself is canceled.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import fi.selbenix.common.utils.getCaseInsensitive
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

/**
 * The constructor is private so instances only come from callback(), which first makes sure the
 * destination's parent directory exists.
 */
class CronetRequestCallback private constructor(
    private val download: URLDownload,
    private val retryHandler: CronetRetryHandler,
    private val timeoutHandler: CronetRequestTimeoutHandler,
    private var listener: CronetRequestCompletionListener,
) : UrlRequest.Callback() {

    /**
     * Reason that triggered [UrlRequest.cancel]
     */
    enum class CancelReason {
        /**
         * HTTP response code 416 - UNSATISFIABLE RANGE
         */
        UNSATISFIABLE_RANGE,

        /**
         * When full file is already in local file system.
         */
        FULL_FILE_ON_DISK,

        /**
         * Special cases where we need to avoid downloading response body.
         */
        SKIP_BODY_DOWNLOAD,
    }

    /**
     * Set just before request.cancel() in onResponseStarted so onCanceled can tell its own cancels
     * apart; null there means the cancel came from elsewhere, such as the timeout handler or a
     * redirect retry.
     */
    private var cancelReason: CancelReason? = null
    private var outputStream: OutputStream? = null
    private var receiveChannel: WritableByteChannel? = null
    /**
     * Counts only bytes written by this request, so bytes already on disk from a resumed download
     * are not included.
     */
    private var receivedBytes: Long = 0
    /**
     * Taken from the Content-Length header, or 0 when it is missing; for a 206 response this is
     * the size of the partial body, not of the whole file.
     */
    private var contentLength: Long = 0

    // When adding new override methods, make sure to check for download.isCanceled().

    override fun onRedirectReceived(
        request: UrlRequest?,
        info: UrlResponseInfo?,
        newLocationUrl: String?,
    ) {
        timeoutHandler.didReceiveResponse()
        if (download.isCanceled()) {
            request?.cancel()
            return
        }
        Log.verbose { "Redirect: ${download.getURL()} -> $newLocationUrl" }
        // info.url is the URL that answered with the redirect; a relative Location is resolved
        // against it in shouldAllowRedirect.
        val previousUrl = info?.url
        if (previousUrl != null && newLocationUrl != null) {
            if (!shouldAllowRedirect(
                    previousUrl = URL(previousUrl),
                    location = newLocationUrl,
                )
            ) {
                // Cronet cancels the request and calls onFailed when a callback throws, so a
                // disallowed scheme change ends up as a failure.
                throw IOException("HTTP scheme changed, not allowing redirect")
            }
        }
        // A non-null result is a retry action to run instead of following the redirect.
        val retry = retryHandler.cookieRedirectRequest(info)
        if (retry == null) {
            request?.followRedirect()
        } else {
            // cancelReason stays null here, so onCanceled only reports something if the download
            // had also timed out; the retry carries the download on.
            request?.cancel()
            retry()
        }
    }

    override fun onResponseStarted(
        request: UrlRequest?,
        info: UrlResponseInfo?,
    ) {
        timeoutHandler.didReceiveResponse()
        if (download.isCanceled()) {
            request?.cancel()
            return
        }
        Log.verbose { "${download.getURL()}: $info" }
        info?.allHeaders?.let { headers ->
            download.responseHeaders = HeaderUtils.getFlattenedHeaderFields(headers)
        }
        info?.let { download.httpStatusCode = it.httpStatusCode }

        info?.allHeaders?.getCaseInsensitive("ETag")?.let { values -> download.etag = values.firstOrNull() }

        info?.allHeaders?.getCaseInsensitive("Content-Length")?.let { values ->
            contentLength = values.firstOrNull()?.toLong() ?: 0
        }
        // Stored before the listener is notified so the listener sees the new length.
        download.expectedTotalContentLength = contentLength
        download.notifyListenerOnReceivedResponse()
        // 416 is checked before the full-file check; onCanceled turns it into a failure with
        // UnsatisfiableRangeException.
        if (info != null && info.httpStatusCode == 416) {
            cancelReason = CancelReason.UNSATISFIABLE_RANGE
            request?.cancel()
            return
        } else if (retryHandler.isFullFileOnDisk(contentLength)) {
            cancelReason = CancelReason.FULL_FILE_ON_DISK
            request?.cancel()
            return
        }

        // The download's interceptor can decide the body is not needed; onCanceled then reports
        // success without reading anything.
        if (!shouldDownloadBody()) {
            cancelReason = CancelReason.SKIP_BODY_DOWNLOAD
            request?.cancel()
            return
        }

        // The output is opened only after every cancel path, so a canceled response never creates
        // or changes the destination file.
        prepareDownload()

        // The same 64 KiB direct buffer is handed back on every later read. Afterwards, a file
        // opened in append mode is cut to zero when resume was not possible or the server did not
        // answer 206, so a full body replaces any stale bytes.
        request?.read(ByteBuffer.allocateDirect(65536))

        (outputStream as? FileOutputStream)?.let { stream ->
            if (!download.canTryResume() || download.httpStatusCode != 206) {
                // Reset the download if resume was requested but not honoured
                stream.channel.truncate(0)
            }
        }

        // From here on the read timeout applies instead of the connect timeout.
        timeoutHandler.didStartReading()
    }

    override fun onReadCompleted(
        request: UrlRequest?,
        info: UrlResponseInfo?,
        byteBuffer: ByteBuffer?,
    ) {
        timeoutHandler.didRead()
        if (download.isCanceled()) {
            request?.cancel()
            return
        }
        // Cronet leaves position at the end of the new data; flip sets limit to that point and
        // position to 0, so the write takes exactly the received bytes.
        byteBuffer?.flip()
        try {
            receiveChannel?.write(byteBuffer)
        } catch (exception: IOException) {
            Log.error(exception)
            throw exception
        }
        // After the write, position equals the byte count: 4096 bytes read gives limit 4096, then
        // position 4096, so receivedBytes grows by 4096.
        receivedBytes += byteBuffer?.position() ?: 0
        download.onProgressUpdate(
            bytesReceivedSoFar = receivedBytes,
            totalBytesExpectedForDownload = contentLength,
        )
        // Clearing makes the whole buffer free again before asking Cronet for the next chunk; the
        // loop ends when Cronet calls onSucceeded.
        byteBuffer?.clear()
        request?.read(byteBuffer)
    }

    override fun onSucceeded(
        request: UrlRequest?,
        info: UrlResponseInfo?,
    ) {
        timeoutHandler.didComplete()
        // Closed before the cancel check, so the file is released and in-memory bytes reach the
        // download even for a canceled download.
        closeOutputStream(outputStream)
        if (download.isCanceled()) {
            return
        }
        Log.debug { "Download completed successfully, URL: ${download.getURL()}, status: ${download.httpStatusCode}" }
        // Order is the download's own listener, then error reporting, then the completion
        // listener.
        download.notifyListenerOnDownloadComplete(success = true, error = null)
        DownloadErrorReporting.sendErrorReportIfNeeded(download)
        listener.onDownloadCompleted(download)
    }

    override fun onFailed(
        request: UrlRequest?,
        info: UrlResponseInfo?,
        error: CronetException?,
    ) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        if (download.isCanceled()) {
            return
        }

        // A null result means no more retries, and the failure is reported; otherwise the retry
        // action is run.
        val retry = retryHandler.retryRequest(error)
        if (retry == null) {
            Log.debug { "Download failed for URL: ${download.getURL()}" }
            download.notifyListenerOnDownloadComplete(
                success = false,
                error = error,
            )
            listener.onDownloadCompleted(download)
        } else {
            retry()
        }
    }

    override fun onCanceled(
        request: UrlRequest?,
        info: UrlResponseInfo?,
    ) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        if (download.isCanceled()) {
            return
        }
        when (this.cancelReason) {
            CancelReason.UNSATISFIABLE_RANGE -> {
                Log.debug { "Failing request due to unsatisfiable range." }
                // Ask for the full file in the next retry.
                download.setCheckForFullFileInNextRetry(true)
                // For cancel reasons the output was never opened, so the second close in onFailed
                // does nothing; the flag set above makes the retry ask for the full file.
                onFailed(
                    request = request,
                    info = info,
                    error = UnsatisfiableRangeException(),
                )
            }

            CancelReason.FULL_FILE_ON_DISK -> {
                // The file is already complete, so progress is reported as full before success.
                download.onProgressUpdate(contentLength, contentLength)
                onSucceeded(request, info)
            }

            CancelReason.SKIP_BODY_DOWNLOAD -> onSucceeded(request, info)

            // A cancel with no stored reason is reported only when the timeout handler caused it.
            null -> if (download.didTimeout()) {
                onFailed(request, info, TimeoutException())
            }
        }
    }

    private fun prepareDownload() {
        // Appends to the existing file when resume is possible; with no destination file the body
        // is gathered in memory and given to the download on close.
        outputStream = download.destinationFile?.let { file ->
            FileOutputStream(
                file,
                /* append= */ download.canTryResume(),
            )
        } ?: ByteArrayOutputStream()

        receiveChannel = Channels.newChannel(outputStream)
    }

    /**
     * Called from every terminal callback; a null stream, as on the cancel paths, is left alone.
     */
    private fun closeOutputStream(outputStream: OutputStream?) {
        when (outputStream) {
            is ByteArrayOutputStream -> {
                val bytes = outputStream.toByteArray()
                download.setDownloadedBytes(bytes)
                outputStream.close()
            }

            is FileOutputStream -> {
                outputStream.flush()
                outputStream.close()
            }
        }
    }

    private fun shouldDownloadBody(): Boolean = download.responseInterceptor.shouldDownloadBody(
        statusCode = download.httpStatusCode,
        requestMethod = download.requestMethod,
        responseHeaders = download.responseHeaders,
    )

    /**
     * The location is resolved against the previous URL, so a relative path keeps the scheme and
     * is allowed; https to http is refused, http to https is allowed, and any other scheme change
     * is refused.
     */
    @Suppress("ReturnCount")
    fun shouldAllowRedirect(previousUrl: URL, location: String): Boolean {
        val redirectedUrl = URL(previousUrl, location)

        // The same scheme is always allowed.
        if (previousUrl.protocol == redirectedUrl.protocol) {
            return true
        }

        // We don't allow from https to http, but other way around should be ok.
        return previousUrl.protocol == "http" && redirectedUrl.protocol == "https"
    }

    companion object {
        /**
         * Returns null when the destination's parent directory is missing and cannot be created;
         * creating the directories is a side effect of this call.
         */
        fun callback(
            download: URLDownload,
            retryHandler: CronetRetryHandler,
            timeoutHandler: CronetRequestTimeoutHandler,
            listener: CronetRequestCompletionListener,
        ): CronetRequestCallback? {
            val destinationFile = download.destinationFile
            destinationFile?.parentFile?.let { parentDirectory ->
                if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
                    Log.error { "Could not create parent directory for file at: $parentDirectory" }
                    return null
                }
            }
            return CronetRequestCallback(
                download = download,
                retryHandler = retryHandler,
                timeoutHandler = timeoutHandler,
                listener = listener,
            )
        }
    }
}
