/*
 * Decides a BookOpeningPolicy for a Book with early checks in order: free, network, token, URL. If
 * none decides, it makes a single request for the book's download info with the token and maps the
 * HTTP status. Early answers complete on the calling thread; otherwise completion runs from the
 * download listener. The response body is never read.
 */
package fi.selbenix.booklibraryui.entitlements

import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.download.downloadInfoUrl
import fi.selbenix.booklibraryui.library.Book
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload

/**
 * Asks the server whether the user may open a book: its download info is requested with the
 * user's token. Freely available books are allowed without asking.
 */
class BookOpeningAccessCheck(
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val networkStateProvider: NetworkStateProvider,
) {
    fun checkAccess(book: Book, token: String?, completion: (BookOpeningPolicy) -> Unit) {
        // Checked first, so free books open even offline or without a token.
        if (book.isFreelyAvailable) {
            completion(BookOpeningPolicy.ALLOW)
            return
        }
        // Being offline is reported as a network error before the token is looked at.
        if (!networkStateProvider.isInternetConnectionAvailable) {
            completion(BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NETWORK_ERROR))
            return
        }
        // A missing token means no access, and no request is made.
        if (token == null) {
            completion(BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NO_ACCESS))
            return
        }
        val appconfig = AppconfigHolder.appconfig
        val url = downloadInfoUrl(book.guid, book.kind, appconfig?.bookPrefixUrl, appconfig?.albumPrefixUrl, appconfig?.playlistPrefixUrl)
        // No appconfig, or no prefix for the kind, is reported as a network error rather than as
        // missing access.
        if (url == null) {
            completion(BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NETWORK_ERROR))
            return
        }
        val download = downloadFactory.downloadToMemory(url)
        download.bearerToken = token
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                val status = download.httpStatusCode
                Log.debug { "Access check for ${book.guid}: $status" }
                completion(
                    when {
                        // E.g. 200 allows, 403 gives NO_ENTITLEMENTS, 401 or 404 gives NO_ACCESS,
                        // and 500 or a failed transfer with status 0 gives NETWORK_ERROR. A 2xx
                        // status without success also falls through to NETWORK_ERROR.
                        success && status / 100 == 2 -> BookOpeningPolicy.ALLOW
                        status == 403 -> BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NO_ENTITLEMENTS)
                        status / 100 == 4 -> BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NO_ACCESS)
                        else -> BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NETWORK_ERROR)
                    },
                )
            }
        }
        downloadQueue.queueDownload(download)
    }
}
