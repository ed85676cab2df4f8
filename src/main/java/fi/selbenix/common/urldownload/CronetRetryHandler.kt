/*
 * Decides how a failed or cookie-setting Cronet download is re-issued: each method returns a
 * closure that the caller runs to start a fresh request from the factory, or null when no new
 * attempt applies. Every new request gets this same handler, so the retry counter lasts across all
 * attempts of one download.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import fi.selbenix.common.tryCatch
import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UrlResponseInfo

class CronetRetryHandler(private val download: URLDownload, private val requestFactory: CronetRequestFactory) {

    private var retryCount: Int = 0

    /**
     * A negative setting on the download falls back to 3 retries, and 0 disables retrying
     * entirely.
     */
    private val maxRetryCount: Int = if (download.maxRetryCount >= 0) download.maxRetryCount else 3

    /**
     * The counter rises on every accepted retry, whichever branch is chosen, so range checks and
     * immediate retries also use up the budget.
     */
    fun retryRequest(error: CronetException?): (() -> Unit)? {
        if (retryCount < maxRetryCount) {
            retryCount++
            if (error is UnsatisfiableRangeException && download.checkForFullFileInNextRetry()) {
                Log.debug { "Checking if file already exists on disk in full" }
                return { requestFactory.request(download, this, true).start() }
            }
            if (error is NetworkException && error.immediatelyRetryable()) {
                Log.debug { "Retrying immediately" }
                return { requestFactory.request(download, this).start() }
            }

            return {
                // Back off linearly: 1, 3, 5, ... seconds
                val delayInSeconds = retryCount * 2L - 1L
                Log.debug { "Retrying after $delayInSeconds seconds." }
                tryCatch { Thread.sleep(delayInSeconds * 1000L) }
                requestFactory.request(download, this).start()
            }
        }

        return null
    }

    fun cookieRedirectRequest(info: UrlResponseInfo?): (() -> Unit)? {

        // A null info or a missing Set-Cookie header yields null, and this path never touches the
        // retry counter.
        val newCookies = info?.allHeaders?.get("Set-Cookie") ?: return null
        // Several values are joined, so ["a=1", "b=2"] becomes "a=1;b=2".
        val mergedValue = newCookies.joinToString(";")

        download.setRequestHeader("Cookie", mergedValue)
        return { requestFactory.request(download, this).start() }
    }

    fun isFullFileOnDisk(contentLength: Long): Boolean {
        // This is true only when the download asked for the full-file check and the reported
        // length is exactly 1.
        return download.checkForFullFileInNextRetry() && contentLength == 1L
    }
}
