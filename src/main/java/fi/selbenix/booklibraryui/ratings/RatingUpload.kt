/*
 * Posts a user's rating for one book as a JSON body to the prefix URL extended by the book's guid.
 * The request goes through TokenProviderDownload, and the outcome is reduced to a Promise that
 * carries no value or error detail. setPrefixUrl has to be called before sendRating, because the
 * URL is built from prefixUrl.
 */
package fi.selbenix.booklibraryui.ratings

import android.net.Uri
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Guid
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import kotlin.text.Charsets
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import org.json.JSONObject

class RatingUpload(
    private val downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    tokenProvider: TokenProvider
) {
    private var prefixUrl: URL? = null
    private val tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)

    fun setPrefixUrl(prefixUrl: URL) {
        this.prefixUrl = prefixUrl
    }

    fun sendRating(guid: Guid, rating: Int): Promise<Unit, Unit> {
        val promise = deferred<Unit, Unit>()
        // The request is wrapped in a lambda, so it is built only when perform invokes it and
        // reads prefixUrl at that time.
        val provideDownload = {
            val url =
                Uri.parse(prefixUrl.toString()).buildUpon().appendPath(guid.toString()).build()
            val download = downloadFactory.downloadToMemory(URL(url.toString()))
            download.requestMethod = URLDownload.RequestMethod.POST
            download.uploadContentType = "application/json"
            val json: JSONObject? = try {
                JSONObject().put("rating", rating)
            } catch (e: Exception) {
                null
            }
            download.bytesToUpload = json.toString().toByteArray(Charsets.UTF_8)
            download
        }
        // Both outcomes arrive on the UI thread and are mapped to Unit, so callers learn only
        // whether the post succeeded.
        tokenProviderDownload.perform(
            provideDownload,
            TokenProvider.TokenRequestTrigger.USER_RATINGS_POST
        ).successUi {
            promise.resolve(Unit)
        }.failUi {
            promise.reject(Unit)
        }
        return promise.promise
    }
}
