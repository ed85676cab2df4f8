/*
 * Downloads one item, which is an epub, an audiobook or an edition, and reports its progress to a
 * single Listener. For an epub or an audiobook it first asks BookDownloadInfoDownload for download
 * info. If the server version differs, it may swap in a replacement object through
 * onVersionUpdated. It then hooks the item's own callbacks to the Listener and starts or resumes
 * the download based on the item's disk state. Editions go through the Editions presenter, and if
 * the presenter returns no handle the feed is refreshed once and the download retried. The
 * callbacks share the isCancelled flag, which cancel sets so that late info results are ignored.
 */
package fi.selbenix.booklibraryui.download

import fi.selbenix.booklibraryui.BookLibraryUrlProvider
import fi.selbenix.booklibraryui.Edition
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.ItemMetadata
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.Editions
import io.reactivex.disposables.Disposable
import java.util.UUID

class BookDownload(
    private val guid: Guid,
    private val kind: MediaKind,
    private val downloadRequirements: DownloadRequirements,
    private val isFreelyAvailable: Boolean,
    private var epub: Book? = null,
    private var audiobook: Audiobook? = null,
    private var downloadFullAudiobook: Boolean = true,
    private var edition: Edition? = null,
    private var editions: Editions? = null,
    private val listener: Listener,
) {
    /**
     * Subscription to the audiobook's event stream, set once the audiobook download is wired up;
     * dispose releases it.
     */
    private var audiobookDisposable: Disposable? = null

    /**
     * Handle returned by the edition presenter; it is cleared by every terminal edition callback
     * and by cancel, so non-null means an edition download may still be running.
     */
    private var downloadingEdition: Cancelable? = null
    /**
     * Null while no edition download is in progress; set to a placeholder when the edition is
     * about to start and replaced on every progress report, so callers can read the latest
     * progress after onDownloadProgress.
     */
    var editionLoadingState: Edition.LoadingState? = null
        private set

    /**
     * Set only by cancel and never reset, so a cancelled instance stays silent for any
     * download-info results that arrive afterwards.
     */
    private var isCancelled: Boolean = false

    interface Listener {
        /**
         * Returns the replacement object for a newer version, which is cast to Book or Audiobook;
         * null keeps the current object.
         */
        fun onVersionUpdated(book: Any): Any?
        fun onDownloadWillStart()
        fun onDownloadDidStart(book: Any)
        fun onDownloadProgress()
        fun onDownloadCompleted()
        fun onDownloadStopped()
        fun onDownloadFailed(failureReason: FailureReason)
        fun onChangedPresentationState()
    }

    /**
     * The check throws IllegalStateException unless an odd number of the three conditions hold, so
     * normally exactly one source is given; an edition only counts when editions is also present.
     */
    init {
        check((edition != null && editions != null) xor (epub != null) xor (audiobook != null))
    }

    /**
     * Starts the download for each non-null source in turn; the init check normally leaves just
     * one of them set.
     */
    fun startDownload() {
        epub?.let {
            startDownloadingEpub(guid, kind, it, listener)
        }
        audiobook?.let {
            startDownloadingAudiobook(guid, kind, it, listener)
        }
        edition?.let {
            startDownloadingEdition(it, listener)
        }
    }

    /**
     * Only ends the audiobook event subscription; it neither stops loading nor detaches the epub
     * or edition callbacks, which cancel handles in part.
     */
    fun dispose() {
        audiobookDisposable?.dispose()
    }

    private fun startDownloadingEpub(
        guid: Guid,
        kind: MediaKind,
        initialEpub: Book,
        listener: Listener,
    ) {
        // The info request is asynchronous from this method's point of view; its results come back
        // through the listener below, possibly after cancel.
        val downloadInfoDownload = BookDownloadInfoDownload(downloadRequirements)
        downloadInfoDownload.downloadInfoForGuid(
            guid,
            kind,
            isFreelyAvailable,
            object : BookDownloadInfoDownload.Listener {
                override fun onDownloadCompleted(downloadInfo: DownloadInfo, token: String) {
                    if (isCancelled) {
                        return
                    }

                    // Null means keep initialEpub: there is no local version, the versions match,
                    // or the listener supplied no replacement.
                    val unwrappedUpdatedEpub = updateEpubIfNeeded(initialEpub, downloadInfo, listener)

                    val epub = if (unwrappedUpdatedEpub != null) {
                        // The replacement is stored so that a later cancel stops the object
                        // actually being downloaded.
                        this@BookDownload.epub = unwrappedUpdatedEpub
                        unwrappedUpdatedEpub
                    } else {
                        initialEpub
                    }

                    listener.onDownloadDidStart(epub)
                    startDownloadingEpub(epub, guid, downloadInfo, listener)
                }

                override fun onDownloadFailed(failureReason: FailureReason) {
                    if (isCancelled) {
                        return
                    }

                    listener.onDownloadFailed(failureReason)
                }
            })
        // Sent after the info request has been issued, so a synchronous info callback would
        // deliver onDownloadDidStart before this.
        listener.onDownloadWillStart()
    }

    /**
     * Example: a local version of 2 against a server version of 3 asks the listener for a
     * replacement, while a local version of 3 against 3 returns null at once.
     */
    private fun updateEpubIfNeeded(
        epub: Book,
        downloadInfo: DownloadInfo,
        listener: Listener,
    ): Book? {
        val currentVersion = epub.version ?: return null
        return if (currentVersion != downloadInfo.version) {
            Log.debug { "Epub '${epub.guid}' updated, replacing" }
            listener.onVersionUpdated(epub) as Book?
        } else {
            null
        }
    }

    private fun startDownloadingEpub(
        epub: Book,
        guid: Guid,
        downloadInfo: DownloadInfo,
        listener: Listener,
    ) {
        // The key and iv are needed both to start and to resume, so either one being missing fails
        // before any callback is attached.
        val key = downloadInfo.key
        val iv = downloadInfo.iv
        if (key == null || iv == null) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("Missing key and/or iv"))
            return
        }

        // Replaces any listener already on the book, and maps its loading events one to one onto
        // this class's Listener.
        epub.listener = object : Book.Listener {
            override fun onChangedDiskState() {
                Log.verbose { "${epub.diskState}" }
            }

            override fun onChangedPresentationState() {
                Log.verbose { "${epub.presentationState}" }
                listener.onChangedPresentationState()
            }

            override fun onChangedLoadingState() {
                Log.verbose { "${epub.loadingState}" }
                listener.onDownloadProgress()
            }

            // Success of the book's own loading is the only way an undownloaded or partial epub
            // reaches onDownloadCompleted.
            override fun onSucceededLoading() {
                Log.verbose { "" }
                listener.onDownloadCompleted()
            }

            override fun onStoppedLoading() {
                Log.verbose { "" }
                listener.onDownloadStopped()
            }

            override fun onFailedLoading(error: Exception) {
                Log.error(error)
                listener.onDownloadFailed(FailureReason.BookDownloadFailed)
            }
        }

        // Any disk state other than the three handled ones starts nothing and reports nothing to
        // the Listener.
        when (epub.diskState) {
            // A fresh download needs the URL and version, while resuming a partial download uses
            // only the key and iv.
            Book.DiskState.UNDOWNLOADED -> epub.startDownload(downloadInfo.url, downloadInfo.version, key, iv)
            Book.DiskState.PARTIALLY_DOWNLOADED -> epub.continueDownload(key, iv)
            // An already downloaded epub is reported as completed at once, without loading.
            Book.DiskState.DOWNLOADED -> {
                Log.warn { "Book $guid already downloaded" }
                listener.onDownloadCompleted()
            }
            else -> {
                // do nothing
            }
        }
    }

    private fun startDownloadingAudiobook(
        guid: Guid,
        kind: MediaKind,
        initialAudiobook: Audiobook,
        listener: Listener,
    ) {
        val downloadInfoDownload = BookDownloadInfoDownload(downloadRequirements)
        downloadInfoDownload.downloadInfoForGuid(
            guid,
            kind,
            isFreelyAvailable,
            object : BookDownloadInfoDownload.Listener {
                // Unlike the epub path, the token is passed on, because audiobook startDownload
                // and continueDownload take it.
                override fun onDownloadCompleted(downloadInfo: DownloadInfo, token: String) {
                    if (isCancelled) {
                        return
                    }

                    val unwrappedUpdatedAudiobook = updateAudiobookIfNeeded(initialAudiobook, downloadInfo, listener)
                    val audiobook = if (unwrappedUpdatedAudiobook != null) {
                        this@BookDownload.audiobook = unwrappedUpdatedAudiobook
                        unwrappedUpdatedAudiobook
                    } else {
                        initialAudiobook
                    }

                    listener.onDownloadDidStart(audiobook)
                    startDownloadingAudiobook(audiobook, guid, downloadInfo, token, listener)
                }

                override fun onDownloadFailed(failureReason: FailureReason) {
                    if (isCancelled) {
                        return
                    }

                    listener.onDownloadFailed(failureReason)
                }
            },
        )
        listener.onDownloadWillStart()
    }

    private fun updateAudiobookIfNeeded(
        audiobook: Audiobook,
        downloadInfo: DownloadInfo,
        listener: Listener,
    ): Audiobook? {
        val currentVersion = audiobook.version ?: return null
        return if (currentVersion != downloadInfo.version) {
            Log.debug { "Audiobook '${audiobook.guid}' updated, replacing" }
            listener.onVersionUpdated(audiobook) as Audiobook?
        } else {
            null
        }
    }

    private fun startDownloadingAudiobook(
        audiobook: Audiobook,
        guid: Guid,
        downloadInfo: DownloadInfo,
        token: String,
        listener: Listener,
    ) {
        // Null or empty audio item lists fail here, before any event subscription or metadata
        // work.
        val audiobookAudioItems = downloadInfo.audioItems
        if (audiobookAudioItems.isNullOrEmpty()) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("No audio items received"))
            return
        }

        // Items missing a guid or an audio asset are dropped, and the size check below then turns
        // any drop into a failure.
        val itemsMetadata = audiobookAudioItems.mapNotNull {
            val itemGuid = it.guid
            val audioAsset = it.audioAsset
            if (itemGuid != null && audioAsset != null) {
                ItemMetadata(it.title, it.artist, itemGuid, audioAsset = audioAsset)
            } else {
                null
            }
        }

        // Example: 5 received items of which 4 are valid fail with "4 valid items vs 5 received".
        // When hard assertions are enabled, an AssertionError is thrown instead.
        if (itemsMetadata.size != audiobookAudioItems.size) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Item metadata size mismatch: ${itemsMetadata.size} valid items vs ${audiobookAudioItems.size} received" }
            DebugUtils.printStackTrace(2)
            listener.onDownloadFailed(FailureReason.MissingMetadata("Item metadata size mismatch: ${itemsMetadata.size} valid items vs ${audiobookAudioItems.size} received"))
            return
        }

        // Books use the author and albums or playlists use the artist; a null value becomes an
        // empty string.
        val author: String = when (downloadInfo.kind) {
            MediaKind.BOOK -> downloadInfo.author
            MediaKind.ALBUM, MediaKind.PLAYLIST -> downloadInfo.artist
        }.orEmpty()

        // Audiobook events are translated into Listener calls; this must be in place before
        // createMetadata and startDownload so that state changes they cause are seen.
        audiobookDisposable = audiobook.events.subscribe {
            when (it) {
                is Audiobook.Event.DiskStateChanged -> {
                    Log.verbose { "Disk state changed: ${audiobook.diskState}" }
                }
                is Audiobook.Event.PresentationStateChanged -> {
                    Log.verbose { "Presentation state changed: ${audiobook.presentationState}" }
                    listener.onChangedPresentationState()
                    // In partial mode no download is started below, so the item reaching
                    // PRESENTABLE is what signals completion.
                    if (!downloadFullAudiobook && audiobook.presentationState == Audiobook.PresentationState.PRESENTABLE) {
                        listener.onDownloadCompleted()
                    }
                }
                is Audiobook.Event.LoadingStateChanged -> {
                    Log.verbose { "Loading state changed: ${audiobook.loadingState}" }
                    listener.onDownloadProgress()
                }
                is Audiobook.Event.LoadingSucceeded -> {
                    Log.verbose { "Loading succeeded" }
                    listener.onDownloadCompleted()
                }
                is Audiobook.Event.LoadingStopped -> {
                    Log.verbose { "Loading stopped" }
                    listener.onDownloadStopped()
                }
                is Audiobook.Event.LoadingFailed -> {
                    Log.error(it.error)
                    listener.onDownloadFailed(FailureReason.BookDownloadFailed)
                }
            }
        }

        // A CREATED audiobook has no metadata on disk yet, and it must get metadata before any
        // download can start.
        if (audiobook.diskState == Audiobook.DiskState.CREATED) {
            val didSucceedCreateMetadata = audiobook.createMetadata(
                itemsMetadata,
                downloadInfo.version,
                downloadInfo.title,
                author,
                downloadInfo.audioCoverUrl,
                downloadInfo.isMusic,
            )
            if (!didSucceedCreateMetadata) {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Unable to create metadata" }
                DebugUtils.printStackTrace(2)
                listener.onDownloadFailed(FailureReason.BookDownloadFailed)
                return
            }
        }

        // The state is checked again because createMetadata can return success while the disk
        // state is still CREATED; downloading from that state is refused.
        if (audiobook.diskState == Audiobook.DiskState.CREATED) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Disk state is CREATED, perhaps createMetadata has not yet finished" }
            DebugUtils.printStackTrace(2)
            listener.onDownloadFailed(FailureReason.BookDownloadFailed)
            return
        }

        // When downloadFullAudiobook is false, nothing is started here and completion relies on
        // the PRESENTABLE event above.
        if (downloadFullAudiobook) {
            when (audiobook.diskState) {
                Audiobook.DiskState.UNDOWNLOADED -> {
                    audiobook.startDownload(token)
                }
                Audiobook.DiskState.PARTIALLY_DOWNLOADED -> {
                    audiobook.continueDownload(token)
                }
                // An already downloaded audiobook completes at once, without using the token.
                Audiobook.DiskState.DOWNLOADED -> {
                    Log.warn { "Book $guid already downloaded" }
                    listener.onDownloadCompleted()
                }
                Audiobook.DiskState.CREATED -> {
                    Log.warn { "Expected `UNDOWNLOADED`!" }
                    listener.onDownloadFailed(FailureReason.BookDownloadFailed)
                }
                else -> Unit
            }
        }
    }

    /**
     * Without an Editions instance nothing can be looked up, so the failure is reported as Other.
     */
    private fun startDownloadingEdition(edition: Edition, listener: Listener) {
        val editions = editions ?: run {
            listener.onDownloadFailed(FailureReason.Other)
            return
        }

        // A null handle means the presenter did not start a download, for example because the
        // edition is unknown to it.
        val downloadCancelable = downloadEdition(editions, edition, listener)
        if (downloadCancelable != null) {
            this.downloadingEdition = downloadCancelable
        } else {
            // Refresh the feed and retry once, the edition may not be known yet
            editions.updateFeed {
                if (isCancelled) {
                    return@updateFeed
                }
                val downloadCancelable = downloadEdition(editions, edition, listener)
                if (downloadCancelable == null) {
                    listener.onDownloadFailed(FailureReason.MissingMetadata("Edition not found or already downloaded"))
                } else {
                    downloadingEdition = downloadCancelable
                }
            }
        }
    }

    private fun downloadEdition(
        editions: Editions,
        edition: Edition,
        listener: Listener,
    ): Cancelable? {
        // Turns presenter callbacks into Listener calls and keeps editionLoadingState and
        // downloadingEdition current; every callback ignores editionId, because each observer
        // serves one edition.
        val observer = object : DownloadProgressListener {
            override fun editionWillStartDownload(editionId: UUID) {
                listener.onDownloadWillStart()
                // Uses progress -1.0 and zero bytes as the placeholder until the first real
                // progress report arrives.
                editionLoadingState = Edition.LoadingState(-1.0f, 0, 0, false)
            }

            override fun editionDownloadProgress(
                editionId: UUID,
                progress: Float,
                isBeingPreparedForPresentation: Boolean,
                downloadedBytes: Long,
                expectedTotalBytes: Long,
            ) {
                editionLoadingState = Edition.LoadingState(
                    progress,
                    downloadedBytes,
                    expectedTotalBytes,
                    isBeingPreparedForPresentation,
                )
                listener.onDownloadProgress()
            }

            // Each terminal callback clears both the handle and the loading state before
            // notifying, so a later cancel has nothing to cancel.
            override fun editionDidDownload(editionId: UUID) {
                downloadingEdition = null
                editionLoadingState = null
                listener.onDownloadCompleted()
            }

            override fun editionDidFailDownload(editionId: UUID, exception: Exception) {
                downloadingEdition = null
                editionLoadingState = null
                listener.onDownloadFailed(FailureReason.BookDownloadFailed)
            }

            override fun editionDidFailWithNoEntitlements(editionId: UUID) {
                downloadingEdition = null
                editionLoadingState = null
                listener.onDownloadFailed(FailureReason.NoEntitlements)
            }
        }
        return editions.editionPresenter.downloadEdition(edition.uuid, observer)
    }

    /**
     * The flag is set first so that pending info callbacks return early. Epub and audiobook
     * loading is stopped only when a loading state exists, and the edition handle is cancelled and
     * dropped.
     */
    fun cancel() {
        isCancelled = true
        epub?.let { epub ->
            if (epub.loadingState != null) {
                epub.stopLoading()
            }
        }

        audiobook?.let { audiobook ->
            if (audiobook.loadingState != null) {
                audiobook.stopLoading(false)
            }
        }

        downloadingEdition?.cancel()
        downloadingEdition = null
    }

    /**
     * Dependencies handed to each BookDownloadInfoDownload this class creates; equality comes from
     * the data class over all four fields.
     */
    data class DownloadRequirements(
        val urlProvider: BookLibraryUrlProvider,
        val downloadFactory: UrlDownloadFactory,
        val downloadQueue: IUrlDownloadQueue,
        val tokenProvider: TokenProvider,
    )
}
