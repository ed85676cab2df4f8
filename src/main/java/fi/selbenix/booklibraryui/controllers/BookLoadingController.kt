/*
 * Coordinates downloading and opening a library entry in three media forms: epub, audiobook and
 * edition. Each open call stores the request in pendingEntry and then either starts a load or
 * checks the request right away. Nothing in this class calls startOpeningBookIfPending again after
 * a load finishes, so a pending request waits for a later outside call to that method. Once the
 * content is presentable, opening runs in this order: token (skipped for freely available books),
 * access check, the host's BookOpening hook, then an activity launch. The shared internal
 * listener, attached in register next to each caller listener, updates the reading list,
 * last-access date, analytics and error reports.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningImpl
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorPromptForPositionChoice
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorShowPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionAlertFactory
import fi.selbenix.booklibraryui.entitlements.BookOpeningAccessCheck
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.extensions.bookForOpening
import fi.selbenix.booklibraryui.library.Book
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.RichieErrorReporting

public class BookLoadingController(
    private val bookLibrary: BookLibrary,
    private val tokenProvider: TokenProvider,
    bookOpening: BookOpening?,
    private val readingListController: ReadingListController,
    internal val lastAccessedStore: LastAccessedStore,
    private val bookOpeningAccessCheck: BookOpeningAccessCheck,
) {
    /**
     * Substitutes BookOpeningImpl when the constructor gets null, so the host hooks below can be
     * called without null checks.
     */
    internal val bookOpening: BookOpening = bookOpening ?: BookOpeningImpl()

    private val eventLogger = Provider.bookEventLogger
    /**
     * Built over the same library and used only to decide the audiobook start position in
     * checkAudiobookPositionAndOpen.
     */
    private val listeningPositionController = ListeningPositionController(bookLibrary)

    /**
     * Holds only the latest open request, because every openX call overwrites it. It is cleared
     * just before an opening proceeds, either in continueOpening or on the existing-player path,
     * so one request leads to at most one launch.
     */
    private var pendingEntry: PendingEntry? = null

    // Entry for which a position choice prompt is currently shown
    private var promptedPendingEntry: PendingEntry? = null

    /**
     * Data class equality lets the match helpers compare by field values. Only openAudiobook sets
     * audiobookStartPosition.
     */
    private data class PendingEntry(
        val entry: BookLibraryEntry,
        val type: BookType,
        val audiobookStartPosition: Position? = null,
    )

    /**
     * The loadX methods pass this as userInfo. The openX methods start loads without it, so only
     * offline downloads post analytics events in the listener below.
     */
    private data class AnalyticsInfo(
        val bookMediaType: BookType,
        val eventClass: EventClass
    ) {
        enum class EventClass {
            OFFLINE_DOWNLOAD
        }
    }

    /**
     * A single instance is shared by every entry and media type that register attaches it to.
     */
    private val listener = object : BookLibraryEntry.Listener {
        override fun onLoadWillStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            // The entry is added to the reading list only when a token is already held at the
            // moment a load is about to start.
            if (tokenProvider.hasToken) {
                readingListController.addToReadingList(bookLibraryEntry.guid)
            }
        }

        override fun onLoadDidStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            // Every load start stamps the access date, whether it came from a download request or
            // an open request.
            lastAccessedStore.setLastAccessDate(bookLibraryEntry.guid)

            if (userInfo is AnalyticsInfo) {
                postEvent("Did start offline book download", bookLibraryEntry.guid, userInfo.bookMediaType)
            }
        }

        override fun onDownloadProgress(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
        }

        override fun onLoadCompleted(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            if (userInfo is AnalyticsInfo) {
                postEvent("Did finish offline book download", bookLibraryEntry.guid, userInfo.bookMediaType)
            }
            // Library listeners are notified on every completion, including loads started without
            // AnalyticsInfo.
            BookLibraryHolder.notifyListenersOnLibraryUpdated(bookLibrary)
        }

        override fun onLoadFailed(bookLibraryEntry: BookLibraryEntry, failureReason: FailureReason, userInfo: Any?) {
            // Only MissingMetadata is reported here; every other failure reason is left to the
            // caller's own listeners.
            when (failureReason) {
                is FailureReason.MissingMetadata -> {
                    RichieErrorReporting.sendErrorReport(
                        "Missing metadata when downloading book",
                        "Info",
                        mapOf("GUID" to bookLibraryEntry.guid.toString(), "Message" to failureReason.message)
                    )
                }
                else -> {}
            }
        }

        override fun onLoadStartFailed(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
        }

        override fun onLoadStopped(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
        }

        override fun onChangedPresentationState(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
        }
    }

    /**
     * For each media type, the caller's listener and then the controller's internal listener are
     * attached to the entry.
     */
    public fun register(
        libraryEntry: BookLibraryEntry,
        epubListener: BookLibraryEntry.Listener,
        audiobookListener: BookLibraryEntry.Listener,
        editionListener: BookLibraryEntry.Listener
    ) {
        addEpubListener(libraryEntry, epubListener)
        addAudiobookListener(libraryEntry, audiobookListener)
        addEditionListener(libraryEntry, editionListener)
    }

    public fun unregister(
        libraryEntry: BookLibraryEntry?,
        epubListener: BookLibraryEntry.Listener,
        audiobookListener: BookLibraryEntry.Listener,
        editionListener: BookLibraryEntry.Listener
    ) {
        // A null entry makes this a no-op.
        if (libraryEntry == null) return

        removeEpubListener(libraryEntry, epubListener)
        removeAudiobookListener(libraryEntry, audiobookListener)
        removeEditionListener(libraryEntry, editionListener)
    }

    // Loading
    public fun loadEpub(libraryEntry: BookLibraryEntry) {
        // Only the DOWNLOADING state is guarded, so a second tap during a download is ignored,
        // while any other state starts a load again.
        if (libraryEntry.epubState == BookLibraryEntry.State.DOWNLOADING) {
            Log.debug { "Already downloading." }
            return
        }

        // Tagging the load with AnalyticsInfo makes the internal listener log the start and finish
        // of the offline download.
        libraryEntry.startLoadingEpub(AnalyticsInfo(BookType.EPUB, AnalyticsInfo.EventClass.OFFLINE_DOWNLOAD))
    }

    public fun loadAudiobook(libraryEntry: BookLibraryEntry) {
        if (libraryEntry.audiobookState == BookLibraryEntry.State.DOWNLOADING) {
            Log.debug { "Already downloading." }
            return
        }

        libraryEntry.startLoadingAudiobook(AnalyticsInfo(BookType.AUDIOBOOK, AnalyticsInfo.EventClass.OFFLINE_DOWNLOAD))
    }

    public fun loadEdition(libraryEntry: BookLibraryEntry) {
        if (libraryEntry.editionState == BookLibraryEntry.State.DOWNLOADING) {
            Log.debug { "Already downloading." }
            return
        }

        libraryEntry.startLoadingEdition(AnalyticsInfo(BookType.EDITION, AnalyticsInfo.EventClass.OFFLINE_DOWNLOAD))
    }

    // Opening
    public fun openEpub(libraryEntry: BookLibraryEntry, activity: Activity?) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }

        // The request is recorded before loading starts so that a later startOpeningBookIfPending
        // call for this entry and EPUB can recognise it.
        pendingEntry = PendingEntry(libraryEntry, BookType.EPUB)
        // A null loading state means no load has begun. Any other state goes to the pending check,
        // which opens nothing unless the epub is already presentable.
        if (libraryEntry.epubLoadingState == null) {
            libraryEntry.startLoadingEpub()
        } else {
            startOpeningBookIfPending(libraryEntry, BookType.EPUB, activity)
        }
    }

    public fun openAudiobook(libraryEntry: BookLibraryEntry, activity: Activity?, position: Position? = null) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }

        pendingEntry = PendingEntry(libraryEntry, BookType.AUDIOBOOK, position)
        // Audiobooks check presentability rather than loading state, and start a streaming load
        // instead of the download that loadAudiobook uses.
        if (libraryEntry.audiobookPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE) {
            startOpeningBookIfPending(libraryEntry, BookType.AUDIOBOOK, activity)
        } else {
            libraryEntry.startLoadingAudiobookForStreaming()
        }
    }

    public fun openEdition(libraryEntry: BookLibraryEntry, activity: Activity?) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }

        pendingEntry = PendingEntry(libraryEntry, BookType.EDITION)
        // Presentable content opens at once, and a load starts only if none exists yet. An edition
        // that is loading but not yet presentable reaches the pending check, which returns and
        // leaves the request pending.
        if (libraryEntry.editionPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE) {
            startOpeningBookIfPending(libraryEntry, BookType.EDITION, activity)
        } else if (libraryEntry.editionLoadingState == null) {
            libraryEntry.startLoadingEdition()
        } else {
            startOpeningBookIfPending(libraryEntry, BookType.EDITION, activity)
        }
    }

    /**
     * Does nothing unless the entry and type match pendingEntry, no prompt is showing for them and
     * the content is presentable. For example, after openEpub(A) and then openAudiobook(B), a call
     * for A with EPUB is ignored because pendingEntry now holds B with AUDIOBOOK.
     */
    public fun startOpeningBookIfPending(bookLibraryEntry: BookLibraryEntry, type: BookType, activity: Activity?) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }

        // The breadcrumb is recorded on every call with an activity, including calls that then do
        // nothing.
        RichieErrorReporting.addBreadcrumb("Book guid: ${bookLibraryEntry.guid}")
        if (pendingEntryMatches(bookLibraryEntry, type) && !promptedEntryMatches(bookLibraryEntry, type)) {
            if (isPresentable(bookLibraryEntry, type)) {
                if (type == BookType.AUDIOBOOK) {
                    val player = bookLibraryEntry.existingAudiobookPlayer()
                    // A live player or music content skips the listening-position lookup.
                    if (player != null || bookLibraryEntry.isMusic) {
                        val position = pendingEntry?.audiobookStartPosition
                        // A live player is opened directly through openAudiobookPlayer, bypassing
                        // the token, access and host checks in startOpeningBook.
                        if (player != null) {
                            // Cleared before launching, so later calls for this entry find nothing
                            // pending.
                            pendingEntry = null
                            openAudiobookPlayer(bookLibraryEntry, activity, position)

                            // An explicit position seeks. Otherwise playback is toggled only when
                            // paused, because togglePlay on a playing player would pause it.
                            if (position != null) {
                                player.playAtPosition(position)
                            } else if (!player.isPlaying) {
                                player.togglePlay()
                            }
                        } else {
                            // Music without a player goes through the full opening chain, keeping
                            // the requested position.
                            continueOpening(bookLibraryEntry, type, activity, position)
                        }
                    } else {
                        // Without a player, the stored listening behaviour decides between
                        // prompting and opening at a given position.
                        checkAudiobookPositionAndOpen(bookLibraryEntry, activity, type)
                    }
                } else {
                    continueOpening(bookLibraryEntry, type, activity, null)
                }
            }
        }
    }

    /**
     * Lets a caller unblock an entry whose prompt was abandoned. The prompt's doFinally also
     * clears this field.
     */
    public fun clearPromptState() {
        promptedPendingEntry = null
    }

    /**
     * Clearing pendingEntry before the asynchronous token and access chain stops repeated state
     * callbacks from starting a second opening.
     */
    private fun continueOpening(bookLibraryEntry: BookLibraryEntry, type: BookType, activity: Activity, position: Position?) {
        pendingEntry = null
        startOpeningBook(bookLibraryEntry, type, activity, position)
    }

    // Audiobook specifics
    private fun checkAudiobookPositionAndOpen(bookLibraryEntry: BookLibraryEntry, activity: Activity, type: BookType) {
        listeningPositionController.listeningBehaviorForBookLibraryEntry(bookLibraryEntry).subscribeBy { listeningBehavior ->
            // Repeated state callbacks each ask; only the first answer finds the entry still pending and unprompted.
            if (!pendingEntryMatches(bookLibraryEntry, type) || promptedEntryMatches(bookLibraryEntry, type)) return@subscribeBy
            // Setting promptedPendingEntry makes both startOpeningBookIfPending and this
            // subscription ignore the entry while the alert is up.
            if (listeningBehavior is ListeningBehaviorPromptForPositionChoice) {
                promptedPendingEntry = pendingEntry
                // doFinally clears the mark on success and on error. After an error pendingEntry
                // is kept, so a later state callback can show the prompt again.
                SyncedAudioPositionAlertFactory.alertForPositionChoice(listeningBehavior.prompt, activity).doFinally {
                    promptedPendingEntry = null
                }.subscribeBy(
                    onError = { },
                    onSuccess = { position ->
                        continueOpening(bookLibraryEntry, type, activity, position)
                    }
                )
            } else if (listeningBehavior is ListeningBehaviorShowPlayer) {
                // The position carried by ShowPlayer replaces any position given to openAudiobook.
                // Any other behaviour type opens nothing and leaves the request pending.
                continueOpening(bookLibraryEntry, type, activity, listeningBehavior.position)
            }
        }
    }

    /**
     * Runs the opening chain: token, then access check, then host hook, then launch.
     */
    private fun startOpeningBook(bookLibraryEntry: BookLibraryEntry, type: BookType, activity: Activity, startingPosition: Position? = null) {
        executeIfAllowed(bookLibraryEntry) { token ->
            openBookIfHasAccess(bookLibraryEntry, type, activity, token, startingPosition)
        }
    }

    /**
     * Freely available books complete at once with a null token. Other books wait for the
     * TokenProvider callback and pass on whatever token it delivers.
     */
    private fun executeIfAllowed(bookLibraryEntry: BookLibraryEntry, completion: (String?) -> Unit) {
        if (bookLibraryEntry.remoteBook.isFreelyAvailable) {
            completion(null)
        } else {
            tokenProvider.token(
                reason = TokenProvider.RequestReason.NoToken(bookLibraryEntry.guid.uuid),
                trigger = TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD
            ) { token ->
                completion(token)
            }
        }
    }

    private fun openBookIfHasAccess(bookLibraryEntry: BookLibraryEntry, type: BookType, activity: Activity, token: String?, startingPosition: Position? = null) {
        // bookForOpening resolves the Book that the access check, the host hooks and the
        // last-access store all use.
        val book = bookLibrary.bookForOpening(bookLibraryEntry)
        bookOpeningAccessCheck.checkAccess(book, token) { accessPolicy ->
            openBookIfAllowedByHost(book, type, bookLibraryEntry, activity, accessPolicy, startingPosition)
        }
    }

    private fun openBookIfAllowedByHost(
        book: Book,
        type: BookType,
        bookLibraryEntry: BookLibraryEntry,
        activity: Activity,
        accessPolicy: BookOpeningPolicy,
        startingPosition: Position? = null
    ) {
        // The host receives the access policy and answers with its own policy. Only DENY stops the
        // opening; every other value proceeds.
        bookOpening.onWillOpenBook(book, accessPolicy) { policy ->
            when (policy) {
                BookOpeningPolicy.DENY -> {
                    Log.debug { "Book opening denied, reason: ${policy.denialReason}" }
                }

                else -> {
                    Log.debug { "Book opening allowed." }
                    when (type) {
                        BookType.AUDIOBOOK -> {
                            // The access date and onDidOpenBook are applied only if an audiobook
                            // intent was produced and started.
                            openAudiobookPlayer(bookLibraryEntry, activity, startingPosition, onSuccess = {
                                lastAccessedStore.setLastAccessDate(book.guid)
                                bookOpening.onDidOpenBook(book, bookType = type)
                            })
                        }

                        BookType.EPUB -> {
                            // A null epub intent skips the launch, the access stamp and the host
                            // notification without logging anything.
                            bookLibraryEntry.epubIntent(activity)?.let { intent ->
                                lastAccessedStore.setLastAccessDate(book.guid)
                                activity.startActivity(intent)
                                bookOpening.onDidOpenBook(book, bookType = type)
                            }
                        }

                        BookType.EDITION -> {
                            // The edition reports its result asynchronously. On success it logs
                            // the edition event and notifies the host, but it does not stamp the
                            // last-access date as the other two types do.
                            bookLibraryEntry.openEdition(activity) { err ->
                                if (err == null) {
                                    EditionsEventLogger.onDidOpenEdition(bookLibraryEntry)
                                    bookOpening.onDidOpenBook(book, bookType = type)
                                } else Log.error { "Could not open edition: $err" }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun openAudiobookPlayer(
        bookLibraryEntry: BookLibraryEntry,
        activity: Activity,
        position: Position? = null,
        onSuccess: (() -> Unit)? = null
    ) {
        // When no intent is produced, onSuccess is not run.
        bookLibraryEntry.audiobookIntent(activity, position)?.let { intent ->
            activity.startActivity(intent)
            onSuccess?.invoke()
        }
    }

    private fun isPresentable(bookLibraryEntry: BookLibraryEntry, type: BookType): Boolean {
        // The when covers all three book types, each compared against its own presentation state.
        return when (type) {
            BookType.AUDIOBOOK -> bookLibraryEntry.audiobookPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
            BookType.EPUB -> bookLibraryEntry.epubPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
            BookType.EDITION -> bookLibraryEntry.editionPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
        }
    }

    private fun pendingEntryMatches(entry: BookLibraryEntry, type: BookType): Boolean {
        // If pendingEntry is null, both comparisons meet null and a non-null entry gives false.
        return entry == pendingEntry?.entry && type == pendingEntry?.type
    }

    private fun promptedEntryMatches(entry: BookLibraryEntry, type: BookType): Boolean {
        // Same comparison as pendingEntryMatches, applied to the entry whose prompt is showing.
        return entry == promptedPendingEntry?.entry && type == promptedPendingEntry?.type
    }

    // Listener helpers tied explicitly to the types of supported books
    private fun addEpubListener(libraryEntry: BookLibraryEntry, listener: BookLibraryEntry.Listener) {
        // The caller's listener and the internal listener are added to the same epub listener set.
        libraryEntry.addEpubListener(listener)
        libraryEntry.addEpubListener(this.listener)
    }

    private fun addAudiobookListener(libraryEntry: BookLibraryEntry, listener: BookLibraryEntry.Listener) {
        libraryEntry.addAudiobookListener(listener)
        libraryEntry.addAudiobookListener(this.listener)
    }

    private fun addEditionListener(libraryEntry: BookLibraryEntry, listener: BookLibraryEntry.Listener) {
        libraryEntry.addEditionListener(listener)
        libraryEntry.addEditionListener(this.listener)
    }

    /**
     * Detaches only the given listener.
     */
    private fun removeEpubListener(libraryEntry: BookLibraryEntry, listener: BookLibraryEntry.Listener) {
        libraryEntry.removeEpubListener(listener)
    }

    private fun removeAudiobookListener(libraryEntry: BookLibraryEntry, listener: BookLibraryEntry.Listener) {
        libraryEntry.removeAudiobookListener(listener)
    }

    private fun removeEditionListener(libraryEntry: BookLibraryEntry, listener: BookLibraryEntry.Listener) {
        libraryEntry.removeEditionListener(listener)
    }

    private fun postEvent(eventName: String, guid: Guid, eventMediaType: BookType) {
        // When the logger's value is null, the event is dropped without error.
        eventLogger.get { it.value?.logEvent(eventName, guid, eventMediaType) }
    }
}
