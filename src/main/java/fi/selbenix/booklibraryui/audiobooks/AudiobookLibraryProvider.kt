/*
 * Builds the AudiobookLibrary and all of its dependencies at startup. The shared pieces are
 * published through Provider and the library itself through library. Everything is stored in
 * directories under libraryLocation, and a legacy library directory found there is deleted first.
 * The download queue, the download components, the license store and the offline track manager
 * feed the TrackStore, which both the library and the media item provider read. startupEvent
 * replays to late subscribers, so they still see an optional LibraryDeleted followed by
 * completion.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.AdsPrivateApi
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownloadQueue
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object AudiobookLibraryProvider {
    /**
     * Stays null until initializeLibrary reaches its end, and only this object can assign it.
     */
    public var library: AudiobookLibrary? = null
        private set

    private val startupEventPublisher = ReplaySubject.create<StartupEvent>()
    val startupEvent: Observable<StartupEvent> = this.startupEventPublisher

    fun initializeLibrary(
        context: Context,
        adManager: AdManager,
        tokenProvider: TokenProvider,
        externalUrlProvider: ExternalUrlProvider,
        libraryLocation: File = context.filesDir,
    ): AudiobookLibrary {
        // Stored before any of the components below is constructed.
        Provider.tokenProvider.set(tokenProvider)

        DimensionProvider.configure(context)

        val audiobooksDirectory: File = FileProvider.audiobooksDirectory(libraryLocation)
        // The directory listing is printed only at log level 5 or above.
        if (Log.level >= 5) {
            DebugUtils.printContentsOfDirectory(audiobooksDirectory)
        }

        // delete old library if it exists
        val oldAudiobooksDirectory: File = FileProvider.legacyAudiobooksDirectory(libraryLocation)
        // The whole legacy directory is removed, and LibraryDeleted tells subscribers that the old
        // library no longer exists.
        if (oldAudiobooksDirectory.exists()) {
            Log.debug { "Incompatible audiobook library detected, deleting everything..." }
            Helpers.deleteDirectory(oldAudiobooksDirectory)
            this.startupEventPublisher.onNext(StartupEvent.LibraryDeleted)
        }

        val downloadQueue = URLDownloadQueue("fi.selbenix.audiobooks.downloads", context, AdsPrivateApi.appdataNetworking(adManager))
        // Downloads through this queue, which the cover image store and the protected URL fetch
        // share, run one at a time.
        downloadQueue.setMaxConcurrentDownloads(1)

        val uiExecutor: Executor = ExecutorPool.uiExecutor
        val fileSystemExecutor: Executor = ExecutorPool.fsExecutor
        val codeExecutor: Executor = ExecutorPool.cpuExecutor
        // Each call creates a new single-thread executor, so work given to the offline license
        // store runs one task at a time in submission order.
        val codeExecutorExoPlayer: Executor = Executors.newSingleThreadExecutor()

        val downloadTempDirectory: File = FileProvider.downloadTempDirectory(libraryLocation)
        val coverImagesDirectory: File = FileProvider.coverImageDirectory(libraryLocation)
        val coverImageStore = CoverImageStore(coverImagesDirectory, downloadTempDirectory, downloadQueue)
        Provider.coverImageStore.set(coverImageStore)

        val trackContentsDirectory: File = FileProvider.trackContentsDirectory(libraryLocation)
        val downloadManagerComponents = DownloadManagerFactory.create(context, trackContentsDirectory)
        // Destructured into the download manager, the upstream data source factory and the cache,
        // which the license, offline and playback pieces below all share.
        val (downloadManager, exoPlayerDataSourceFactory, exoPlayerCache) = downloadManagerComponents

        val drmSessionManagerFactory = DrmSessionManagerFactory(externalUrlProvider, exoPlayerDataSourceFactory)
        Provider.drmSessionManagerFactory.set(drmSessionManagerFactory)

        val protectedUrlFetch = ProtectedUrlFetch(tokenProvider, downloadQueue)

        val licenseDirectory: File = FileProvider.licenseDirectory(libraryLocation)
        val offlineLicenseStore = OfflineLicenseStore(licenseDirectory, exoPlayerDataSourceFactory, drmSessionManagerFactory, tokenProvider, codeExecutorExoPlayer, uiExecutor)
        Provider.offlineLicenseStore.set(offlineLicenseStore)

        val offlineTrackManager = OfflineTrackManager(downloadManager, protectedUrlFetch, offlineLicenseStore, Schedulers.from(uiExecutor))

        val cacheDataSourceFactory = CacheDataSource.Factory()
        cacheDataSourceFactory.setCache(exoPlayerCache)
        cacheDataSourceFactory.setUpstreamDataSourceFactory(exoPlayerDataSourceFactory)
        // With a null sink factory, CacheDataSource reads cached data but writes nothing fetched
        // upstream into the cache.
        cacheDataSourceFactory.setCacheWriteDataSinkFactory(null)
        Provider.cacheDataSourceFactory.set(cacheDataSourceFactory)

        // TrackStates combines the download index with offline track events, and the metadata
        // files are handled on the file-system executor.
        val trackStore = TrackStore(
            trackStates = TrackStates(
                downloadIndex = downloadManager.downloadIndex,
                offlineTrackEvents = offlineTrackManager.offlineTrackEvents,
            ),
            trackMetadataStore = TrackMetadataStore(
                trackMetadataFileDir = FileProvider.trackMetadataContentsDirectory(libraryLocation),
                collectionMetadataFileDir = FileProvider.albumMetadataContentsDirectory(libraryLocation),
                fileSystemExecutor = fileSystemExecutor,
            ),
            coverImageStore = coverImageStore,
            offlineTrackManager = offlineTrackManager,
        )

        Provider.mediaItemProvider.set(MediaItemProvider(trackStore, downloadManager.downloadIndex, protectedUrlFetch, offlineLicenseStore, codeExecutor))

        // The UI executor serves as the library's main-thread executor, so loaded books and the
        // loading completion arrive there.
        val library = AudiobookLibrary(
            audiobooksDirectory = audiobooksDirectory,
            audiobookFactory = AudiobookFactory(trackStore, coverImageStore),
            fileSystemExecutor = fileSystemExecutor,
            mainThreadExecutor = uiExecutor,
            context = context,
            trackStore = trackStore,
        )

        // Registered before the library is exposed through library, so the listener is already in
        // place when callers obtain the library.
        library.addPlayerAnalyticsEventListener(BillingAnalyticsLogger(adManager))

        NotificationUtils.configureNotificationChannel(context)
        PlayingNotificationBuilder.configure(uiExecutor, codeExecutor)
        Blur.configure(uiExecutor, codeExecutor)

        // Assigned only after construction and configuration are done, and a repeated call
        // replaces the previous library.
        this.library = library

        // Once completed, the ReplaySubject replays its past events and completion to new
        // subscribers, and anything emitted by a later call is not delivered.
        this.startupEventPublisher.onComplete()

        return library
    }
}
