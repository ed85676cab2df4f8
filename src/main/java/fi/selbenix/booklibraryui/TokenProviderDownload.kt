/*
 * Runs a URL download that needs a bearer token and reports the outcome either as a Kovenant
 * promise or as an RxJava Single. Both entry points feed one chain: ask the token provider for a
 * token, build a download from the supplied factory, attach the token and a completion listener,
 * and queue it. The listener sorts the HTTP status, and on 403 or any other 4xx except 404 it asks
 * for a token again with a reason naming the failure and repeats the download once, with
 * didCheckForAccess blocking a second retry.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class TokenProviderDownload(
    private val tokenProvider: TokenProvider,
    private val downloadQueue: IUrlDownloadQueue
) {
    /**
     * Used only when the provider gives no token on the first attempt; when a retry gets no token,
     * the earlier download error is passed on instead.
     */
    object NoTokenException : Exception()
    data class UnknownException(val httpStatusCode: Int) : Exception()
    object NotFoundException : Exception()

    fun perform(
        provideDownload: () -> URLDownload,
        trigger: TokenProvider.TokenRequestTrigger
    ): Promise<URLDownload, Exception> {
        val deferred = deferred<URLDownload, Exception>()
        /**
         * The first request always gives NoToken as its reason, with no prior exception and no
         * access check done yet.
         */
        perform(provideDownload, TokenProvider.RequestReason.NoToken(), trigger, DeferredResolvable(deferred))
        return deferred.promise
    }

    fun performToSingle(
        provideDownload: () -> URLDownload,
        trigger: TokenProvider.TokenRequestTrigger
    ): Single<URLDownload> {
        val subject: SingleSubject<URLDownload> = SingleSubject.create()
        perform(provideDownload, TokenProvider.RequestReason.NoToken(), trigger, SingleResolvable(subject))
        return subject
    }

    private fun perform(
        provideDownload: () -> URLDownload,
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        resolvable: Resolvable<URLDownload, Exception>,
        exception: Exception? = null,
        didCheckForAccess: Boolean = false
    ) {
        // The download is built only after the provider calls back, so nothing is queued until a
        // token exists.
        tokenProvider.token(reason, trigger) { token ->
            if (token != null) {
                perform(provideDownload, trigger, token, resolvable, didCheckForAccess)
            } else {
                resolvable.reject(exception ?: NoTokenException)
            }
        }
    }

    private fun perform(
        provideDownload: () -> URLDownload,
        trigger: TokenProvider.TokenRequestTrigger,
        token: String,
        resolvable: Resolvable<URLDownload, Exception>,
        didCheckForAccess: Boolean
    ) {
        // provideDownload runs once per attempt, so a retry sends a fresh download rather than one
        // whose listener already fired.
        val download = provideDownload()
        download.bearerToken = token
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, e: kotlin.Exception?) {
                // Worked for every branch: a 401 finishing with no exception becomes
                // UnknownException(401).
                val ex = e ?: UnknownException(download.httpStatusCode)

                if (!success) {
                    resolvable.reject(ex)
                } else if (download.httpStatusCode / 100 == 2) {
                    // Integer division groups statuses by class, so 200 and 204 both give 2 and
                    // resolve.
                    resolvable.resolve(download)
                } else if (download.httpStatusCode == 304) {
                    resolvable.resolve(download)
                } else if (download.httpStatusCode == 403) {
                    // 403 retries with NoEntitlements, while other 4xx codes such as 401 retry
                    // with NoAccess further down.
                    checkForAccessIfNeeded(provideDownload, TokenProvider.RequestReason.NoEntitlements(), trigger, resolvable, ex, didCheckForAccess)
                } else if (download.httpStatusCode == 404) {
                    resolvable.reject(NotFoundException)
                } else if (download.httpStatusCode / 100 == 4) {
                    // 404 is matched just above, so it is rejected with NotFoundException and
                    // never retried.
                    checkForAccessIfNeeded(provideDownload, TokenProvider.RequestReason.NoAccess, trigger, resolvable, ex, didCheckForAccess)
                } else {
                    // 1xx, 5xx and 3xx codes other than 304 end here without a retry.
                    resolvable.reject(ex)
                }
            }
        }
        downloadQueue.queueDownload(download)
    }

    private fun checkForAccessIfNeeded(
        provideDownload: () -> URLDownload,
        requestReason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        resolvable: Resolvable<URLDownload, Exception>,
        exception: Exception,
        didCheckForAccess: Boolean
    ) {
        // Worked case: a first 401 asks for a new token with NoAccess and downloads again with the
        // flag set, and a second 401 then reaches the else branch and rejects with the second
        // download's error.
        if (!didCheckForAccess) {
            perform(provideDownload, requestReason, trigger, resolvable, exception, true)
        } else {
            resolvable.reject(exception)
        }
    }
}
