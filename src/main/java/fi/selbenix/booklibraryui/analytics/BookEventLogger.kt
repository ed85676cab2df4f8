/*
 * Turns reader and audiobook player events from the book library into analytics events carrying
 * publisher, title, author, categories, work id, ISBNs and progress. In init the class registers
 * two listeners with the library. The reader listener keeps the open epub in activeEpub, and the
 * player listener keeps the playing audiobook in activeAudiobook. Both pass to logEpubEvent or
 * logAudiobookEvent, which fetch the stored position, build the event with baseEvent and hand it
 * to the event logger. Audiobook events are deduplicated per book and per track, and the public
 * logEvent overloads send other events with the same base attributes.
 */
package fi.selbenix.booklibraryui.analytics

import android.app.Activity
import fi.selbenix.booklibraryui.BookLibraryCategories
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerStateContext
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger

class BookEventLogger(
    private val bookLibrary: BookLibrary,
    private val eventLogger: LibraryEventLogger,
    private val bookMetadataProvider: BookMetadataProvider,
    private val bookLibraryCategories: BookLibraryCategories
) {
    /**
     * Reader listener: only presenting, page navigation and dismissal log anything; the other
     * callbacks are no-ops.
     */
    private val booksAnalyticsListener: ReaderUiEventListener = object : ReaderUiEventListener {

        // A book still marked active is dropped with a warning first. If no local metadata comes
        // back, activeEpub stays null, so later page and dismiss events for this book log nothing.
        override fun onPresented(book: Book, themeIdentifier: String, orientation: ReaderUiEventListener.Orientation) {
            if (activeEpub != null) {
                Log.warn { "An epub is already active: $activeEpub" }
                activeEpub = null
            }
            bookMetadataProvider.localMetadata(book.guid) { metadata ->
                if (metadata != null) {
                    activeEpub = Pair(book.guid, metadata)
                    logEpubEvent("Did start reading book", metadata)
                }
            }
        }

        override fun onTocOpened(book: Book) {
            // Intentionally left blank
        }

        override fun onTocClosed(book: Book) {
            // Intentionally left blank
        }

        override fun onNavigatedToPage(activity: Activity, book: Book, pageNumber: Int, pageCount: Int) {
            // Uses the metadata of the active epub, not a lookup for the book argument; nothing is
            // logged while no epub is active.
            val (_, metadata) = activeEpub ?: return
            logEpubEvent("Did change book page", metadata, pageNumber, pageCount)
        }

        override fun onFontSizeChanged(book: Book, fontSize: Int) {
            // Intentionally left blank
        }

        override fun onLayoutChanged(book: Book, orientation: ReaderUiEventListener.Orientation, pageNumber: Int, pageCount: Int) {
            // Intentionally left blank
        }

        override fun onThemeChanged(book: Book, themeIdentifier: String) {
            // Intentionally left blank
        }

        override fun onDismissed(book: Book) {
            val (_, metadata) = activeEpub ?: return
            logEpubEvent("Did end reading book", metadata)
            // Cleared after logging so page events arriving after dismissal are ignored.
            activeEpub = null
        }
    }

    /**
     * Together with a guid, this is the key that logAudiobookEvent compares to drop repeated
     * events.
     */
    private enum class PlayingState {
        PLAYING,
        STOPPED,
    }

    private enum class PlayingStateType {
        BOOK,
        TRACK,
    }

    private val audiobooksAnalyticsListener: PlayerEventListener = object : PlayerEventListener {
        override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
            when (state) {
                PlayerEventListener.State.PLAYING -> {
                    // A cached audiobook for the same player guid is logged straight away; a
                    // different guid clears the cache so the lookup below runs in this same call,
                    // e.g. switching from book A to B clears A and logs B once its metadata
                    // arrives.
                    activeAudiobook?.let { (guid, metadata) ->
                        if (guid == audiobookPlayer.guid) {
                            // Example: book A starts, logging track and book start. A pause with
                            // context TRACK_WILL_CHANGE logs only track end. The next PLAYING logs
                            // track start, but book start is dropped because the latest book state
                            // is still A, PLAYING.
                            logAudiobookEvent("Did start listening to track", metadata, PlayingState.PLAYING, PlayingStateType.TRACK)
                            logAudiobookEvent("Did start listening to book", metadata, PlayingState.PLAYING, PlayingStateType.BOOK)
                        } else {
                            activeAudiobook = null
                        }
                    }
                    if (activeAudiobook == null) {
                        bookMetadataProvider.localMetadata(audiobookPlayer.guid) { metadata ->
                            if (metadata != null) {
                                activeAudiobook = Pair(audiobookPlayer.guid, metadata)
                                logAudiobookEvent("Did start listening to track", metadata, PlayingState.PLAYING, PlayingStateType.TRACK)
                                logAudiobookEvent("Did start listening to book", metadata, PlayingState.PLAYING, PlayingStateType.BOOK)
                            }
                        }
                    }
                }
                PlayerEventListener.State.PAUSED,
                PlayerEventListener.State.STOPPED,
                PlayerEventListener.State.NONE,
                PlayerEventListener.State.UNKNOWN -> {
                    // With no active audiobook the whole callback returns; activeAudiobook is not
                    // cleared here, so a later PLAYING for the same guid reuses it.
                    val (_, metadata) = activeAudiobook ?: return
                    logAudiobookEvent("Did end listening to track", metadata, PlayingState.STOPPED, PlayingStateType.TRACK)
                    // Stops that only accompany a track change end the track but keep the book
                    // counted as playing.
                    if (state.context != AudiobookPlayerStateContext.TRACK_WILL_CHANGE && state.context != AudiobookPlayerStateContext.TRACK_DID_CHANGE) {
                        logAudiobookEvent("Did end listening to book", metadata, PlayingState.STOPPED, PlayingStateType.BOOK)
                    }
                }
                else -> {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Guid and metadata of the epub between onPresented and onDismissed.
     */
    private var activeEpub: Pair<Guid, BookMetadata>? = null
    private var activeAudiobook: Pair<Guid, BookMetadata>? = null
    /**
     * Guid and state of the last book-level audiobook event let through; compared before each new
     * one.
     */
    private var latestBookPlayingState: Pair<Guid, PlayingState?>? = null
    /**
     * Same as latestBookPlayingState, for track-level events.
     */
    private var latestTrackPlayingState: Pair<Guid, PlayingState?>? = null

    /**
     * Declared after the state fields so they are initialised before the listeners are registered
     * and can be called.
     */
    init {
        bookLibrary.addBooksAnalyticsListener(booksAnalyticsListener)
        bookLibrary.addAudiobookPlayerEventListener(audiobooksAnalyticsListener)
    }

    /**
     * Logs at once with no BookMediaType and both ISBNs, using the given metadata.
     */
    fun logEvent(eventName: String, metadata: BookMetadata) {
        val event = baseEvent(eventName, metadata)
        eventLogger.onEvent(event)
    }

    /**
     * Looks the metadata up first and logs nothing when none is found; extra attributes are set
     * after the base ones.
     */
    fun logEvent(
        eventName: String,
        guid: Guid,
        bookType: BookType? = null,
        attributes: Map<String, String>? = null
    ) {
        bookMetadataProvider.localMetadata(guid) { metadata ->
            if (metadata != null) {
                val event = baseEvent(eventName, metadata, bookType)
                attributes?.let { map ->
                    for (key in map.keys) {
                        event.setAttribute(key, map[key])
                    }
                }
                eventLogger.onEvent(event)
            }
        }
    }

    /**
     * Categories are sorted and comma-joined, e.g. Fiction and Biography give "Biography,
     * Fiction"; an empty string is set when neither source has any.
     */
    private fun baseEvent(eventName: String, metadata: BookMetadata, bookType: BookType? = null): Event {
        val event = Event.create(eventName)
        event.setAttribute("BookPublisher", metadata.publisherName)
        event.setAttribute("BookTitle", metadata.title)
        event.setAttribute("BookAuthor", metadata.author)

        // Falls back to the metadata category when the library has no categories for the book
        event.setAttribute("BookCategories", bookLibraryCategories.categoriesForBook(metadata.guid)?.sorted()?.joinToString(", ") ?: metadata.extraMetadata?.category ?: "")

        workId(metadata)?.let { event.setAttribute("BookWorkId", it) }

        // No book type means no BookMediaType and both ISBNs; EDITION uses the epub ISBN like
        // EPUB.
        when (bookType) {
            null -> {
                setEpubIsbn(metadata, event)
                setAudioIsbn(metadata, event)
            }
            BookType.EPUB -> {
                event.setAttribute("BookMediaType", "epub")
                setEpubIsbn(metadata, event)
            }
            BookType.AUDIOBOOK -> {
                event.setAttribute("BookMediaType", "audio")
                setAudioIsbn(metadata, event)
            }
            BookType.EDITION -> {
                event.setAttribute("BookMediaType", "edition")
                setEpubIsbn(metadata, event)
            }
        }
        return event
    }

    /**
     * Only the first ISBN-13 entry is read; if its identifier is null, no attribute is set even
     * when a later ISBN-13 entry has one.
     */
    private fun setEpubIsbn(metadata: BookMetadata, event: Event) {
        metadata.externalIds?.firstOrNull {
            it.identifierType == "ISBN-13"
        }?.let {
            it.identifier?.let { identifier ->
                event.setAttribute("BookEpubISBN", identifier)
            }
        }
    }

    /**
     * Same rule as setEpubIsbn, applied to the audiobook's own external ids.
     */
    private fun setAudioIsbn(metadata: BookMetadata, event: Event) {
        metadata.audiobookExternalIds?.firstOrNull {
            it.identifierType == "ISBN-13"
        }?.let {
            it.identifier?.let { identifier ->
                event.setAttribute("BookAudioISBN", identifier)
            }
        }
    }

    /**
     * Page attributes are added only when both numbers are given, so start and end events carry
     * just progress.
     */
    private fun logEpubEvent(eventName: String, metadata: BookMetadata, pageNumber: Int? = null, totalPages: Int? = null) {
        // Epub progress comes from the first value of the positions callback, while audiobook
        // progress uses the second.
        bookLibrary.positions(metadata.guid) { marker, _ ->
            val event = baseEvent(eventName, metadata)
            if (pageNumber != null && totalPages != null) {
                event.setAttribute("BookCurrentPage", pageNumber)
                event.setAttribute("BookTotalPages", totalPages)
            }
            marker?.let {
                event.setAttribute("BookProgress", formatProgress(marker.progress))
            }
            eventLogger.onEvent(event)
        }
    }

    /**
     * A TRACK or BOOK event equal in guid and state to the previous one of its kind is dropped.
     * The new state is recorded before the position lookup, so deduplication is decided when this
     * is called.
     */
    private fun logAudiobookEvent(eventName: String, metadata: BookMetadata, playingState: PlayingState, playingStateType: PlayingStateType) {
        if (playingStateType == PlayingStateType.TRACK) {
            if (latestTrackPlayingState?.first == metadata.guid && latestTrackPlayingState?.second == playingState) {
                Log.debug { "Ignoring track event identical to the previous one: $latestTrackPlayingState" }
                return
            } else {
                latestTrackPlayingState = Pair(metadata.guid, playingState)
            }
        }
        if (playingStateType == PlayingStateType.BOOK) {
            if (latestBookPlayingState?.first == metadata.guid && latestBookPlayingState?.second == playingState) {
                Log.debug { "Ignoring book event identical to the previous one: $latestBookPlayingState" }
                return
            } else {
                latestBookPlayingState = Pair(metadata.guid, playingState)
            }
        }
        bookLibrary.positions(metadata.guid) { _, position ->
            val event = baseEvent(eventName, metadata)
            position?.let {
                event.setAttribute("BookProgress", formatProgress(position.progress))
            }
            eventLogger.onEvent(event)
        }
    }

    /**
     * The epub work id wins; the audiobook one is used only when the epub ids have none.
     */
    private fun workId(metadata: BookMetadata): String? {
        return epubWorkId(metadata) ?: audiobookWorkId(metadata)
    }

    /**
     * Matches the custom identifier type exactly and returns the first match, which may itself
     * have a null identifier.
     */
    private fun epubWorkId(metadata: BookMetadata): String? {
        return metadata.externalIds?.firstOrNull {
            it.identifierType == "custom:Kirjavälityksen teostunniste"
        }?.identifier
    }

    private fun audiobookWorkId(metadata: BookMetadata): String? {
        return metadata.audiobookExternalIds?.firstOrNull {
            it.identifierType == "custom:Kirjavälityksen teostunniste"
        }?.identifier
    }

    /**
     * Converts a fraction to a whole percent with round-half-to-even: 0.456 gives 46, and 0.125
     * gives 12.5, which rounds to 12.
     */
    private fun formatProgress(progress: Double): Int {
        return Math.rint(progress * 100).toInt()
    }
}
