/*
 * Sends pending reading-list edits to a single URL and parses the reply as a ReadingListResponse.
 * update defines provideDownload, which TokenProviderDownload invokes to obtain the request it
 * performs with a token. Kovenant's successUi and failUi then complete a SingleSubject on the UI
 * thread. The private Gson copy adds the NewState and Date adapters, so edits go out with
 * "active"/"removed" strings and formatted dates.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson

import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.net.URL
import java.util.Date

import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class ReadingListSyncNetworking(
        private val url: URL,
        private val downloadFactory: UrlDownloadFactory,
        tokenProvider: TokenProvider,
        private val tokenProviderRequestTrigger: TokenProvider.TokenRequestTrigger,
        downloadQueue: IUrlDownloadQueue,
        gson: Gson
) {
    private val tokenProviderDownload: TokenProviderDownload
    private val gson: Gson

    init {
        this.gson = gson.newBuilder().apply {
            registerTypeAdapter(ReadingListEdit.NewState::class.java, NewStateParser())
            registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
        }.create()

        tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)
    }
    fun update(identifiedEdits: List<IdentifiedReadingListEdit>): Single<ReadingListResponse> {
        val outputSubject = SingleSubject.create<ReadingListResponse>()
        // Passed as a function reference, so TokenProviderDownload builds the download itself and
        // each invocation creates a new request.
        fun provideDownload(): URLDownload {
            val download = downloadFactory.downloadToMemory(url)
            // An empty edit list sends a bodyless GET that only fetches the list. Any edits turn
            // it into a POST carrying them.
            download.requestMethod = if(identifiedEdits.isNotEmpty()) URLDownload.RequestMethod.POST else URLDownload.RequestMethod.GET
            download.uploadContentType = "application/json"

            if(identifiedEdits.isNotEmpty()) {
                val json = try {
                    // Only the edit payloads are sent, with their identifiers stripped, wrapped
                    // together with the current time.
                    gson.toJson(ReadingListEdits(identifiedEdits.map { it.edit }, Date()))
                } catch (e: Exception) {
                    Log.warn(e)
                    null
                }
                // If serialization failed, the POST is still sent, just without a body.
                json?.toByteArray()?.let {
                    download.bytesToUpload = it
                }
            }

            return download
        }

        tokenProviderDownload.perform(::provideDownload, tokenProviderRequestTrigger)
                .successUi {
                    try {
                        // A response that fails to parse becomes a generic error, and the original
                        // exception is only logged.
                        outputSubject.onSuccess(gson.fromJson(it.responseAsUTF8String, ReadingListResponse::class.java))
                    } catch (e: Exception) {
                        Log.warn(e)
                        outputSubject.onError(Exception("parsing json failed"))
                    }
                }.failUi {
                    // The underlying failure reason is not passed on to subscribers.
                    outputSubject.onError(Exception("network request failed"))
                }

        return outputSubject
    }
}
