/*
 * Builds one Cronet UrlRequest per call for a URLDownload, with a fresh timeout handler and a
 * CronetRequestCallback tied to it. The download supplies the method, headers, an optional resume
 * Range header and an optional upload body. The built request is registered on the download as its
 * cancelable network request. When no retry handler is passed, a new one is created around this
 * factory, so its retries can come back through request().
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.utils.getCaseInsensitive
import java.util.concurrent.Executor
import org.chromium.net.CronetEngine
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest

class CronetRequestFactory(
    private val engine: CronetEngine,
    private val requestExecutor: Executor,
    private val listener: CronetRequestCompletionListener,
) {
    /**
     * Overloads are generated for Java callers; fullFileCheck moves the resume range back by one
     * byte.
     */
    @JvmOverloads
    fun request(
        download: URLDownload,
        retryHandler: CronetRetryHandler? = null,
        fullFileCheck: Boolean = false,
    ): Request {
        // A new timeout handler per request; its init clears the download's timeout flag from any
        // earlier attempt.
        val requestTimeoutHandler = CronetRequestTimeoutHandler(urlDownload = download)
        val request = cronetRequest(
            download = download,
            retryHandler = retryHandler,
            timeoutHandler = requestTimeoutHandler,
            fullFileCheck = fullFileCheck,
        )
        return Request(download, request, requestTimeoutHandler)
    }

    @Suppress("ComplexMethod")
    private fun cronetRequest(
        download: URLDownload,
        retryHandler: CronetRetryHandler?,
        timeoutHandler: CronetRequestTimeoutHandler,
        fullFileCheck: Boolean,
    ): UrlRequest {
        val builder = engine.newUrlRequestBuilder(
            download.getURL().toString(),
            CronetRequestCallback.callback(
                download = download,
                retryHandler = retryHandler ?: CronetRetryHandler(download = download, requestFactory = this),
                timeoutHandler = timeoutHandler,
                listener = listener,
            ),
            requestExecutor,
        )
        builder.setHttpMethod(download.requestMethodString())
        // Names and values are converted to ASCII with possible loss before being added.
        download.requestHeaders?.let { requestHeaders ->
            requestHeaders.keys.forEach { requestHeaderName ->
                requestHeaders[requestHeaderName]?.let { requestHeaderValue ->
                    builder.addHeader(
                        HeaderUtils.lossyConvertToAscii(requestHeaderName),
                        HeaderUtils.lossyConvertToAscii(requestHeaderValue),
                    )
                }
            }
        }

        download.destinationFile?.let { file ->
            if (file.exists() && download.canTryResume()) {
                val currentDownloadedSize = file.length()
                if (currentDownloadedSize > 0) {
                    // With 1000 bytes on disk the header is normally "bytes=1000-", but with
                    // fullFileCheck it is "bytes=999-", so a file that is already complete still
                    // gets a satisfiable range instead of a 416.
                    val rangeSize = if (fullFileCheck) currentDownloadedSize - 1 else currentDownloadedSize
                    // The download records where the range starts.
                    download.setRangeBeginValue(rangeSize)
                    builder.addHeader("Range", "bytes=$rangeSize-")
                }
            }
        }

        download.bytesToUpload?.let { bytesToUpload ->
            val requestContentType = download.requestHeaders?.getCaseInsensitive("content-type")
            // Content-Type is added only when the caller's headers lack one, matched without
            // regard to case; it falls back to uploadContentType, then application/octet-stream.
            if (requestContentType == null) {
                if (download.uploadContentType != null) {
                    builder.addHeader("Content-Type", download.uploadContentType)
                } else {
                    builder.addHeader("Content-Type", "application/octet-stream")
                }
            }
            builder.setUploadDataProvider(UploadDataProviders.create(bytesToUpload), requestExecutor)
        }

        val request = builder.build()
        // Registered so that canceling the download reaches this Cronet request.
        download.setNetworkRequest(CancelableCronetRequest(request))
        return request
    }
}
