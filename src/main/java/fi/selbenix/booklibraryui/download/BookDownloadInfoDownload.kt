/*
 * Builds the download-info URL for the guid's kind and requests it. The JSON body is parsed into
 * DownloadInfo with Gson and reported through Listener with the token used. Free items use a
 * directly queued URLDownload, fetching a token only to attach it. Other items go through
 * TokenProviderDownload, whose success and failure handlers run on the UI thread. failureReason
 * maps statuses and exceptions to FailureReason.
 */
package fi.selbenix.booklibraryui.download

import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Fetches the download info of a book, album or playlist before its content is downloaded. Books
 * that are not freely available are asked for with the user's token.
 */
class BookDownloadInfoDownload(private val requirements: BookDownload.DownloadRequirements) {
    interface Listener {
        fun onDownloadCompleted(downloadInfo: DownloadInfo, token: String)
        fun onDownloadFailed(failureReason: FailureReason)
    }

    fun downloadInfoForGuid(guid: Guid, kind: MediaKind, isFreelyAvailable: Boolean, listener: Listener) {
        val urlProvider = requirements.urlProvider
        val url = downloadInfoUrl(guid, kind, urlProvider.getBookPrefixUrl(), urlProvider.getAlbumPrefixUrl(), urlProvider.getPlaylistPrefixUrl())
        // With no prefix for the kind, and no book prefix to fall back on, no request is made.
        if (url == null) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("No prefix URL for $kind"))
            return
        }
        // Set from the token callback for free items. On the token path it stays empty, and the
        // download's own bearer token is reported instead.
        var usedToken = ""
        // Passed as a factory rather than as a download, so each path creates its download when it
        // needs one.
        val provideDownload = {
            requirements.downloadFactory.downloadToMemory(url)
        }
        // Shared by both paths; a parse exception or a null result from Gson is reported as
        // MissingMetadata.
        val completion = { download: URLDownload ->
            val downloadInfo = try {
                GsonProvider.defaultGson.fromJson(download.responseAsUTF8String, DownloadInfo::class.java)
            } catch (e: Exception) {
                Log.warn(e)
                null
            }
            if (downloadInfo != null) {
                // Uses the download's token if it has one, else the token fetched for a free item,
                // else an empty string.
                listener.onDownloadCompleted(downloadInfo, download.bearerToken ?: usedToken)
            } else {
                listener.onDownloadFailed(FailureReason.MissingMetadata("Could not parse download info"))
            }
        }
        if (isFreelyAvailable) {
            // Free content needs no token; the user's token is still sent when there is one.
            requirements.tokenProvider.token(TokenProvider.RequestReason.NoToken(guid.uuid), TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD) { token ->
                usedToken = token.orEmpty()
                val download = provideDownload()
                // A null token leaves the request without a bearer token.
                token?.let { download.bearerToken = it }
                download.listener = object : URLDownload.Listener {
                    override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                        when {
                            // Success needs both the flag and a 2xx status. E.g. 204 passes, but
                            // 304 with no error goes through failureReason as
                            // UnknownException(304) and becomes Other.
                            success && download.httpStatusCode / 100 == 2 -> completion(download)
                            // 404 is checked before the general mapping, so it becomes NotFound
                            // even when an error is present.
                            download.httpStatusCode == 404 -> listener.onDownloadFailed(FailureReason.NotFound)
                            else -> listener.onDownloadFailed(failureReason(error ?: TokenProviderDownload.UnknownException(download.httpStatusCode)))
                        }
                    }
                }
                requirements.downloadQueue.queueDownload(download)
            }
        } else {
            // Here the token provider supplies the token; failures arrive as exceptions and go
            // through failureReason.
            TokenProviderDownload(requirements.tokenProvider, requirements.downloadQueue)
                .perform(provideDownload, TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD)
                .successUi { completion(it) }
                .failUi { listener.onDownloadFailed(failureReason(it)) }
        }
    }

    /**
     * E.g. UnknownException(403) gives NoEntitlements, 401 NoAccess, 0 Network and 500 Other. Any
     * exception not from TokenProviderDownload counts as Network.
     */
    private fun failureReason(error: Exception): FailureReason = when (error) {
        TokenProviderDownload.NoTokenException -> FailureReason.NoAccess
        TokenProviderDownload.NotFoundException -> FailureReason.NotFound
        is TokenProviderDownload.UnknownException -> when {
            error.httpStatusCode == 403 -> FailureReason.NoEntitlements
            error.httpStatusCode / 100 == 4 -> FailureReason.NoAccess
            // Status 0 maps to Network, the same reason as a non-HTTP error.
            error.httpStatusCode == 0 -> FailureReason.Network
            else -> FailureReason.Other
        }
        else -> FailureReason.Network
    }
}
