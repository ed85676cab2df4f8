/*
 * Builds GET requests to a distribution service and queues them: app config, preview app config,
 * issues metadata and authentication. Each perform method works out a path or absolute URL and
 * creates an in-memory download with the shared etag and authorization headers. It attaches a
 * listener that forwards completion to the caller's callback, queues the download, and returns it
 * as a Cancelable. Relative paths resolve against urlString, which is built once from the endpoint
 * and the template.
 */
package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.util.Locale

class DistributionServiceHelper @JvmOverloads constructor(
    endpoint: String?,
    private val downloadQueue: IUrlDownloadQueue,
    private val contentEndpointTemplate: String,
    private val versionPrefix: String,
    private val authorization: String? = null,
    private val etag: String? = null,
    private val editionsIssuesListUrl: String? = null,
) {
    fun interface DistributionServiceCallback {
        fun onRequestFinished(download: URLDownload, success: Boolean, e: Exception?)
    }

    private val urlString: String = formatEndpoint(endpoint, contentEndpointTemplate)

    fun performGetAppConfigRequest(
        bundleIdentifier: String,
        clientVersion: String,
        buildVersion: String,
        deviceType: String,
        callback: DistributionServiceCallback,
    ): Cancelable? {
        // The path begins with "?", so joining it to the base adds a slash first: a base of "cfg"
        // gives "cfg/?bundle_identifier=…". Values are not URL-encoded.
        val path = appConfigPath(bundleIdentifier, clientVersion, buildVersion, deviceType)
        val request = urlDownloadForPath(path)
        configureCallback(request, callback)
        downloadQueue.queueDownload(request)
        return request
    }

    /**
     * Unlike the app config call, the callback comes before deviceType here.
     */
    fun performGetPreviewAppConfigRequest(
        previewIdentifier: String,
        buildVersion: String,
        callback: DistributionServiceCallback,
        deviceType: String,
    ): Cancelable? {
        val path = previewAppConfigPath(previewIdentifier, buildVersion, deviceType)
        val request = urlDownloadForPath(path)
        configureCallback(request, callback)
        downloadQueue.queueDownload(request)
        return request
    }

    fun performGetIssuesAnonymousRequest(callback: DistributionServiceCallback): Cancelable? {
        return performIssuesRequest(callback)
    }

    private fun performIssuesRequest(callback: DistributionServiceCallback): Cancelable? {
        val request =
            if (editionsIssuesListUrl == null) {
                // No slash is added after versionPrefix: a prefix of "v2/" gives
                // "v2/issues_metadata.json", but "v2" gives "v2issues_metadata.json".
                urlDownloadForPath(String.format(Locale.US, "%sissues_metadata.json", versionPrefix))
            } else {
                // An explicit list URL is used as an absolute URL and ignores urlString.
                urlDownload(editionsIssuesListUrl)
            }
        configureCallback(request, callback)
        downloadQueue.queueDownload(request)
        return request
    }

    fun performAuthenticateRequestWithBasicAuthorization(
        basicAuthorization: String,
        callback: DistributionServiceCallback,
    ): Cancelable? {
        // Both public entry points behave the same; the string becomes the whole Authorization
        // header value.
        return performAuthenticateRequest(basicAuthorization, callback)
    }

    fun performAuthenticateRequestWithAuthorizationHeader(
        authorizationHeader: String,
        callback: DistributionServiceCallback,
    ): Cancelable? {
        return performAuthenticateRequest(authorizationHeader, callback)
    }

    private fun performAuthenticateRequest(
        authorizationHeader: String,
        callback: DistributionServiceCallback,
    ): Cancelable? {
        val authUrlDownload = urlDownloadForPath("authenticate/")
        // Set after configureDownload has already applied the constructor's authorization value,
        // if there was one.
        authUrlDownload.setRequestHeader("Authorization", authorizationHeader)
        authUrlDownload.setResponseInterceptor { _, _, _ -> true }
        configureCallback(authUrlDownload, callback)
        downloadQueue.queueDownload(authUrlDownload)
        return authUrlDownload
    }

    /**
     * For absolute URLs.
     */
    private fun urlDownload(serverUrl: String): URLDownload =
        configureUrlDownload(
            url = serverUrl,
            downloadQueue = downloadQueue,
            etag = etag,
            authorization = authorization,
        )

    /**
     * For paths relative to urlString.
     */
    private fun urlDownloadForPath(path: String): URLDownload =
        configureUrlDownload(
            baseUrl = urlString,
            path = path,
            downloadQueue = downloadQueue,
            etag = etag,
            authorization = authorization,
        )
}
