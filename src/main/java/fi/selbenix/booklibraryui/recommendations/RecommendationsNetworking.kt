/*
 * Posts a recommendations request and returns the outcome as a Single. In customer mode, fetch
 * first waits for the token provider's callback. Otherwise it goes straight to download. download
 * builds the POST, runs it through EtagDownload with the caller's etag, and completes the subject
 * exactly once.
 */
package fi.selbenix.booklibraryui.recommendations

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.net.URL

/**
 * Posts a recommendations request to the service. Customer recommendations are personal, so they
 * are asked for with the user's token and not at all without one.
 */
class RecommendationsNetworking(
    private val url: URL,
    private val customerMode: Boolean,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val tokenProvider: TokenProvider,
    private val gson: Gson,
) {
    /**
     * Only the recommendations key is read. A missing key or a null list becomes an empty list
     * after parsing.
     */
    private data class Response(
        @SerializedName("recommendations")
        val recommendations: List<Recommendations>?,
    )

    fun fetch(requests: RecommendationsRequests, etag: String?): Single<RecommendationsResult> {
        /**
         * A SingleSubject lets the token callback, which may arrive later, complete the Single
         * that is returned right away.
         */
        val subject = SingleSubject.create<RecommendationsResult>()
        if (customerMode) {
            tokenProvider.token(TokenProvider.RequestReason.NoToken(), TokenProvider.TokenRequestTrigger.USER_RATINGS_GET) { token ->
                if (token == null) {
                    // Without a token no request is made, and the caller gets FAILED with a null
                    // etag.
                    subject.onSuccess(RecommendationsResult(emptyList(), null, EtagDownload.Result.FAILED))
                } else {
                    download(requests, etag, token, subject)
                }
            }
        } else {
            download(requests, etag, null, subject)
        }
        return subject
    }

    private fun download(requests: RecommendationsRequests, etag: String?, token: String?, subject: SingleSubject<RecommendationsResult>) {
        val download = downloadFactory.downloadToMemory(url)
        download.requestMethod = URLDownload.RequestMethod.POST
        download.uploadContentType = "application/json"
        download.bytesToUpload = requests.body.toByteArray()
        token?.let { download.setBearerToken(it) }
        // The delegate's etag starts as the caller's value. EtagDownload may replace it, and the
        // value read back at completion is the one reported.
        EtagDownload(download, downloadQueue).download(object : EtagDownload.Delegate {
            override var etag: String? = etag

            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                val recommendations = if (result == EtagDownload.Result.SUCCESS) {
                    try {
                        // A null parse result or null list still counts as SUCCESS, with an empty
                        // list.
                        gson.fromJson(download.responseAsUTF8String, Response::class.java)?.recommendations.orEmpty()
                    } catch (e: Exception) {
                        Log.warn(e)
                        // The early return skips the success path below, so a body that cannot be
                        // parsed completes the subject only once, as FAILED with a null etag.
                        subject.onSuccess(RecommendationsResult(emptyList(), null, EtagDownload.Result.FAILED))
                        return
                    }
                } else {
                    // NOT_MODIFIED and FAILED carry no lists, but they still report this.etag and
                    // the download's result.
                    emptyList()
                }
                subject.onSuccess(RecommendationsResult(recommendations, this.etag, result))
            }
        })
    }
}
