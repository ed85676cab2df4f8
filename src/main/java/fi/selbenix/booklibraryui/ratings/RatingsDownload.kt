/*
 * Fetches two feeds below one base URL, the rating summaries and the user's own ratings, each into
 * its own file through an EtagDownload, and reports one combined result. setPrefixUrl must run
 * first to build the downloads. download then starts both, keeping each feed's etag under its own
 * preferences key. checkResults merges the two outcomes once both are known.
 */
package fi.selbenix.booklibraryui.ratings

import android.content.SharedPreferences
import android.net.Uri
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

internal class RatingsDownload(
    private val ratingsFeedFile: File,
    private val userRatingsFeedFile: File,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
) {
    /**
     * All three stay null until setPrefixUrl runs; until then download's safe calls start nothing
     * and completion is never invoked.
     */
    private var ratingsDownload: EtagDownload? = null
    private var userRatingsDownload: URLDownload? = null
    private var userRatingsEtagDownload: EtagDownload? = null

    fun setPrefixUrl(prefixUrl: URL) {
        ratingsDownload = EtagDownload(
            downloadFactory.downloadToFile(
                URL(
                    Uri.parse(prefixUrl.toString())
                        .buildUpon()
                        .appendPath("summaries")
                        .build()
                        .toString()
                ),
                ratingsFeedFile
            ),
            downloadQueue
        )
        userRatingsDownload = downloadFactory.downloadToFile(
            URL(
                Uri.parse(prefixUrl.toString())
                    .buildUpon()
                    .appendPath("by-user")
                    .build()
                    .toString()
            ),
            userRatingsFeedFile
        )
        // The plain URLDownload is also kept in userRatingsDownload so that download can put the
        // bearer token on it before each run.
        userRatingsEtagDownload = EtagDownload(userRatingsDownload!!, downloadQueue)
    }

    fun download(useRatingsEtag: Boolean, useUserRatingsEtag: Boolean, token: String?, completion: (EtagDownload.Result) -> Unit) {
        val preferences = this.preferences
        // Both results are captured by the two delegates; whichever callback finishes second sees
        // both non-null and triggers completion.
        var ratingsDownloadResult: EtagDownload.Result? = null
        // Without a token the user ratings are not downloaded, so that part counts as failed.
        var userRatingsDownloadResult: EtagDownload.Result? = if (token != null) null else EtagDownload.Result.FAILED
        ratingsDownload?.download(
            object : EtagDownload.Delegate {
                // Returns the stored etag only when the caller asks for it, so passing false
                // leaves the stored value unused for this run; the setter still saves whatever
                // etag it is given.
                override var etag: String?
                    get() = if (useRatingsEtag) preferences.getString(KEY_RATINGS_FEED_ETAG, null) else null
                    set(value) { preferences.edit().putString(KEY_RATINGS_FEED_ETAG, value).apply() }

                override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                    ratingsDownloadResult = result
                    checkResults(ratingsDownloadResult, userRatingsDownloadResult, completion)
                }
            }
        )
        if (token != null) {
            // The token is set again on every call, replacing one from an earlier run.
            userRatingsDownload?.setBearerToken(token)
            userRatingsEtagDownload?.download(
                object : EtagDownload.Delegate {
                    override var etag: String?
                        get() = if (useUserRatingsEtag) preferences.getString(KEY_USER_RATINGS_FEED_ETAG, null) else null
                        set(value) { preferences.edit().putString(KEY_USER_RATINGS_FEED_ETAG, value).apply() }

                    override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                        userRatingsDownloadResult = result
                        checkResults(ratingsDownloadResult, userRatingsDownloadResult, completion)
                    }
                }
            )
        }
    }

    /**
     * Merges with SUCCESS ranked over NOT_MODIFIED, and NOT_MODIFIED over FAILED: SUCCESS and
     * FAILED give SUCCESS, NOT_MODIFIED and FAILED give NOT_MODIFIED, and two FAILED give FAILED.
     * With no token the user side is preset to FAILED, so the ratings feed alone decides.
     */
    private fun checkResults(ratingsDownloadResult: EtagDownload.Result?, userRatingsDownloadResult: EtagDownload.Result?, completion: (EtagDownload.Result) -> Unit) {
        if (ratingsDownloadResult != null && userRatingsDownloadResult != null) {
            completion(
                if (ratingsDownloadResult == EtagDownload.Result.SUCCESS || userRatingsDownloadResult == EtagDownload.Result.SUCCESS) {
                    EtagDownload.Result.SUCCESS
                } else if (ratingsDownloadResult == EtagDownload.Result.NOT_MODIFIED || userRatingsDownloadResult == EtagDownload.Result.NOT_MODIFIED) {
                    EtagDownload.Result.NOT_MODIFIED
                } else {
                    EtagDownload.Result.FAILED
                }
            )
        }
    }

    companion object {
        const val KEY_RATINGS_FEED_ETAG = "booklibraryuiratingsfeedetag"
        const val KEY_USER_RATINGS_FEED_ETAG = "booklibraryuiuserratingsfeedetag"
    }
}
