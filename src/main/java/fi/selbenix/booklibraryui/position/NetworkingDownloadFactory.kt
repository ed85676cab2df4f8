/*
 * Builds the position sync requests under baseURL, which is read on every call. Changing baseURL
 * therefore affects only downloads built after the change. Each method sets the request method,
 * and for POSTs a JSON body, on a download from the injected factory.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * Builds the requests of the position sync service under its base URL.
 */
class NetworkingDownloadFactory(
    var baseURL: URL,
    private val downloadFactory: UrlDownloadFactory,
) {
    /**
     * Registers a user with an empty JSON object as the body.
     */
    fun registerUser(): URLDownload =
        post(endpoint("users"), "{}")

    fun registerDevice(body: String): URLDownload =
        post(endpoint("devices"), body)

    /**
     * A GET of one user's positions, with the user key placed directly in the path.
     */
    fun remotePositions(userKey: String, etag: String?): URLDownload {
        val download = downloadFactory.downloadToMemory(endpoint("users/$userKey/positions"))
        download.requestMethod = URLDownload.RequestMethod.GET
        if (etag != null) {
            // Sends the stored etag as a conditional header, so the server can answer that nothing
            // has changed.
            download.setRequestHeader("If-None-Match", etag)
        }
        return download
    }

    fun uploadPosition(body: String): URLDownload =
        post(endpoint("positions"), body)

    /**
     * Trims trailing slashes from the base before joining, so bases ending in no slash, one slash
     * or several slashes all give exactly one slash before the path.
     */
    private fun endpoint(path: String): URL = URL(baseURL.toString().trimEnd('/') + "/" + path)

    /**
     * Every POST sends the body as UTF-8 bytes labelled application/json.
     */
    private fun post(url: URL, body: String): URLDownload {
        val download = downloadFactory.downloadToMemory(url)
        download.requestMethod = URLDownload.RequestMethod.POST
        download.uploadContentType = "application/json"
        download.bytesToUpload = body.toByteArray()
        return download
    }
}
