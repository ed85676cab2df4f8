/*
 * Builds the ExoPlayer offline download stack: a DownloadManager that fetches over Cronet and
 * stores track data in a SimpleCache under trackContentsDirectory. The manager, the HTTP data
 * source factory and the cache are returned together so callers can reuse the same factory and
 * cache. The cache and the download index share one ExoDatabaseProvider.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.ext.cronet.CronetDataSource
import com.google.android.exoplayer2.ext.cronet.CronetEngineWrapper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine

object DownloadManagerFactory {
    fun create(context: Context, trackContentsDirectory: File): Triple<DownloadManager, HttpDataSource.Factory, Cache> {
        val databaseProvider = ExoDatabaseProvider(context)
        val cronetDataSourceFactory = CronetDataSource.Factory(
            CronetEngineWrapper(CronetEngine.Builder(context).build()),
            Executors.newSingleThreadExecutor()
        )
        // SimpleCache locks its directory, so create must not run twice for one directory while
        // the first cache is alive. NoOpCacheEvictor never evicts, so tracks stay until they are
        // removed.
        val cache = SimpleCache(trackContentsDirectory, NoOpCacheEvictor(), databaseProvider)
        // This executor runs each command directly on the calling thread.
        val downloadManager = DownloadManager(context, databaseProvider, cache, cronetDataSourceFactory, Executor { command -> command.run() }).apply {
            // Only one download runs at a time, and the rest wait in the queue.
            maxParallelDownloads = 1
        }
        return Triple(downloadManager, cronetDataSourceFactory, cache)
    }
}
