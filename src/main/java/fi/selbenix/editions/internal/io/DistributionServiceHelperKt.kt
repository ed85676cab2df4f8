/*
 * Top-level helpers for building requests. They join a base URL and a path, parse the result into
 * a URL, and create an in-memory download with a 60-second read timeout and optional If-None-Match
 * and Authorization headers. They also build query strings and format endpoints. An unparsable URL
 * makes checkNotNull throw IllegalStateException.
 */
@file:JvmName("DistributionServiceHelperKt")

package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.Locale

internal fun configureCallback(
    request: URLDownload,
    callback: DistributionServiceHelper.DistributionServiceCallback,
) {
    // Forwards download, success flag and exception to the callback unchanged.
    request.setListener(
        object : URLDownload.Listener {
            override fun onCompletion(
                download: URLDownload,
                success: Boolean,
                e: Exception?,
            ) {
                callback.onRequestFinished(download, success, e)
            }
        })
}

fun configureUrlDownload(
    baseUrl: String,
    path: String,
    downloadQueue: IUrlDownloadQueue,
    etag: String? = null,
    authorization: String? = null,
): URLDownload {
    val urlString: String = baseUrl.appendPathToURL(path)
    // If getUrlFromString returns null, this throws IllegalStateException with the message
    // "Invalid URL.".
    val url = checkNotNull(URLDownload.getUrlFromString(urlString)) { "Invalid URL." }
    return configureDownload(
        url = url,
        downloadQueue = downloadQueue,
        etag = etag,
        authorization = authorization,
    )
}

fun configureUrlDownload(
    url: String,
    downloadQueue: IUrlDownloadQueue,
    etag: String? = null,
    authorization: String? = null,
): URLDownload {
    val parsedUrl = checkNotNull(URLDownload.getUrlFromString(url)) { "Invalid URL." }
    return configureDownload(
        url = parsedUrl,
        downloadQueue = downloadQueue,
        etag = etag,
        authorization = authorization,
    )
}

fun configureDownload(
    url: URL,
    downloadQueue: IUrlDownloadQueue,
    etag: String? = null,
    authorization: String? = null,
): URLDownload {
    val download: URLDownload = downloadQueue.urlDownloadFactory.downloadToMemory(url)
    // Given in milliseconds: 60000 ms is 60 seconds.
    download.setReadTimeout(60000)
    // With an etag, the server can answer 304 Not Modified when the content has not changed.
    etag?.let { tag -> download.setRequestHeader("If-None-Match", tag) }
    authorization?.let { auth -> download.setRequestHeader("Authorization", auth) }
    return download
}

fun appConfigPath(
    bundleIdentifier: String,
    clientVersion: String,
    buildVersion: String,
    deviceType: String,
): String {
    // Joined without encoding: "a", "1", "2", "phone" give
    // "?bundle_identifier=a&client_version=1&build_version=2&device_type=phone".
    return "?bundle_identifier=" +
        bundleIdentifier +
        "&client_version=" +
        clientVersion +
        "&build_version=" +
        buildVersion +
        "&device_type=" +
        deviceType
}

fun previewAppConfigPath(
    bundleIdentifier: String,
    buildVersion: String,
    deviceType: String,
): String {
    // The argument named bundleIdentifier is sent as preview_identifier.
    return "?preview_identifier=" +
        bundleIdentifier +
        "&build_version=" +
        buildVersion +
        "&device_type=" +
        deviceType
}

private fun String?.appendPathToURL(path: String): String =
    when {
        // null or "" with "p" gives "/p"; "base/" gives "base/p"; "base" gives "base/p".
        isNullOrEmpty() -> "/$path"
        this.last() == '/' -> "$this$path"
        else -> "$this/$path"
    }

// Server names that are not full URLs are inserted into the endpoint template.
internal fun formatEndpoint(serverName: String?, contentEndpointTemplate: String): String {
    if (serverName != null && (serverName.startsWith("http://") || serverName.startsWith("https://"))) {
        return serverName
    }
    // A null serverName is formatted by %s as the text "null".
    return String.format(Locale.ENGLISH, contentEndpointTemplate, serverName)
}
