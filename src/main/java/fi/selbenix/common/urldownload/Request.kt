package fi.selbenix.common.urldownload

import org.chromium.net.UrlRequest

/**
 * One built attempt of a download. Starting it arms its timeouts first.
 */
class Request(
    val download: URLDownload,
    private val request: UrlRequest,
    private val timeoutHandler: CronetRequestTimeoutHandler,
) {
    fun start() {
        timeoutHandler.enableTimeouts(request)
        request.start()
    }
}
