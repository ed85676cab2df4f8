/*
 * BookLibrary merges a remote content feed with locally stored epubs, audiobooks and editions into
 * one set of entries keyed by Guid. The constructor builds the epub library, the audiobook library
 * and a loader, and the loader calls updateLibrary when content is ready. updateLibrary rebuilds
 * the entries from the feed, then clears the on-disk cache and notifies the listener. Entries
 * reach back into this class through entryDelegate to fetch, create and delete their local media.
 * A deletion removes the epub and audiobook at once and the edition asynchronously, and reports
 * completion as a Single so that batches can notify once.
 */
package fi.selbenix.booklibraryui.library

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryUrlProvider
import fi.selbenix.booklibraryui.Edition
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibraryProvider
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.ExternalUrlProvider
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionController
import fi.selbenix.booklibraryui.books.Library
import fi.selbenix.booklibraryui.books.LibraryProvider
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.books.SyncedReadingPositionProvider
import fi.selbenix.booklibraryui.download.BookDownload
import fi.selbenix.booklibraryui.feed.AlbumTrack
import fi.selbenix.booklibraryui.feed.LibraryContentFeedHolder
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.Editions
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.SingleSubject

/**
 * urlProvider is cast to ExternalUrlProvider during construction, so it must implement that
 * interface or construction throws ClassCastException.
 */
