/*
 * Fetches the library content feed with etag caching into a temp file and moves it over the real
 * file on success. It then refreshes ratings and reports the feed result through the completion.
 * If either download succeeded, the report waits until the feed holder has reloaded. setUrl must
 * be called before download. When offline, both steps are treated as failed.
 */
package fi.selbenix.booklibraryui

import android.content.SharedPreferences
import fi.selbenix.booklibraryui.feed.LibraryContentFeed
import fi.selbenix.booklibraryui.feed.LibraryContentFeedHolder
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL
import nl.komponents.kovenant.ui.successUi

internal class LibraryContentFeedDownload(
    private val libraryContentFeedFile: File,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>>,
    private val networkStateProvider: NetworkStateProvider
) {
    /**
     * The temp file sits next to the real file, so a partial download never replaces the live
     * feed.
     */
    private val libraryContentFeedTempFile =
        File(libraryContentFeedFile.parent, libraryContentFeedFile.name + ".temp")
    /**
     * This is assigned only by setUrl, and calling download() first throws.
     */
    private lateinit var download: EtagDownload

    fun setUrl(url: URL) {
        val download = downloadFactory.downloadToFile(url, libraryContentFeedTempFile)

        this.download = EtagDownload(download, downloadQueue)
    }

    fun download(completion: (EtagDownload.Result) -> Unit) {
        // When offline, the ratings check also sees no connection, so handleResponse gets FAILED
        // twice and completes with FAILED without reloading.
        if (!networkStateProvider.isInternetConnectionAvailable) {
            Log.debug { "Not downloading feed, no internet connection available." }
            downloadRatingsIfNeeded(EtagDownload.Result.FAILED, completion)
            return
        }
        download.download(object : EtagDownload.Delegate {
            override var etag: String?
                get() =
                    if (LibraryContentFeedHolder.hasLibraryContentFeed) {
                        preferences.getString("almatalentkirjatappcontentfeedetag", null)
                    } else {
                        null
                    }
                set(etag) {
                    preferences.edit().putString("almatalentkirjatappcontentfeedetag", etag).apply()
                }

            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                if (result == EtagDownload.Result.SUCCESS) {
                    // A failed rename is only logged, and the SUCCESS result is still passed on.
                    if (!libraryContentFeedTempFile.renameTo(libraryContentFeedFile)) {
                        Log.warn { "Could not rename feed file" }
                    }
                }
                downloadRatingsIfNeeded(result, completion)
            }
        })
    }

    private fun downloadRatingsIfNeeded(
        feedDownloadResult: EtagDownload.Result,
        completion: (EtagDownload.Result) -> Unit
    ) {
        // Connectivity is checked again because this is also reached after the feed download
        // finishes.
        if (!networkStateProvider.isInternetConnectionAvailable) {
            Log.debug { "Not downloading ratings, no internet connection available." }
            handleResponse(
                feedDownloadResult,
                EtagDownload.Result.FAILED, completion
            )
            return
        }
        // A missing ratings provider, or a refresh that returns null, yields a null ratings
        // result, which handleResponse treats like a failure. successUi runs its handler on the UI
        // thread.
        ratingsProvider.get { optional ->
            val promise = optional.value?.refresh() ?: run {
                null
            }
            promise?.successUi { ratingsDownloadResult ->
                handleResponse(
                    feedDownloadResult,
                    ratingsDownloadResult, completion
                )
            } ?: run {
                handleResponse(
                    feedDownloadResult,
                    null, completion
                )
            }
        }
    }

    /**
     * The completion always receives the feed result, never the ratings result. For example, if
     * the feed FAILED but ratings reached SUCCESS, the holder still reloads and the completion
     * then gets FAILED.
     */
    internal fun handleResponse(
        feedDownloadResult: EtagDownload.Result,
        ratingsDownloadResult: EtagDownload.Result?,
        completion: (EtagDownload.Result) -> Unit
    ) {
        when {
            feedDownloadResult == EtagDownload.Result.SUCCESS || ratingsDownloadResult == EtagDownload.Result.SUCCESS -> {
                // Complete only once the holder has reloaded the updated feed
                LibraryContentFeedHolder.addListener(object : (LibraryContentFeed?) -> Unit {
                    override fun invoke(libraryContentFeed: LibraryContentFeed?) {
                        completion(feedDownloadResult)
                        LibraryContentFeedHolder.removeListener(this)
                    }
                })
                LibraryContentFeedHolder.libraryContentFeedUpdated()
            }
            else -> completion(feedDownloadResult)
        }
    }
}
