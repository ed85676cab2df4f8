/*
 * Resolves protected URLs: each given URL is fetched through the download queue, with a bearer
 * header when a token is supplied, and the JSON body is read for the URL it carries. protectedUrl
 * first gets a token from the token provider, then hands a one-item, prioritized batch to
 * protectedUrls. protectedUrls zips the per-URL results back into a list in the order of its
 * input.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.extensions.token
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.unsafeCast
import io.reactivex.Single
import java.net.URL

internal class ProtectedUrlFetch(private val tokenProvider: TokenProvider, downloadQueue: IUrlDownloadQueue) {
    private val urlSingleFactory = URLSingleFactory.make(downloadQueue)
    private val gson = GsonProvider.defaultGson

    fun protectedUrl(url: URL): Single<URL> {
        return tokenProvider.token(TokenProvider.RequestReason.NoToken(), TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD)
            .flatMap { tokenOptional ->
                val bearerToken = tokenOptional.value ?: throw Exception("No token available")
                protectedUrls(urls = listOf(url), token = bearerToken, prioritized = true)
            }
            .map { it[0] }
    }

    fun protectedUrls(urls: List<URL>, token: String?, prioritized: Boolean = false): Single<List<URL>> {
        // Zip waits for every request, so a single failing URL fails the whole list.
        return Single.zip(urls.map { url ->
            val headers = if (token == null) null else mapOf("Authorization" to "Bearer $token")

            urlSingleFactory.makeMemorySingle(URLDownloadRequest(url = url, headers = headers, prioritized = prioritized)).flatMap {
                // Statuses 200 to 399 are accepted, so a 404 becomes BadHttpStatus for that URL.
                if (it.statusCode !in 200..399) {
                    Single.error(AudiobooksError.BadHttpStatus(url, it.statusCode))
                } else {
                    try {
                        val raw = String(it.bytes)
                        val response = gson.fromJson(raw, ProtectedUrlResponse::class.java)
                        // A null parse result, which Gson gives for an empty body, is reported as
                        // BadResponse with the raw text.
                        response?.let { res ->
                            Single.just(res.url)
                        } ?: Single.error(AudiobooksError.BadResponse(url, raw, it.statusCode))
                    } catch (e: Exception) {
                        Single.error(AudiobooksError.BadResponse(url, String(it.bytes), it.statusCode, e))
                    }
                }
            }
        }) { results -> results.map { it.unsafeCast<URL>() } }
    }
}
