/*
 * Keeps rating summaries and the user's own ratings in memory, loaded from the two feed files that
 * RatingsDownload writes. The constructor starts a disk load. refresh waits until that first load
 * has been applied, then downloads and, on SUCCESS, re-reads both files before resolving its
 * promise. File reads and deletes run on backgroundExecutor, while field updates from loads happen
 * on mainExecutor. A cancel token lets clearUserRatings stop an in-flight refresh from putting
 * user ratings back.
 */
package fi.selbenix.booklibraryui.ratings

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.FileProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.shared.TokenProvider
import java.net.URL
import java.util.concurrent.Executor
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.successUi

class RatingsProvider(
    context: Context,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    preferences: SharedPreferences,
    private val tokenProvider: TokenProvider,
    private val gson: Gson,
    private val backgroundExecutor: Executor,
    private val mainExecutor: Executor,
    private val bookLibraryHolder: BookLibraryHolder,
) {
    private val ratingsFeedFile = FileProvider.ratingsFeedFile(context, context.filesDir)
    private val userRatingsFeedFile = FileProvider.userRatingsFeedFile(context, context.filesDir)
    private val ratingsDownload = RatingsDownload(ratingsFeedFile, userRatingsFeedFile, downloadFactory, downloadQueue, preferences)
    private val ratingUpload = RatingUpload(downloadFactory, downloadQueue, tokenProvider)
    /**
     * Set true once, after the first disk load; refresh hands its download to this wrapper so that
     * the etag flags reflect what was cached.
     */
    private val cachedRatingsLoaded = ProviderSingleWrapper<Boolean>()

    private var ratingsSummaries: RatingsSummariesResponse? = null
    private var userRatings: Map<Guid, Int>? = null
    private var cancelToken: ProviderSingleWrapper<Boolean>? = null

    init {
        loadCachedSummaries()
    }

    /**
     * A rating exists if either part does: no summary but a user rating of 4 gives Rating(null,
     * 4), and neither part gives null.
     */
    fun rating(guid: Guid): Rating? {
        val summary = ratingsSummaries?.summaries?.get(guid)
        val myRating = userRatings?.get(guid)
        return if (summary != null || myRating != null) {
            Rating(summary, myRating)
        } else {
            null
        }
    }

    fun setPrefixUrl(prefixUrl: URL) {
        ratingsDownload.setPrefixUrl(prefixUrl)
        ratingUpload.setPrefixUrl(prefixUrl)
    }

    fun refresh(): Promise<EtagDownload.Result, Unit> {
        val deferredRefresh = deferred<EtagDownload.Result, Unit>()
        cachedRatingsLoaded.get {
            downloadRatingsSummaries(deferredRefresh)
        }
        return deferredRefresh.promise
    }

    fun clearUserRatings() {
        // Marks any pending load as cancelled; when that load reaches the main executor, it calls
        // clearUserRatings again instead of applying the user ratings it read.
        cancelToken?.set(true)
        userRatings = null
        backgroundExecutor.execute {
            userRatingsFeedFile.delete()
        }
    }

    fun postRating(guid: Guid, rating: Int): Promise<Unit, Unit> {
        return ratingUpload.sendRating(guid, rating) successUi {
            updateInMemoryRating(guid, rating)
            refreshRatingsWithLibraryUpdate()
        }
    }

    private fun updateInMemoryRating(guid: Guid, myRating: Int) {
        // If userRatings is null the chain stays null, so the new rating shows up only after the
        // refresh below reloads the feed.
        userRatings = userRatings?.toMutableMap()?.apply {
            put(guid, myRating)
        }
        bookLibraryHolder.getBookLibrary()?.let {
            bookLibraryHolder.notifyListenersOnLibraryUpdated(it)
        }
    }

    private fun refreshRatingsWithLibraryUpdate() {
        refresh() successUi {
            if (it == EtagDownload.Result.SUCCESS) {
                bookLibraryHolder.getBookLibrary()?.let {
                    bookLibraryHolder.notifyListenersOnLibraryUpdated(it)
                }
            }
        }
    }

    private fun downloadRatingsSummaries(deferred: Deferred<EtagDownload.Result, Unit>) {
        // A fresh token per download replaces the previous one, so clearUserRatings cancels only
        // the latest.
        cancelToken = ProviderSingleWrapper()
        // A null token makes RatingsDownload skip the user feed. Etags are used only for feeds
        // already held in memory, so after clearUserRatings the user feed is fetched without one.
        tokenProvider.token(
            TokenProvider.RequestReason.NoToken(),
            TokenProvider.TokenRequestTrigger.USER_RATINGS_GET
        ) { token ->
            ratingsDownload.download(
                useRatingsEtag = ratingsSummaries != null,
                useUserRatingsEtag = userRatings != null,
                token = token
            ) {
                // At least one feed returned SUCCESS, so both files are re-read before resolving;
                // NOT_MODIFIED or FAILED resolve at once.
                if (it == EtagDownload.Result.SUCCESS) {
                    loadCachedSummaries(deferred, it)
                } else {
                    deferred.resolve(it)
                }
            }
        }
    }

    private fun loadCachedSummaries(deferred: Deferred<EtagDownload.Result, Unit>? = null, downloadResult: EtagDownload.Result? = null) {
        backgroundExecutor.execute {
            var loadedRatings: RatingsSummariesResponse? = null
            val json = Helpers.loadStringFromDisk(ratingsFeedFile)
            // A parse exception leaves the value null, and a null value below keeps the previous
            // in-memory data in place.
            try {
                loadedRatings = gson.fromJson(json, RatingsSummariesResponse::class.java)
            } catch (_: Exception) {
                // loadedRatings will be null
            }
            var loadedMyRatings: UserRatingsResponse? = null
            val myRatingsJson = Helpers.loadStringFromDisk(userRatingsFeedFile)
            try {
                loadedMyRatings = gson.fromJson(myRatingsJson, UserRatingsResponse::class.java)
            } catch (_: Exception) {
                // loadedMyRatings will be null
            }
            mainExecutor.execute {
                if (loadedRatings != null) {
                    ratingsSummaries = loadedRatings
                }
                // Reading and clearing the token means a cancellation is acted on by the first
                // load to reach this point.
                val token = cancelToken
                cancelToken = null
                if (token?.get() == true) {
                    clearUserRatings()
                } else if (loadedMyRatings != null) {
                    userRatings = loadedMyRatings.ratings
                }

                if (!cachedRatingsLoaded.isSet) {
                    cachedRatingsLoaded.set(true)
                }

                // Resolving after the fields are updated means refresh callers read the new
                // ratings; the init load passes no deferred and only fills the cache.
                if (downloadResult != null && deferred != null) {
                    deferred.resolve(downloadResult)
                }
            }
        }
    }
}
