/*
 * Serves per-item metadata from a JSON cache on disk and refreshes it through etag-conditional
 * downloads. Disk reads, writes and deletes are queued on the background executor, and caller
 * callbacks are posted to the main executor. The cache directory holds <guid>.json and <guid>.etag
 * side by side. metadata() first returns the cached copy, then starts a download whose new etag is
 * saved as it arrives and whose success causes the JSON file to be read again. Parsing uses the
 * default Gson configuration plus a deserializer for RecommendationsRequests.
 */
package fi.selbenix.booklibraryui.metadata

import com.google.gson.Gson
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.RecommendationsDeserializer
import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

class BookMetadataProvider(
    private val bookPrefixUrl: URL,
    private val albumPrefixUrl: URL?,
    private val playlistPrefixUrl: URL?,
    private val cacheDir: File,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val downloadQueue: IUrlDownloadQueue,
    private val downloadFactory: UrlDownloadFactory
) {
    /**
     * Built once in init and reused for every cache read, including reads on the background
     * executor.
     */
    private val gson: Gson

    init {
        // Queued rather than run inline, so the constructor does no disk work on the calling
        // thread; a failed mkdirs is not checked.
        backgroundExecutor.execute {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
        }

        val gsonBuilder = GsonProvider.defaultGson.newBuilder()
        gsonBuilder.registerTypeAdapter(RecommendationsRequests::class.java, RecommendationsDeserializer())
        gson = gsonBuilder.create()
    }

    fun localMetadata(
        guid: Guid,
        localMetadata: (metadata: BookMetadata?) -> Unit
    ) {
        // Reads only the cache and never starts a download; the callback gets null when the file
        // is missing or cannot be parsed.
        backgroundExecutor.execute {
            Log.debug { "Loading cached metadata if it exists." }
            val cachedMetadata = loadMetadataFromDisk(guid)
            mainExecutor.execute { localMetadata(cachedMetadata) }
        }
    }

    fun metadata(
        guid: Guid,
        kind: MediaKind,
        cachedMetadata: (metadata: BookMetadata?) -> Unit,
        updatedMetadata: (metadata: BookMetadata?) -> Unit
    ) {
        backgroundExecutor.execute {
            Log.debug { "Loading cached metadata if it exists." }
            val cached = loadMetadataFromDisk(guid)
            // The cached result, possibly null, is posted before the etag is read, so callers can
            // show stale data while the refresh runs.
            mainExecutor.execute { cachedMetadata(cached) }

            // The etag is only loaded when cached metadata exists, so that an etag
            // without a metadata file doesn't prevent the metadata from being downloaded.
            var etag: String? = null
            if (cached != null) {
                //Once we have sent back the cached metadata, we will proceed to reload the metadata.
                etag = Helpers.loadStringFromDisk(metadataEtagFile(guid))
            } else {
                Log.debug { "No cached metadata, not loading etag." }
            }

            // With no cached file the etag stays null, so the download is not conditional and
            // fetches the full metadata.
            mainExecutor.execute { startMetadataDownload(guid, kind, etag, updatedMetadata) }
        }
    }

    fun removeCachedEntries(entriesToDelete: List<BookLibraryEntry>) {
        val guidsToDelete = entriesToDelete.map { it.guid }

        // Guids are collected on the caller's thread, and deletion happens later in the
        // background; a false result from delete for a missing file is ignored.
        backgroundExecutor.execute {
            for (guid in guidsToDelete) {
                val bookCacheFile = metadataFile(guid)
                val etagFile = metadataEtagFile(guid)

                bookCacheFile.delete()

                etagFile.delete()
            }
        }
    }

    private fun loadMetadataFromDisk(guid: Guid): BookMetadata? {
        // A missing file returns null here; a parse failure is logged and also returns null, so
        // callers see the same value for both cases.
        val json = Helpers.loadStringFromDisk(metadataFile(guid)) ?: return null
        try {
            val library = gson.fromJson(json, BookMetadataResponse::class.java)
            return library.metadata
        } catch (exception: Exception) {
            Log.error(exception)
        }

        return null
    }

    private fun startMetadataDownload(
        guid: Guid,
        kind: MediaKind,
        etag: String?,
        updatedMetadata: (metadata: BookMetadata?) -> Unit
    ) {
        Log.debug { "Starting metadata download." }
        // Only non-null etags are saved; a null value leaves any existing etag file as it is.
        val etagUpdate = { value: String? ->
            if (value != null) {
                backgroundExecutor.execute {
                    Helpers.saveStringToDisk(metadataEtagFile(guid), value)
                }
            }
        }
        val download = metadataDownload(guid, kind, etag).download(etagUpdate)
        // On SUCCESS the JSON just written to the metadata file is read again in the background
        // and delivered on the main executor. Any other result calls updatedMetadata(null)
        // directly on the thread that emits, without going through mainExecutor.
        download.subscribe { result, _ ->
            if (result == EtagDownload.Result.SUCCESS) {
                backgroundExecutor.execute {
                    val metadata = loadMetadataFromDisk(guid)
                    mainExecutor.execute { updatedMetadata(metadata) }
                }
            } else {
                updatedMetadata(null)
            }
        }
    }

    private fun metadataDownload(guid: Guid, kind: MediaKind, etag: String?): BookMetadataDownload {
        // Albums and playlists fall back to the book prefix when their own prefix is null, so
        // ALBUM with a null albumPrefixUrl downloads from bookPrefixUrl.
        val prefix = when (kind) {
            MediaKind.BOOK -> bookPrefixUrl
            MediaKind.ALBUM -> albumPrefixUrl ?: bookPrefixUrl
            MediaKind.PLAYLIST -> playlistPrefixUrl ?: bookPrefixUrl
        }
        return BookMetadataDownload(
            downloadQueue,
            downloadFactory,
            prefix,
            guid,
            metadataFile(guid),
            etag
        )
    }

    /**
     * Both files sit directly in cacheDir and are named by the guid's string form, the same form
     * the download uses in its remote file name.
     */
    private fun metadataFile(guid: Guid) = File(cacheDir, "$guid.json")
    private fun metadataEtagFile(guid: Guid) = File(cacheDir, "$guid.etag")
}
