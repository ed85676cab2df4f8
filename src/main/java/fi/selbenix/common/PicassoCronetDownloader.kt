/*
 * Supplies Picasso with image bytes fetched through a Cronet engine whose HTTP cache lives in a
 * subdirectory of the app's cache directory. create makes that directory, sizes the cache from the
 * volume it sits on and builds the engine. load then opens one connection per request, decides
 * from connectivity and Picasso's network policy whether caches may be used, and returns the
 * response stream to Picasso. shutdown stops the shared engine, and deleteLegacyPicassoCache
 * clears the directory used before the Cronet downloader.
 */
package fi.selbenix.common

import android.content.Context
import android.net.Uri
import com.squareup.picasso.Downloader
import com.squareup.picasso.Downloader.Response
import com.squareup.picasso.NetworkPolicy
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.chromium.net.CronetEngine

class PicassoCronetDownloader(
    private val cronetEngine: CronetEngine,
    private val networkStateProvider: NetworkStateProvider
) : Downloader {
    companion object {
        fun create(
            context: Context,
            networkStateProvider: NetworkStateProvider,
            cacheDirName: String = "picasso-cache-2"
        ): PicassoCronetDownloader {
            // Creating the directory, querying StatFs and building the engine all touch the disk,
            // so create must not run on the main thread.
            Assertions.assertNotMainThread()

            val cacheDirectory: File = cacheDir(context, cacheDirName)

            // Example: a 16 GB volume gives about 343 MB, which is clamped to 50 MB.
            val cacheSize: Long = calculateDiskCacheSize(cacheDirectory)
            val cronetEngine: CronetEngine = CronetFactory.create(
                context, false, cacheDirectory, cacheSize
            )

            return PicassoCronetDownloader(cronetEngine, networkStateProvider)
        }

        /**
         * This only removes "picasso-cache". create defaults to "picasso-cache-2", so the two do
         * not collide unless a caller passes the legacy name.
         */
        fun deleteLegacyPicassoCache(context: Context) {
            val legacyCacheDir = legacyCacheDir(context)
            if (legacyCacheDir.exists()) {
                Helpers.deleteDirectory(legacyCacheDir)
            }
        }
    }

    override fun load(uri: Uri?, networkPolicy: Int): Response {
        val connection: HttpURLConnection = cronetEngine.openConnection(URL(uri?.toString())) as HttpURLConnection

        val caches = useCaches(networkPolicy)
        connection.useCaches = caches

        connection.connect()

        val responseCode = connection.responseCode
        val responseMessage = connection.responseMessage
        // Any status of 300 or above closes the connection and is reported to Picasso as a
        // ResponseException carrying the code.
        if (responseCode >= 300) {
            connection.disconnect()
            throw Downloader.ResponseException("$responseCode $responseMessage", networkPolicy, responseCode)
        }

        // When the header is absent, the length reported to Picasso is 0.
        val contentLengthHeader: Long? = tryCatch {
            connection.getHeaderField("content-length")?.toLong()
        }

        // The loaded-from-cache flag is always false, even when Cronet answered from its own
        // cache.
        return Response(connection.inputStream, false, contentLengthHeader ?: 0)
    }

    /**
     * Caching is enabled when offline, for policy 0, for offline-only, or when the policy allows
     * both disk cache reads and writes.
     */
    private fun useCaches(networkPolicy: Int): Boolean {
        // A policy of 0 carries no flags. Example: NO_CACHE alone disables disk reads, so while
        // online caching is off.
        return (!networkStateProvider.isInternetConnectionAvailable || networkPolicy == 0 || NetworkPolicy.isOfflineOnly(
            networkPolicy
        ) || (NetworkPolicy.shouldReadFromDiskCache(networkPolicy) && NetworkPolicy.shouldWriteToDiskCache(
            networkPolicy
        )))
    }

    override fun shutdown() {
        tryCatch { cronetEngine.shutdown() }
    }
}

/**
 * These bounds clamp the cache size that calculateDiskCacheSize derives.
 */
private const val MIN_DISK_CACHE_SIZE = 5L * 1024 * 1024
private const val MAX_DISK_CACHE_SIZE = 50L * 1024 * 1024

/** The image cache directory [name] under the app's cache directory, made if missing. */
private fun cacheDir(context: Context, name: String): File =
    File(context.applicationContext.cacheDir, name).apply { mkdirs() }

/** About 2 % of the volume holding [dir], kept between 5 and 50 MB. */
private fun calculateDiskCacheSize(dir: File): Long {
    val size = tryCatch { android.os.StatFs(dir.absolutePath).let { it.blockCountLong * it.blockSizeLong } / 50 }
        ?: MIN_DISK_CACHE_SIZE
    // Example: a 200 MB volume gives 4 MB, which is raised to the 5 MB minimum.
    return size.coerceIn(MIN_DISK_CACHE_SIZE, MAX_DISK_CACHE_SIZE)
}

/** Where the image cache was kept before the Cronet downloader. */
private fun legacyCacheDir(context: Context): File = File(context.applicationContext.cacheDir, "picasso-cache")