class BookLibrary(
    context: Context,
    adManager: AdManager,
    editionsBooksContext: EditionsBooksContext?,
    urlProvider: BookLibraryUrlProvider,
    tokenProvider: TokenProvider,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    private val listener: LibraryListener,
) {
    /**
     * Both callbacks default to no-ops, so implementers override only what they need.
     * onEntriesDeleted fires only for entries dropped from the feed, after all of their deletions
     * have finished.
     */
    interface LibraryListener {
        fun onLibraryUpdated(bookLibrary: BookLibrary) {}

        fun onEntriesDeleted(deletedEntries: List<BookLibraryEntry>) {}
    }

    private val libraryContentFeedHolder: LibraryContentFeedHolder
    private val epubLibrary: Library
    val audiobookLibrary: AudiobookLibrary

    /**
     * This and editionsInitToken are null when no editionsBooksContext is given; edition deletion
     * and refreshEditionsFeed then do nothing.
     */
    private val editionsLibrary : Editions?
    private val editionsInitToken: EditionsInitToken?

    private val bookLibraryLoader: BookLibraryLoader

    /**
     * Collects the subscriptions made by refreshEditionsFeed.
     */
    private val disposeBag: CompositeDisposable = CompositeDisposable()

    private val downloadRequirements: BookDownload.DownloadRequirements

    init {
        libraryContentFeedHolder = LibraryContentFeedHolder
        epubLibrary = LibraryProvider.initializeLibrary(context, adManager)
        audiobookLibrary = AudiobookLibraryProvider.initializeLibrary(context, adManager, tokenProvider, urlProvider as ExternalUrlProvider)
        editionsLibrary = editionsBooksContext?.editions
        editionsInitToken = editionsBooksContext?.initToken
        bookLibraryLoader = BookLibraryLoader(epubLibrary, audiobookLibrary, editionsBooksContext, libraryContentFeedHolder)

        downloadRequirements = BookDownload.DownloadRequirements(urlProvider, downloadFactory, downloadQueue, tokenProvider)
    }

    /**
     * updateFeedContent replaces this whole map. delete reads it to find an entry's edition.
     */
    private var libraryEntries: Map<Guid, BookLibraryEntry> = emptyMap()

    internal var allEntries: List<BookLibraryEntry> = emptyList()
        private set

    /**
     * Lazy cache behind entriesOnDisk; updateLocalContent resets it to null.
     */
    private var _entriesOnDisk: List<BookLibraryEntry>? = null

    internal val entriesOnDisk: List<BookLibraryEntry>
        get() {
            // Filtering runs on the first read after a reset. Later reads return the same list
            // until updateLocalContent clears it again.
            if (_entriesOnDisk == null) {
                _entriesOnDisk = allEntries.filter { it.isAnythingOnDisk() }
            }
            return _entriesOnDisk!!
        }

    private var _compositionModel: CompositionModel? = null

    internal val compositionModel: CompositionModel?
        get() = _compositionModel

    private var entriesByMediaKind: Map<MediaKind, List<BookLibraryEntry>> = emptyMap()

    /**
     * Only the BOOK, ALBUM and PLAYLIST keys are filled, so any other kind yields an empty list.
     */
    internal fun entriesByMediaKind(mediaKind: MediaKind): List<BookLibraryEntry> {
        return entriesByMediaKind[mediaKind] ?: emptyList()
    }

    private var albumTracks: Map<Guid, AlbumTrack> = emptyMap()

    internal fun albumTrack(guid: Guid): AlbumTrack? {
        return albumTracks[guid]
    }

    internal fun book(guid: Guid): BookLibraryEntry? {
        return libraryEntries[guid]
    }

    /**
     * Entries route every fetch, create and delete through this object, so their changes clear the
     * disk cache and notify the listener. deleteEdition here passes notify = true and an empty
     * completion.
     */
    private val entryDelegate = object : BookLibraryEntry.Delegate {
        override fun epub(guid: Guid): fi.selbenix.booklibraryui.books.Book? = this@BookLibrary.epub(guid)

        override fun getOrCreateEpub(guid: Guid): fi.selbenix.booklibraryui.books.Book? = this@BookLibrary.getOrCreateEpub(guid)

        override fun audiobook(guid: Guid): Audiobook? = this@BookLibrary.audiobook(guid)

        override fun getOrCreateAudiobook(guid: Guid): Audiobook? = this@BookLibrary.getOrCreateAudiobook(guid)

        override fun deleteEpub(guid: Guid) = this@BookLibrary.deleteEpub(guid)

        override fun deleteEpub(epub: fi.selbenix.booklibraryui.books.Book) = this@BookLibrary.deleteEpub(epub)

        override fun deleteAudiobook(guid: Guid) = this@BookLibrary.deleteAudiobook(guid)

        override fun deleteAudiobook(audiobook: Audiobook) = this@BookLibrary.deleteAudiobook(audiobook)

        override fun deleteEdition(edition: Edition) {
            this@BookLibrary.deleteEdition(edition, notify = true) {}
        }

        override fun delete(guid: Guid) {
            this@BookLibrary.delete(guid)
        }

        override fun existingAudiobookPlayer(audiobook: Audiobook): AudiobookPlayer? = this@BookLibrary.existingAudiobookPlayer(audiobook)

        override fun downloadRequirements(): BookDownload.DownloadRequirements = this@BookLibrary.downloadRequirements

        override fun editions(): Editions? = this@BookLibrary.editionsLibrary
    }

    /**
     * Placed after entryDelegate because updateLibrary builds entries that use it, and Kotlin runs
     * init blocks and property initializers in declaration order.
     */
    init {
        // Loading starts only once all state above has been initialized.
        bookLibraryLoader.startLoading { updateLibrary() }
    }

    /**
     * Returns the names of every feed book list whose books contain this entry's guid, in the
     * feed's list order.
     */
    internal fun bookListMemberships(libraryEntry: BookLibraryEntry): List<String> {
        return libraryContentFeedHolder.libraryContentFeed.bookLists.filter {
            libraryEntry.guid in it.books
        }.map { it.name }
    }

    fun addBooksAnalyticsListener(listener: ReaderUiEventListener) {
        epubLibrary.addReadingUiEventListener(listener)
    }

    fun removeBooksAnalyticsListener(listener: ReaderUiEventListener) {
        epubLibrary.removeReadingUiEventListener(listener)
    }

    fun addAudiobookPlayerEventListener(listener: PlayerEventListener) {
        audiobookLibrary.addPlayerEventListener(listener)
    }

    fun removeAudiobookPlayerEventListener(listener: PlayerEventListener) {
        audiobookLibrary.removePlayerEventListener(listener)
    }

    fun setAnalyticsExtraAttributes(extraAttributes: Map<String, Any>?) {
        epubLibrary.analyticsExtraAttributes = extraAttributes
        audiobookLibrary.setAnalyticsExtraAttributes(extraAttributes)
    }

    /**
     * Each delete runs with notify = false. Once all their Singles succeed, a single
     * updateLocalContentAndNotify runs, so deleting n guids notifies once instead of n times. An
     * empty list notifies nothing.
     */
    fun delete(guids: List<Guid>) {
        val singles = guids.map { delete(it, notify = false) }

        if (singles.isNotEmpty()) {
            Singles.all(singles) {
                updateLocalContentAndNotify()
            }
        }
    }

    /**
     * Open books are closed first. Only entries that have something on disk are deleted, taken
     * from the cached entriesOnDisk.
     */
    fun deleteAllBooks() {
        closeBooks()
        val guids = entriesOnDisk.map { it.guid }
        delete(guids)
    }

    /**
     * Each library answers through its own SingleSubject, and Singles.all fires the callback once
     * both have answered, in whichever order. Optional carries a missing position, because a
     * Single cannot emit null. Results keep list order: index 0 is reading, index 1 is audio.
     */
    fun positions(guid: Guid, callback: (PositionMarker?, Position?) -> Unit) {
        val readingPositionSingle = SingleSubject.create<Optional<PositionMarker>>()
        val audioPositionSingle = SingleSubject.create<Optional<Position>>()

        epubLibrary.readingPositionForBook(guid) { position ->
            readingPositionSingle.onSuccess(Optional(position))
        }

        audiobookLibrary.playingPositionForAudiobook(guid) { position ->
            audioPositionSingle.onSuccess(Optional(position))
        }

        Singles.all(listOf(readingPositionSingle, audioPositionSingle)) { results ->
            callback(
                (results[0] as Optional<PositionMarker>).value,
                (results[1] as Optional<Position>).value,
            )
        }
    }

    /**
     * Audio positions that are null are dropped, so the audio map holds only guids with a
     * position. For example, {a: p, b: null} becomes {a: p}.
     */
    fun positions(
        guids: List<Guid>,
        callback: (Map<Guid, PositionMarker>, Map<Guid, Position>) -> Unit,
    ) {
        val readingPositionSingle = SingleSubject.create<Map<Guid, PositionMarker>>()
        val audioPositionSingle = SingleSubject.create<Map<Guid, Position>>()

        epubLibrary.readingPositionsForBook(guids) { readingPositions ->
            readingPositionSingle.onSuccess(readingPositions)
        }

        audiobookLibrary.playingPositionsForAudiobook(guids) { audioPositions ->
            audioPositionSingle.onSuccess(audioPositions.mapNotNull { (guid, position) -> position?.let { guid to it } }.toMap())
        }

        Singles.all(listOf(readingPositionSingle, audioPositionSingle)) { results ->
            callback(
                results[0] as Map<Guid, PositionMarker>,
                results[1] as Map<Guid, Position>,
            )
        }
    }

    fun closeBooks() {
        epubLibrary.closeBookIfOpen()
        audiobookLibrary.closeAudiobookIfOpen()
    }

    fun setSyncedReadingPositionProvider(provider: SyncedReadingPositionProvider) {
        epubLibrary.setSyncedReadingPositionProvider(provider)
    }

    fun setSyncedAudioPositionController(controller: SyncedAudioPositionController) {
        audiobookLibrary.syncedAudioPositionController = controller
    }

    /**
     * The feed update waits for editions initialization, and only the COMPLETED outcome triggers
     * updateFeed; any other outcome does nothing.
     */
    fun refreshEditionsFeed() {
        editionsInitToken?.let {
            disposeBag.add(it.initCompleted.subscribeBy { initCompletion ->
                if (initCompletion == EditionsInitToken.InitCompletion.COMPLETED) {
                    editionsLibrary?.updateFeed {
                        Log.debug { "Editions feed updated" }
                    }
                }
            })
        }
    }

    /**
     * The feed is rebuilt before the cache is cleared and the listener is called, so the listener
     * sees the new entries.
     */
    private fun updateLibrary() {
        Log.debug { "epubs: ${epubLibrary.books.size}, audiobooks: ${audiobookLibrary.audiobooks.size}" }

        updateFeedContent()
        updateLocalContentAndNotify()
    }

    private fun updateFeedContent() {
        val libraryContentFeed = libraryContentFeedHolder.libraryContentFeed

        val bookList = mutableListOf<BookLibraryEntry>()
        val albumList = mutableListOf<BookLibraryEntry>()
        val playlistList = mutableListOf<BookLibraryEntry>()

        // An existing entry object is reused with only its remoteBook replaced, so anyone holding
        // it keeps a current object. Guids not seen before get new entries. Entries keep the
        // feed's order.
        val allEntries = libraryContentFeed.allRemoteBooks.map { remoteBook ->
            val existingEntry = libraryEntries[remoteBook.guid]
            val entry = existingEntry?.apply { this.remoteBook = remoteBook }
                ?: BookLibraryEntry(delegate = entryDelegate, remoteBook = remoteBook)

            // Entries of any other kind stay in allEntries but go into no media-kind list.
            when (entry.kind) {
                MediaKind.BOOK -> bookList.add(entry)
                MediaKind.ALBUM -> albumList.add(entry)
                MediaKind.PLAYLIST -> playlistList.add(entry)
                else -> {}
            }

            entry
        }
        // If the feed repeats a guid, associateBy keeps the last entry, while allEntries still
        // holds both.
        val mappedEntries = allEntries.associateBy { it.guid }

        // Entries that are no longer in the feed get deleted.
        val removedEntries = libraryEntries.filter { !mappedEntries.containsKey(it.key) }

        this.allEntries = allEntries
        this.entriesByMediaKind =
            mapOf(
                MediaKind.BOOK to bookList,
                MediaKind.ALBUM to albumList,
                MediaKind.PLAYLIST to playlistList,
            )

        this._compositionModel = CompositionModel(libraryContentFeed.bookLists, libraryContentFeed.compositions)
        this.albumTracks = libraryContentFeed.albumTracks

        val removedValues = removedEntries.values.toList()

        // Entries with a null guid are skipped. Each delete removes local media and the edition
        // without notifying; the updateLocalContentAndNotify in updateLibrary supplies the
        // notification.
        val deleteSingles = removedValues.map { entry -> entry.guid?.let { guid -> delete(guid, notify = false) } }.filterNotNull()
        // Replaced only after the deletes have looked up the removed entries' editions.
        this.libraryEntries = mappedEntries

        // The listener hears onEntriesDeleted only after every deletion Single has succeeded, and
        // the call carries the removed entries.
        if (deleteSingles.isNotEmpty()) {
            Singles.all(deleteSingles) {
                listener.onEntriesDeleted(removedValues)
            }
        }
    }

    /**
     * Only resets the entriesOnDisk cache; allEntries itself is unchanged.
     */
    private fun updateLocalContent() {
        _entriesOnDisk = null
    }

    private fun epub(guid: Guid): fi.selbenix.booklibraryui.books.Book? {
        return epubLibrary.getBook(guid)
    }

    private fun getOrCreateEpub(guid: Guid): fi.selbenix.booklibraryui.books.Book? {
        val book = epub(guid)
        // Only a newly created epub triggers a notification. Returning an existing one, or getting
        // null from createBook, does not.
        return book ?: run { epubLibrary.createBook(guid)?.also { updateLocalContentAndNotify() } }
    }

    private fun audiobook(guid: Guid): Audiobook? {
        return audiobookLibrary.audiobook(guid)
    }

    private fun getOrCreateAudiobook(guid: Guid): Audiobook? {
        val audiobook = audiobook(guid)
        // An audiobook that is no longer valid is deleted, which notifies, and then recreated,
        // which notifies again if creation succeeds.
        return audiobook?.takeIf { it.isValid }
            ?: run {
                audiobook?.let { deleteAudiobook(it) }
                createAudiobook(guid)
            }
    }

    private fun createAudiobook(guid: Guid): Audiobook? {
        return audiobookLibrary.createAudiobook(guid)?.also { updateLocalContentAndNotify() }
    }

    private fun deleteEpub(guid: Guid) {
        // Does nothing when no epub exists for the guid.
        deleteEpub(epub(guid) ?: return)
    }

    private fun deleteEpub(epub: fi.selbenix.booklibraryui.books.Book) {
        epubLibrary.deleteBook(epub)
        updateLocalContentAndNotify()
    }

    private fun deleteAudiobook(guid: Guid) {
        deleteAudiobook(audiobook(guid) ?: return)
    }

    private fun deleteAudiobook(audiobook: Audiobook) {
        audiobookLibrary.deleteAudiobook(audiobook)
        updateLocalContentAndNotify()
    }

    /**
     * completion runs inside the downloads manager's callback after the edition is removed. notify
     * decides whether the library refresh and listener call happen there as well.
     */
    private fun deleteEdition(
        edition: Edition,
        notify: Boolean,
        completion: () -> Unit,
    ) {
        val downloadsManager = editionsLibrary?.downloadedEditionsManager
        downloadsManager?.deleteEdition(edition.uuid) {
            Log.debug { "asdf Edition removed for book: $edition" }

            if (notify) {
                updateLocalContentAndNotify()
            }
            completion()
        }
    }

    /**
     * The epub and audiobook are deleted directly through their libraries rather than through
     * deleteEpub or deleteAudiobook, so those steps never notify. The returned Single succeeds
     * after the edition is deleted, or at once if the entry has none. The edition is found through
     * libraryEntries, so this must run before that map drops the guid.
     */
    private fun delete(
        guid: Guid,
        notify: Boolean = true,
    ): Single<Unit> {
        epub(guid)?.let {
            epubLibrary.deleteBook(it)
        }

        audiobook(guid)?.let { audiobookLibrary.deleteAudiobook(it) }

        val libraryEntry = libraryEntries[guid]
        val singleSubject = SingleSubject.create<Unit>()

        val edition = libraryEntry?.remoteBook?.edition
        if (edition != null) {
            deleteEdition(edition, notify = false) {
                notifyIfNeededAndUpdateSingle(notify, singleSubject)
            }
        } else {
            notifyIfNeededAndUpdateSingle(notify, singleSubject)
        }
        return singleSubject
    }

    /**
     * The refresh and listener call happen before onSuccess, so subscribers to the Single run
     * after the library has been updated.
     */
    private fun notifyIfNeededAndUpdateSingle(
        notify: Boolean,
        singleSubject: SingleSubject<Unit>,
    ) {
        if (notify) {
            updateLocalContentAndNotify()
        }
        singleSubject.onSuccess(Unit)
    }

    private fun updateLocalContentAndNotify() {
        updateLocalContent()
        listener.onLibraryUpdated(this)
    }

    /**
     * Returns null rather than asking audiobookLibrary for a player when it reports none for this
     * audiobook.
     */
    private fun existingAudiobookPlayer(audiobook: Audiobook): AudiobookPlayer? {
        return if (audiobookLibrary.hasAudiobookPlayer(audiobook)) {
            audiobookLibrary.audiobookPlayer(audiobook)
        } else {
            null
        }
    }
}
