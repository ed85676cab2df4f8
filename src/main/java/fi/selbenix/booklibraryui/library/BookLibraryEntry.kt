/*
 * Tracks one remote title across three local formats (epub, audiobook and edition) and drives
 * their downloads. Local objects are never cached: each read asks the delegate or the editions
 * service, and the BookLibraryEntryState helper turns the result plus per-format flags into a
 * State. A startLoading call gets or creates the local object and picks one of three outcomes from
 * its disk state: report completion at once, start a BookDownload, or stop the current load. Each
 * download's callbacks clear that format's "getting info" flag and drop the held download on a
 * terminal event. They then fan out to that format's listener set with the userInfo given to the
 * start call.
 */
package fi.selbenix.booklibraryui.library

import android.content.Context
import android.content.Intent

import fi.selbenix.booklibraryui.Edition
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackInfo
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackNotAvailable
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.download.BookDownload
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.RemoteBook
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.editions.Editions
import fi.selbenix.editions.OpenError

/**
 * An entry is bound to the guid of the RemoteBook it was built with. The remote metadata may be
 * swapped later, but only for a book with that same guid.
 */
public class BookLibraryEntry(
    private val delegate: Delegate,
    remoteBook: RemoteBook
) : LibraryEntry {
    /**
     * The entry owns no local objects itself. Every lookup, creation and deletion goes through
     * this delegate, so the epub and audiobook seen by the entry are whatever the delegate returns
     * at that moment.
     */
    public interface Delegate {
        // Books
        public fun epub(guid: Guid): Book?
        public fun audiobook(guid: Guid): Audiobook?
        public fun getOrCreateEpub(guid: Guid): Book?
        public fun getOrCreateAudiobook(guid: Guid): Audiobook?
        public fun existingAudiobookPlayer(audiobook: Audiobook): AudiobookPlayer?
        public fun deleteEpub(guid: Guid)
        /**
         * This overload and deleteAudiobook(audiobook) take the object itself; the version-update
         * callbacks use them to drop the stale copy before creating a fresh one.
         */
        public fun deleteEpub(epub: Book)
        public fun deleteAudiobook(guid: Guid)
        public fun deleteAudiobook(audiobook: Audiobook)
        /**
         * Called by delete(), which removes the entry's data in one delegate call rather than per
         * format.
         */
        public fun delete(guid: Guid)

        // Editions
        public fun editions(): Editions?
        public fun deleteEdition(edition: Edition)

        // Download
        public fun downloadRequirements(): BookDownload.DownloadRequirements
    }

    /**
     * Values come from BookLibraryEntryState. The companion's isOnDisk treats NOT_CREATED and
     * UNDOWNLOADED as not on disk and every other value as on disk.
     */
    public enum class State {
        NOT_CREATED,
        UNDOWNLOADED,
        PARTIALLY_DOWNLOADED,
        DOWNLOADING,
        DOWNLOADED
    }

    public enum class PresentationState {
        NOT_PRESENTABLE,
        PRESENTABLE
    }

    /**
     * Each callback receives this entry and the userInfo passed to the start call that began the
     * load, unchanged. The streaming path always passes null.
     */
    public interface Listener {
        public fun onLoadStartFailed(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        public fun onLoadWillStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        public fun onLoadDidStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        public fun onDownloadProgress(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        public fun onChangedPresentationState(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        public fun onLoadCompleted(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        public fun onLoadStopped(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        public fun onLoadFailed(bookLibraryEntry: BookLibraryEntry, failureReason: FailureReason, userInfo: Any?)
    }

    /**
     * The setter refuses a book with a different guid by throwing IllegalStateException. That
     * keeps the guid captured at construction valid for every delegate lookup.
     */
    public var remoteBook: RemoteBook = remoteBook
        set(value) {
            check(value.guid == field.guid)
            field = value
        }

    /**
     * Unlike the pass-through properties below, this is read once at construction, which is why
     * remoteBook's setter insists the guid never changes.
     */
    override val guid: Guid = remoteBook.guid
    public override val hasAudio: Boolean get() = remoteBook.hasAudio
    public override val hasAudiobook: Boolean get() = remoteBook.hasAudiobook
    public override val hasEpub: Boolean get() = remoteBook.hasEpub
    public override val hasEdition: Boolean get() = remoteBook.hasEdition
    override val kind: MediaKind get() = remoteBook.kind
    public override val isMusic: Boolean get() = remoteBook.isMusic
    /**
     * False when the remote book carries no extra metadata.
     */
    public override val isPodcast: Boolean
        get() = (remoteBook.extraMetadata?.isPodcast == true)
    public override val title: String get() = remoteBook.title
    /**
     * A missing author or artist becomes an empty string.
     */
    public override val authorOrArtist: String get() = remoteBook.authorOrArtist.orEmpty()
    /**
     * Recomputed on every access. After a delete or a getOrCreate through the delegate, the next
     * read reflects it.
     */
    private val epub: Book? get() = delegate.epub(guid)
    private val audiobook: Audiobook? get() = delegate.audiobook(guid)
    /**
     * Taken from remoteBook, not the delegate, so assigning a new remoteBook can change which
     * edition the state checks and the downloads use.
     */
    private val edition: Edition? get() = remoteBook.edition
    private val editions: Editions? get() = delegate.editions()
    /**
     * Each flag is set by onDownloadWillStart and cleared by every later callback or by the
     * matching stop method. The state helpers use it to report a download whose details are still
     * being fetched.
     */
    private var isGettingEpubDownloadInfo = false
    private var isGettingAudiobookDownloadInfo = false
    private var isGettingEditionDownloadInfo = false
    /**
     * Each holds the running download for one format and is cleared on completion, stop or
     * failure. Only the audiobook path refuses to start while its reference is set; the epub and
     * edition starts overwrite theirs.
     */
    private var epubDownload: BookDownload? = null
    private var audiobookDownload: BookDownload? = null
    private var editionDownload: BookDownload? = null
    /**
     * Sets, so registering a listener that is already present has no further effect.
     */
    private val epubListeners: MutableSet<Listener> = mutableSetOf()
    private val audiobookListeners: MutableSet<Listener> = mutableSetOf()
    private val editionListeners: MutableSet<Listener> = mutableSetOf()

    public val epubState: State get() = BookLibraryEntryState.epubState(epub, isGettingEpubDownloadInfo)
    public val audiobookState: State get() = BookLibraryEntryState.audiobookState(audiobook, isGettingAudiobookDownloadInfo)
    /**
     * Unlike the other two, the edition state also depends on the in-flight editionDownload, since
     * there is no local edition object to query.
     */
    public val editionState: State get() = BookLibraryEntryState.editionState(edition, editions, isGettingEditionDownloadInfo, editionDownload)

    public val epubPresentationState: PresentationState get() = BookLibraryEntryState.epubPresentationState(epub)
    public val audiobookPresentationState: PresentationState get() = BookLibraryEntryState.audiobookPresentationState(audiobook)
    public val editionPresentationState: PresentationState get() = BookLibraryEntryState.editionPresentationState(edition, editions)

    public val epubLoadingState: Book.LoadingState? get() = epub?.loadingState
    public val audiobookLoadingState: Audiobook.LoadingState? get() = audiobook?.loadingState
    /**
     * Only available while an edition download is held; null before the first start and after any
     * terminal callback or stop.
     */
    public val editionLoadingState: Edition.LoadingState? get() = editionDownload?.editionLoadingState

    /**
     * Any state other than NOT_CREATED counts, including UNDOWNLOADED, so this is broader than the
     * companion's isOnDisk. Editions are judged only by membership of the edition's uuid in the
     * downloaded list; if editions or the edition is missing, that branch is false.
     */
    public fun isAnythingOnDisk(): Boolean =
        when {
            epubState != State.NOT_CREATED -> true
            audiobookState != State.NOT_CREATED -> true
            else -> {
                val downloadedEditions = editions?.downloadedEditionsProvider?.downloadedEditions()
                val edition = this.edition
                downloadedEditions != null && edition != null && downloadedEditions.contains(edition.uuid)
            }
        }

    /**
     * Same order of checks as isAnythingOnDisk, but an epub or audiobook counts only when
     * DOWNLOADED. An edition counts when it is in the downloaded list.
     */
    public fun isAnythingFullyDownloaded(): Boolean =
        when {
            epubState == State.DOWNLOADED -> true
            audiobookState == State.DOWNLOADED -> true
            else -> {
                val downloadedEditions = editions?.downloadedEditionsProvider?.downloadedEditions()
                val edition = this.edition
                downloadedEditions != null && edition != null && downloadedEditions.contains(edition.uuid)
            }
        }

    /**
     * Collects the state of each format the remote book offers and requires all to be DOWNLOADED.
     * For example, with audio and epub offered, states DOWNLOADED and UNDOWNLOADED give false.
     * With no format offered, the set is empty and all() returns true.
     */
    public fun isFullyDownloaded(): Boolean =
        mutableSetOf<State>().apply {
            if (remoteBook.hasAudio) add(audiobookState)
            if (remoteBook.hasEpub) add(epubState)
            if (remoteBook.hasEdition) add(editionState)
        }.all { it == State.DOWNLOADED }

    public fun isAnythingDownloading(): Boolean =
        (epubState == State.DOWNLOADING) || (audiobookState == State.DOWNLOADING) || (editionState == State.DOWNLOADING)

    /**
     * Null when the delegate has no local epub for this guid.
     */
    public fun epubIntent(context: Context): Intent? =
        epub?.intentForReadingActivity(context)

    public fun existingAudiobookPlayer(): AudiobookPlayer? =
        audiobook?.let { delegate.existingAudiobookPlayer(it) }

    public fun audiobookIntent(
        context: Context,
        position: Position? = null
    ): Intent? =
        audiobook?.intentForPlayerActivity(context, position)

    /**
     * Reports EDITION_NOT_FOUND through the completion, without reaching the presenter, when
     * either the editions service or the book's edition is missing. Otherwise the presenter alone
     * decides how completion is called.
     */
    public fun openEdition(
        context: Context,
        completion: (OpenError?) -> Unit
    ) {
        val editions = this.editions
        if (editions == null) {
            completion(OpenError.EDITION_NOT_FOUND)
            return
        }

        val edition = this.edition
        if (edition == null) {
            completion(OpenError.EDITION_NOT_FOUND)
            return
        }

        editions.editionPresenter.openEdition(
            edition.uuid,
            context,
            completion
        )
    }

    public fun addEpubListener(listener: Listener) {
        epubListeners.add(listener)
    }

    public fun removeEpubListener(listener: Listener) {
        epubListeners.remove(listener)
    }

    public fun addAudiobookListener(listener: Listener) {
        audiobookListeners.add(listener)
    }

    public fun removeAudiobookListener(listener: Listener) {
        audiobookListeners.remove(listener)
    }

    public fun addEditionListener(listener: Listener) {
        editionListeners.add(listener)
    }

    public fun removeEditionListener(listener: Listener) {
        editionListeners.remove(listener)
    }

    /**
     * Works as a toggle for a partial download. If a load is already active (non-null
     * loadingState), this call stops it instead of starting another. A fully downloaded epub
     * notifies completion without a download. Disk states not listed do nothing and notify no one.
     */
    public fun startLoadingEpub(userInfo: Any? = null) {
        val epub = delegate.getOrCreateEpub(guid)
        if (epub == null) {
            notifyOnLoadStartFailed(epubListeners, userInfo)
            return
        }

        when (epub.diskState) {
            Book.DiskState.UNDOWNLOADED -> startDownloadingEpub(epub, userInfo)
            Book.DiskState.PARTIALLY_DOWNLOADED -> {
                if (epub.loadingState == null) {
                    startDownloadingEpub(epub, userInfo)
                } else epub.stopLoading()
            }
            Book.DiskState.DOWNLOADED -> {
                notifyOnLoadCompleted(epubListeners, userInfo)
            }
            else -> {
            }
        }
    }

    /**
     * The listener captures userInfo so every notification from this download carries the value
     * given to the start call.
     */
    private fun startDownloadingEpub(
        epub: Book,
        userInfo: Any?
    ) {
        val listener = object : BookDownload.Listener {
            override fun onDownloadWillStart() {
                isGettingEpubDownloadInfo = true
                notifyOnLoadWillStart(epubListeners, userInfo)
            }

            override fun onDownloadDidStart(book: Any) {
                isGettingEpubDownloadInfo = false
                notifyOnLoadDidStart(epubListeners, userInfo)
            }

            // A newer version replaces the local epub. The old one is deleted and a fresh one is
            // created for the same guid and handed back to the download; checkNotNull throws
            // IllegalStateException if the delegate cannot create it.
            override fun onVersionUpdated(book: Any): Any {
                isGettingEpubDownloadInfo = false
                delegate.deleteEpub(book as Book)
                return checkNotNull(delegate.getOrCreateEpub(guid)) {
                    "could not create epub"
                }
            }

            override fun onDownloadProgress() {
                isGettingEpubDownloadInfo = false
                notifyOnDownloadProgress(epubListeners, userInfo)
            }

            override fun onChangedPresentationState() {
                isGettingEpubDownloadInfo = false
                notifyOnChangedPresentationState(epubListeners, userInfo)
            }

            // Clearing the reference on each terminal callback means a later startLoadingEpub
            // builds a new download rather than relying on a finished one.
            override fun onDownloadCompleted() {
                isGettingEpubDownloadInfo = false
                epubDownload = null
                notifyOnLoadCompleted(epubListeners, userInfo)
            }

            override fun onDownloadStopped() {
                isGettingEpubDownloadInfo = false
                epubDownload = null
                notifyOnLoadStopped(epubListeners, userInfo)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                isGettingEpubDownloadInfo = false
                epubDownload = null
                notifyOnLoadFailed(epubListeners, failureReason, userInfo)
            }
        }
        epubDownload = BookDownload(
            guid = guid,
            kind = kind,
            downloadRequirements = delegate.downloadRequirements(),
            isFreelyAvailable = remoteBook.isFreelyAvailable,
            epub = epub,
            listener = listener
        ).also {
            it.startDownload()
        }
    }

    /**
     * CREATED and UNDOWNLOADED both start a full download. A partial download is toggled as in
     * startLoadingEpub, here stopping with false. DOWNLOADED only notifies completion; other disk
     * states are ignored.
     */
    public fun startLoadingAudiobook(userInfo: Any? = null) {
        val audiobook = delegate.getOrCreateAudiobook(guid)
        if (audiobook == null) {
            notifyOnLoadStartFailed(audiobookListeners, userInfo)
            return
        }

        when (audiobook.diskState) {
            Audiobook.DiskState.CREATED, Audiobook.DiskState.UNDOWNLOADED -> {
                startLoadingAudiobook(audiobook = audiobook, downloadFullAudiobook = true, userInfo = userInfo)
            }
            Audiobook.DiskState.PARTIALLY_DOWNLOADED -> {
                if (audiobook.loadingState == null) {
                    startLoadingAudiobook(audiobook = audiobook, downloadFullAudiobook = true, userInfo = userInfo)
                } else audiobook.stopLoading(false)
            }
            Audiobook.DiskState.DOWNLOADED -> {
                notifyOnLoadCompleted(audiobookListeners, userInfo)
            }
            else -> {
            }
        }
    }

    /**
     * Skips the disk-state check and always requests a download that is not the full audiobook. No
     * userInfo is available, so listeners receive null.
     */
    public fun startLoadingAudiobookForStreaming() {
        val audiobook = delegate.getOrCreateAudiobook(guid)
        if (audiobook == null) {
            notifyOnLoadStartFailed(audiobookListeners, userInfo = null)
            return
        }

        startLoadingAudiobook(audiobook = audiobook, downloadFullAudiobook = false, userInfo = null)
    }

    private fun startLoadingAudiobook(
        audiobook: Audiobook,
        downloadFullAudiobook: Boolean,
        userInfo: Any?
    ) {
        // At most one audiobook download runs at a time. A second request is only logged and
        // returns without notifying any listener.
        if (audiobookDownload != null) {
            Log.debug { "Already loading" }
            return
        }

        val listener = object : BookDownload.Listener {
            override fun onDownloadWillStart() {
                isGettingAudiobookDownloadInfo = true
                notifyOnLoadWillStart(audiobookListeners, userInfo)
            }

            override fun onDownloadDidStart(book: Any) {
                isGettingAudiobookDownloadInfo = false
                notifyOnLoadDidStart(audiobookListeners, userInfo)
                // If the audiobook is already presentable when the download starts (for example,
                // enough is on disk to play), listeners also get a presentation-state change right
                // after the start notification.
                if ((book as Audiobook).presentationState == Audiobook.PresentationState.PRESENTABLE) {
                    notifyOnChangedPresentationState(audiobookListeners, userInfo)
                }
            }

            // Same replace-on-new-version step as the epub path, but it deletes the given object
            // and recreates it by that object's own guid.
            override fun onVersionUpdated(book: Any): Any {
                isGettingAudiobookDownloadInfo = false
                val audiobook = book as Audiobook
                delegate.deleteAudiobook(audiobook)
                return checkNotNull(delegate.getOrCreateAudiobook(audiobook.guid)) {
                    "could not create audiobook"
                }
            }

            override fun onDownloadProgress() {
                isGettingAudiobookDownloadInfo = false
                notifyOnDownloadProgress(audiobookListeners, userInfo)
            }

            override fun onChangedPresentationState() {
                isGettingAudiobookDownloadInfo = false
                notifyOnChangedPresentationState(audiobookListeners, userInfo)
            }

            // Audiobook downloads are disposed, not just dropped, on every terminal callback,
            // unlike the epub and edition paths.
            override fun onDownloadCompleted() {
                isGettingAudiobookDownloadInfo = false
                disposeAudiobookDownload()
                notifyOnLoadCompleted(audiobookListeners, userInfo)
            }

            override fun onDownloadStopped() {
                isGettingAudiobookDownloadInfo = false
                disposeAudiobookDownload()
                notifyOnLoadStopped(audiobookListeners, userInfo)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                isGettingAudiobookDownloadInfo = false
                disposeAudiobookDownload()
                notifyOnLoadFailed(audiobookListeners, failureReason, userInfo)
            }
        }
        audiobookDownload = BookDownload(
            guid = guid,
            kind = kind,
            downloadRequirements = delegate.downloadRequirements(),
            isFreelyAvailable = remoteBook.isFreelyAvailable,
            audiobook = audiobook,
            downloadFullAudiobook = downloadFullAudiobook,
            listener = listener
        ).also {
            it.startDownload()
        }
    }

    /**
     * Does nothing when no download is held, so the stop path and the terminal callbacks can both
     * call it.
     */
    private fun disposeAudiobookDownload() {
        audiobookDownload?.dispose()
        audiobookDownload = null
    }

    /**
     * Fails to start only when the editions service is absent. An edition already in the
     * downloaded list completes at once. Otherwise a download starts even if the book has no
     * edition and is passed a null edition. There is no guard against a second concurrent start.
     */
    public fun startLoadingEdition(userInfo: Any? = null) {
        val editions = this.editions
        if (editions == null) {
            notifyOnLoadStartFailed(editionListeners, userInfo)
            return
        }

        val downloadedEditions = editions.downloadedEditionsProvider.downloadedEditions()
        val edition = this.edition
        if (edition != null && downloadedEditions.contains(edition.uuid)) {
            notifyOnLoadCompleted(editionListeners, userInfo)
            return
        }

        val listener = object : BookDownload.Listener {
            override fun onDownloadWillStart() {
                isGettingEditionDownloadInfo = true
                notifyOnLoadWillStart(editionListeners, userInfo)
            }

            override fun onDownloadDidStart(book: Any) {
                isGettingEditionDownloadInfo = false
                notifyOnLoadDidStart(editionListeners, userInfo)
            }

            // Editions have no local object to replace, so the same object is returned unchanged.
            override fun onVersionUpdated(book: Any): Any {
                isGettingEditionDownloadInfo = false
                return book
            }

            override fun onDownloadProgress() {
                isGettingEditionDownloadInfo = false
                notifyOnDownloadProgress(editionListeners, userInfo)
            }

            override fun onChangedPresentationState() {
                isGettingEditionDownloadInfo = false
                notifyOnChangedPresentationState(editionListeners, userInfo)
            }

            override fun onDownloadCompleted() {
                isGettingEditionDownloadInfo = false
                editionDownload = null
                notifyOnLoadCompleted(editionListeners, userInfo)
            }

            override fun onDownloadStopped() {
                isGettingEditionDownloadInfo = false
                editionDownload = null
                notifyOnLoadStopped(editionListeners, userInfo)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                isGettingEditionDownloadInfo = false
                editionDownload = null
                notifyOnLoadFailed(editionListeners, failureReason, userInfo)
            }
        }
        editionDownload = BookDownload(
            guid = guid,
            kind = kind,
            downloadRequirements = delegate.downloadRequirements(),
            isFreelyAvailable = remoteBook.isFreelyAvailable,
            edition = edition,
            editions = editions,
            listener = listener
        ).also {
            it.startDownload()
        }
    }

    /**
     * Clears the flag, cancels the running download if any, and drops the reference, so epubState
     * stops reporting a pending download right away.
     */
    public fun stopLoadingEpub() {
        isGettingEpubDownloadInfo = false
        epubDownload?.cancel()
        epubDownload = null
    }

    /**
     * Cancels first and then disposes through disposeAudiobookDownload, which also clears the
     * reference and so allows a new start.
     */
    public fun stopLoadingAudiobook() {
        isGettingAudiobookDownloadInfo = false
        audiobookDownload?.cancel()
        disposeAudiobookDownload()
    }

    public fun stopLoadingEdition() {
        isGettingEditionDownloadInfo = false
        editionDownload?.cancel()
        editionDownload = null
    }

    /**
     * Stops every format in turn: epub, then audiobook, then edition. A format with nothing
     * running only has its flag cleared.
     */
    public fun stopLoading() {
        stopLoadingEpub()
        stopLoadingAudiobook()
        stopLoadingEdition()
    }

    public fun deleteEpub() {
        delegate.deleteEpub(guid)
    }

    public fun deleteAudiobook() {
        delegate.deleteAudiobook(guid)
    }

    /**
     * Does nothing when the remote book has no edition.
     */
    public fun deleteEdition() {
        edition?.also(delegate::deleteEdition)
    }

    public fun delete() {
        delegate.delete(guid)
    }

    /**
     * Falls back to PositionPlaybackNotAvailable when no local audiobook exists.
     */
    public fun playbackInfoAtPosition(position: Position): PositionPlaybackInfo =
        audiobook?.playbackInfoAtPosition(position) ?: PositionPlaybackNotAvailable

    /**
     * Each notifier iterates a copy of the set, so a listener may add or remove listeners during
     * the callback without disturbing the loop.
     */
    private fun notifyOnLoadStartFailed(listeners: Set<Listener>, userInfo: Any?) =
        listeners.toSet().forEach { listener -> listener.onLoadStartFailed(this, userInfo) }

    private fun notifyOnLoadWillStart(listeners: Set<Listener>, userInfo: Any?) =
        listeners.toSet().forEach { listener -> listener.onLoadWillStart(this, userInfo) }

    private fun notifyOnLoadDidStart(listeners: Set<Listener>, userInfo: Any?) =
        listeners.toSet().forEach { listener -> listener.onLoadDidStart(this, userInfo) }

    private fun notifyOnDownloadProgress(listeners: Set<Listener>, userInfo: Any?) =
        listeners.toSet().forEach { listener -> listener.onDownloadProgress(this, userInfo) }

    private fun notifyOnChangedPresentationState(listeners: Set<Listener>, userInfo: Any?) =
        listeners.toSet().forEach { listener -> listener.onChangedPresentationState(this, userInfo) }

    private fun notifyOnLoadCompleted(listeners: Set<Listener>, userInfo: Any?) =
        listeners.toSet().forEach { listener -> listener.onLoadCompleted(this, userInfo) }

    private fun notifyOnLoadStopped(listeners: Set<Listener>, userInfo: Any?) =
        listeners.toSet().forEach { listener -> listener.onLoadStopped(this, userInfo) }

    private fun notifyOnLoadFailed(listeners: Set<Listener>, failureReason: FailureReason, userInfo: Any?) =
        listeners.toSet().forEach { listener -> listener.onLoadFailed(this, failureReason, userInfo) }

    /**
     * Reads every computed state and loading state, so each call queries the delegate and the
     * editions service several times.
     */
    override fun toString(): String =
        "BookLibraryEntry(" +
            "guid=$guid, " +
            "epubState=$epubState, " +
            "epubLoadingState=$epubLoadingState, " +
            "epubPresentationState=$epubPresentationState, " +
            "audiobookState=$audiobookState, " +
            "audiobookLoadingState=$audiobookLoadingState, " +
            "audiobookPresentationState=$audiobookPresentationState, " +
            "editionState=$editionState, " +
            "editionLoadingState=$editionLoadingState, " +
            "editionPresentationState=$editionPresentationState" +
        ")"

    public companion object {
        /**
         * True for PARTIALLY_DOWNLOADED, DOWNLOADING and DOWNLOADED; false for NOT_CREATED and
         * UNDOWNLOADED.
         */
        public fun isOnDisk(state: State): Boolean =
            !(state == State.NOT_CREATED || state == State.UNDOWNLOADED)
    }
}
