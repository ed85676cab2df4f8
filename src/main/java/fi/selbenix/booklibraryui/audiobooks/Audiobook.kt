/*
 * Represents one audiobook or music album: its album and track metadata, its download progress and
 * the states derived from them. Metadata is built from item lists, saved through the track store,
 * and the values the store returns replace the in-memory album and tracks. Downloads go through
 * the same store, and its progress stream drives the loading state. Disk, loading and presentation
 * changes are pushed to subscribers as events, and rebuilt tables of contents go out on a separate
 * stream. The expected order of calls is createMetadata while the state is CREATED, then
 * startDownload, then continueDownload or stopLoading. After invalidate, most public members log
 * the misuse and return a fallback, or throw when hard assertions are enabled.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.content.Intent
import fi.selbenix.common.Assertions
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.net.URL

/**
 * A null track list is treated as empty, which makes the disk state CREATED until metadata is set.
 */
public class Audiobook(
    public val guid: Guid,
    tracks: List<Track>?,
    internal var album: Album?,
    private val trackStore: TrackStore,
    private val coverImageStore: CoverImageStore
) {
    /**
     * Events carry no state of their own; subscribers read diskState, loadingState or
     * presentationState again when one arrives.
     */
    public sealed class Event {
        object DiskStateChanged : Event()

        object PresentationStateChanged : Event()

        object LoadingStateChanged : Event()

        object LoadingSucceeded : Event()

        object LoadingStopped : Event()

        data class LoadingFailed(val error: Throwable) : Event()
    }

    /**
     * A PublishSubject only delivers events emitted after subscription, and invalidate completes
     * it, ending every subscriber's stream.
     */
    private val eventPublisher = PublishSubject.create<Event>()
    public val events: Observable<Event> = eventPublisher

    /**
     * Only createMetadata and updateMetadata replace this list, using what the track store
     * returns.
     */
    public var tracks: List<Track> = tracks ?: emptyList()
        private set

    /**
     * The library is read once at construction. If it is null, no track is ever seen as
     * downloaded, and both cancelling and player stopping are skipped.
     */
    private val library: AudiobookLibrary? = AudiobookLibraryProvider.library

    /**
     * Emits a rebuilt table of contents after updateMetadata and after each downloaded track.
     */
    private val tocUpdateSubject = PublishSubject.create<Toc>()
    internal val tocUpdate: Observable<Toc> = tocUpdateSubject

    /**
     * Only tracks in state TrackState.Downloaded are considered as downloaded in this function.
     */
    public val diskState: DiskState
        get() {
            // Per-track states are read from the library's track store, not the constructor's.
            // With a null library, every check is false, so non-empty tracks give UNDOWNLOADED.
            val tracks = tracks
            return if (tracks.isNotEmpty()) {
                // The getter also records lastKnownDiskState, which
                // updateStatesDueToDownloadProgress compares against. For example, with 3 tracks
                // of which 1 is downloaded, all fails, any succeeds, and the result is
                // PARTIALLY_DOWNLOADED.
                lastKnownDiskState =
                    when {
                        tracks.all {
                            library?.trackStore?.state(
                                it.guid
                            ) is TrackState.Downloaded
                        } -> DiskState.DOWNLOADED
                        tracks.any {
                            library?.trackStore?.state(
                                it.guid
                            ) is TrackState.Downloaded
                        } -> DiskState.PARTIALLY_DOWNLOADED
                        else -> DiskState.UNDOWNLOADED
                    }
                lastKnownDiskState
            } else {
                // With no tracks, the result is CREATED and lastKnownDiskState keeps its previous
                // value.
                DiskState.CREATED
            }
        }
    /**
     * Null whenever no download is running, and also after completion, failure or stop.
     */
    private var _loadingState: LoadingState? = null
    public val loadingState: LoadingState?
        get() {
            // This guard recurs in most public members: throw with hard assertions, otherwise log,
            // print the stack and return a harmless fallback.
            if (isInvalidated) {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Invoked after invalidated" }
                DebugUtils.printStackTrace(2)
                return null
            }
            return _loadingState
        }
    private var lastKnownDiskState: DiskState = DiskState.CREATED

    public val presentationState: PresentationState
        get() {
            if (isInvalidated) {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Invoked after invalidated" }
                DebugUtils.printStackTrace(2)
                return PresentationState.UNPRESENTABLE
            }
            // Presentable as soon as any tracks exist, whether or not they are downloaded.
            return if (tracks.isNotEmpty()) {
                PresentationState.PRESENTABLE
            } else {
                PresentationState.UNPRESENTABLE
            }
        }

    public val version: Int?
        get() = album?.archiveVersion

    internal val isMusic: Boolean
        get() = album?.kind === Kind.MUSIC

    /**
     * A non-null value marks an active download, and the guards in createMetadata,
     * continueDownload and stopLoading rely on it.
     */
    private var progressDisposable: Disposable? = null

    private var isInvalidated = false
    internal var latestToc: Toc? = null

    /**
     * Reading diskState queries the store once per track, hence the off-main-thread assertion. A
     * table of contents is cached only when at least one track is downloaded.
     */
    internal fun loadState() {
        Assertions.assertNotMainThread()
        val disk = diskState
        if (disk == DiskState.PARTIALLY_DOWNLOADED || disk == DiskState.DOWNLOADED) {
            latestToc = generateToc()
        }
    }

    /**
     * Once the subjects complete, later event and table-of-contents emissions reach nobody.
     */
    internal fun invalidate() {
        isInvalidated = true
        tocUpdateSubject.onComplete()
        eventPublisher.onComplete()
        library?.trackStore?.cancelAlbumDownload(guid)
    }

    public val isValid: Boolean
        get() = !isInvalidated && tracks.isNotEmpty()

    public fun createMetadata(
        items: List<ItemMetadata>,
        version: Int,
        title: String,
        author: String,
        coverUrl: URL?,
        isMusic: Boolean
    ): Boolean {
        if (isInvalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Invoked after invalidated" }
            DebugUtils.printStackTrace(2)
            return false
        }
        if (progressDisposable != null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Must not be loading" }
            DebugUtils.printStackTrace(2)
            return false
        }
        // CREATED means no tracks exist yet, so this path can only set up a fresh audiobook.
        if (diskState !== DiskState.CREATED) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Expected state CREATED" }
            DebugUtils.printStackTrace(2)
            return false
        }

        // generateMetadata returns null if any item lacks a GUID, and then nothing is stored.
        val (album, tracks) =
            generateMetadata(
                items,
                version,
                title,
                author,
                coverUrl,
                isMusic
            ) ?: run {
                Log.error { "Could not generate metadata." }
                return false
            }

        this.album = trackStore.setAlbum(album)
        this.tracks = trackStore.setTracks(tracks)

        // The presentation event is posted when the cover fetch finishes, whether it succeeded or
        // failed.
        if (coverUrl != null) {
            coverImageStore.fetchCoverImage(guid, coverUrl)
                .subscribe { file, throwable ->
                    postOnChangedPresentationState()
                    throwable?.let { Log.error(it) }
                }
        }
        return true
    }

    public fun updateMetadata(
        items: List<ItemMetadata>,
        version: Int,
        title: String,
        author: String,
        coverUrl: URL?,
        isMusic: Boolean
    ): Boolean {
        if (isInvalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Invoked after invalidated" }
            DebugUtils.printStackTrace(2)
            return false
        }

        val (album, tracks) =
            generateMetadata(
                items,
                version,
                title,
                author,
                coverUrl,
                isMusic
            ) ?: run {
                Log.error { "Could not generate metadata." }
                return false
            }

        // Tracks that are no longer among the new items are deleted from the store.
        val tried = items.mapNotNull { it.guid }
        val notFoundTracks =
            this.tracks.map { it.guid }.filterNot { tried.contains(it) }
        trackStore.delete(this.guid, notFoundTracks)

        this.album = trackStore.setAlbum(album)
        this.tracks = trackStore.setTracks(tracks)

        // Runs after album is assigned, so the album check in generateToc passes.
        val toc = generateToc()
        tocUpdateSubject.onNext(toc)
        return true
    }

    /**
     * Only the album is checked here; unlike continueDownload, there is no invalidation,
     * active-download or disk-state guard.
     */
    public fun startDownload(token: String?) {
        if (album == null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "No album, request metadata first" }
            DebugUtils.printStackTrace(2)
            return
        }
        startOrContinueDownload(token)
    }

    /**
     * Load more items even if downloading was previously stopped.
     */
    public fun continueDownload(token: String?) {
        if (isInvalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Invoked after invalidated" }
            DebugUtils.printStackTrace(2)
            return
        }
        if (progressDisposable != null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Already loading" }
            DebugUtils.printStackTrace(2)
            return
        }
        // Continuing only makes sense when some, but not all, tracks are on disk.
        if (diskState !== DiskState.PARTIALLY_DOWNLOADED) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Expected state PARTIALLY_DOWNLOADED" }
            DebugUtils.printStackTrace(2)
            return
        }
        val album = album
        if (album == null) {
            Log.error("No album, download hasn't been started?")
            return
        }

        // The cover is fetched again only if it is missing and the album has a URL for it.
        val coverImageUrl = album.coverImageUrl
        if (!coverImageStore.isCoverDownloaded(guid) && coverImageUrl != null) {
            coverImageStore.fetchCoverImage(guid, coverImageUrl)
        }

        startOrContinueDownload(token)
    }

    public fun stopLoading(stopPlayer: Boolean) {
        if (isInvalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Invoked after invalidated" }
            DebugUtils.printStackTrace(2)
            return
        }
        if (progressDisposable == null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Not active loading" }
            DebugUtils.printStackTrace(2)
            return
        }
        // The store's download is cancelled before the progress subscription is dropped, so
        // disposing does not just hide an ongoing transfer.
        library?.trackStore?.cancelAlbumDownload(guid)

        progressDisposable?.dispose()
        progressDisposable = null
        _loadingState = null

        if (stopPlayer) {
            stopPlayerIfNeeded()
        }

        // Subscribers see the loading-state change before the stop event.
        postOnChangedLoadingState()
        postOnStoppedLoading()
    }

    /**
     * Stops the player of this audiobook if it has a current toc entry.
     */
    private fun stopPlayerIfNeeded() {
        // Only a player that already exists and has a current entry is invalidated; no player is
        // created here.
        val library = library ?: return
        if (library.hasAudiobookPlayer(this)) {
            val player = library.audiobookPlayer(this)
            if (player.currentTocEntry != null) {
                player.invalidate()
            }
        }
    }

    /**
     * Returns false without side effects if there are no tracks or no album. Otherwise it asks the
     * store to download the distinct track GUIDs and then subscribes to their progress, replacing
     * any earlier subscription.
     */
    private fun startOrContinueDownload(token: String?): Boolean {
        val tracks = tracks
        if (tracks.isEmpty()) return false
        val albumGuid = album?.guid ?: return false
        val trackGuids = tracks.map { it.guid }.distinct()
        val didStart =
            trackStore.downloadTracks(
                albumGuid.toString(),
                trackGuids,
                token
            )
        progressDisposable?.dispose()
        progressDisposable =
            trackStore.progress(trackGuids)
                .doFinally {
                    _loadingState = null
                    progressDisposable?.dispose()
                    progressDisposable = null
                }
                .subscribeBy(
                    onError = { onDownloadError(it) },
                    onNext = { progress ->
                        when (progress) {
                            is DownloadProgress.Waiting -> Unit
                            is DownloadProgress.TrackDownloaded ->
                                updateStatesDueToDownloadProgress()
                            is DownloadProgress.AllTracksDownloaded -> {
                                // The order is: clear loading, then post disk change, loading
                                // change and success.
                                _loadingState = null
                                postOnChangedDiskState()
                                postOnChangedLoadingState()
                                postOnSucceededLoading()
                            }
                            is DownloadProgress.DownloadFailed ->
                                onDownloadError(progress.error)
                            is DownloadProgress.Progress -> {
                                // Byte counts come from the store and replace the initial
                                // estimate.
                                _loadingState = LoadingState(
                                    progress.bytesDownloaded,
                                    progress.bytesExpected
                                )
                                postOnChangedLoadingState()
                            }
                        }
                    }
                )

        // The initial estimate is zero of the summed track sizes; tracks of 1000 and 500 bytes
        // give LoadingState(0, 1500).
        _loadingState =
            LoadingState(0, tracks.fold(0L) { total, track -> total + track.byteLength })
        postOnChangedLoadingState()

        return didStart
    }

    /**
     * Shared by stream errors and DownloadFailed progress items. Disk state is posted too, because
     * some tracks may have finished before the failure.
     */
    private fun onDownloadError(error: Throwable) {
        Log.error("Failed", error)
        _loadingState = null
        postOnChangedDiskState()
        postOnChangedLoadingState()
        postOnFailedLoading(error)
    }

    /**
     *  Posts a disk state change if the disk state has changed.
     *  Also regenerates the toc and posts it to the client.
     */
    private fun updateStatesDueToDownloadProgress() {
        // The previous value must be read before the diskState getter overwrites
        // lastKnownDiskState.
        val previousDiskState = lastKnownDiskState
        if (diskState !== previousDiskState) {
            postOnChangedDiskState()
        }
        val newToc = generateToc()
        tocUpdateSubject.onNext(newToc)
    }

    /**
     * The non-null assertions throw if album is null or has no title or artist, and generateToc
     * also requires album.
     */
    internal fun presentationMetadata(): Pair<AudiobookPresentationMetadata, Toc> {
        val presentationMetadata =
            AudiobookPresentationMetadata(
                guid.toString(),
                coverImageStore.coverImageFile(guid),
                album?.coverImageUrl,
                AudiobookInfo(
                    album?.title!!,
                    album?.artist!!,
                    album?.kind === Kind.MUSIC
                )
            )
        return presentationMetadata to generateToc()
    }

    /**
     * Returning the nullable pair lets callers write "return generateMetadataError(...)" inside a
     * lambda.
     */
    private fun generateMetadataError(message: String): Pair<Album, List<Track>>? {
        Log.error { message }
        return null
    }

    private fun generateMetadata(
        items: List<ItemMetadata>,
        version: Int,
        title: String,
        author: String,
        coverUrl: URL?,
        isMusic: Boolean
    ): Pair<Album, List<Track>>? {
        val tracks =
            items.map {
                // This is a non-local return from the inline map: the first item without a GUID
                // aborts the whole generation with null.
                val guid = it.guid ?: return generateMetadataError("No track GUID: $it")
                // A blank item artist falls back to the audiobook author, and each track lists
                // this audiobook's GUID as its owner.
                Track(
                    guid,
                    it.title.ifNotNullOrBlank(),
                    it.artist.ifNotNullOrBlank() ?: author,
                    it.byteLength,
                    it.duration,
                    if (isMusic) Kind.MUSIC else Kind.BOOK,
                    version,
                    it.coverImageUrl,
                    setOf(this.guid),
                    audioAsset = it.audioAsset
                )
            }
        // The album reuses the audiobook GUID and keeps the track GUIDs in item order.
        val album =
            Album(
                guid,
                author,
                title,
                if (isMusic) Kind.MUSIC else Kind.BOOK,
                coverUrl,
                version,
                tracks.map { it.guid }
            )
        return album to tracks
    }

    /**
     * Each table-of-contents duration before the position's file is multiplied by 1000 and added
     * to the offset within the file. For fileIndex 2 with durations 60 and 90, the result is
     * 150000 plus positionInFile.
     */
    public fun playbackInfoAtPosition(position: Position): PositionPlaybackInfo {
        return when (diskState) {
            DiskState.UNDOWNLOADED,
            DiskState.DOWNLOADED,
            DiskState.PARTIALLY_DOWNLOADED -> {
                val toc = latestToc
                val durationUntilPointFromTracksMs =
                    if (position.fileIndex > 0 && toc != null && position.fileIndex < toc.entries.size) {
                        toc.entries.take(position.fileIndex).sumOf { it.duration * 1000 }
                    } else {
                        0
                    }
                PositionPlaybackAvailable(
                    durationUntilPointFromTracksMs + position.positionInFile
                )
            }
            else -> PositionPlaybackNotAvailable
        }
    }

    /**
     * check throws IllegalStateException without an album. Every rebuild also refreshes latestToc,
     * which playbackInfoAtPosition reads.
     */
    private fun generateToc(): Toc {
        check(album != null)

        val toc = Toc(generateTocEntries(tracks))
        latestToc = toc
        return toc
    }

    /**
     * Entry indexes follow the track list order, and the downloaded flag uses the library's store,
     * like diskState.
     */
    private fun generateTocEntries(tracks: List<Track>): List<TocEntry> =
        tracks.withIndex().map { (index, track) ->
            TocEntry(
                track.duration,
                track.title,
                track.artist,
                index,
                track.guid,
                library?.trackStore?.state(track.guid) == TrackState.Downloaded
            )
        }

    public fun intentForPlayerActivity(context: Context, position: Position?): Intent? {
        // Returns null when there are no tracks, and also after invalidation, because
        // presentationState then reports UNPRESENTABLE.
        if (presentationState !== PresentationState.PRESENTABLE) return null

        val intent = Intent(context, AudiobookPlayerActivity::class.java)
        intent.putExtra("guid", guid.toString())
        position?.let {
            intent.putExtra("audio_start_position_key", it)
        }
        return intent
    }

    /**
     * Both values are byte counts; totalExpectedByteLength starts as the sum of the tracks'
     * byteLength.
     */
    public data class LoadingState(
        val totalBytesDownloaded: Long,
        val totalExpectedByteLength: Long
    )

    /**
     * Only diskState derives these values, and CREATED appears only when the track list is empty.
     */
    public enum class DiskState {
        CREATED,
        UNDOWNLOADED,
        PARTIALLY_DOWNLOADED,
        DOWNLOADED
    }

    public enum class PresentationState {
        UNPRESENTABLE,
        PRESENTABLE
    }

    /**
     * After invalidate, these posts go to a completed subject and reach no subscriber.
     */
    private fun postOnChangedDiskState() {
        eventPublisher.onNext(Event.DiskStateChanged)
    }

    private fun postOnChangedPresentationState() {
        eventPublisher.onNext(Event.PresentationStateChanged)
    }

    private fun postOnChangedLoadingState() {
        eventPublisher.onNext(Event.LoadingStateChanged)
    }

    private fun postOnSucceededLoading() {
        eventPublisher.onNext(Event.LoadingSucceeded)
    }

    private fun postOnStoppedLoading() {
        eventPublisher.onNext(Event.LoadingStopped)
    }

    private fun postOnFailedLoading(error: Throwable) {
        eventPublisher.onNext(Event.LoadingFailed(error))
    }
}
