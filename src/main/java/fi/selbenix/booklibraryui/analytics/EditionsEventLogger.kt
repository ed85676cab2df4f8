/*
 * Follows reading of one active edition at a time, filtering reader analytics events down to those
 * whose IssueGuid matches the active book's edition UUID. onDidOpenEdition must run first: it sets
 * the active book, gives it a fresh page State and logs the start. Each page navigation logs a
 * page change, emits the guid on didCompleteEdition when page number equals page count, and sends
 * a page display event to the ad manager when the reader moved forward exactly one page with an
 * unchanged total. The destroy event logs the end and clears the active book and its state. As a
 * singleton object, this state is shared by every caller.
 */
package fi.selbenix.booklibraryui.analytics

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.tryCatch
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import org.json.JSONArray
import org.json.JSONObject

object EditionsEventLogger : AnalyticsListener {
    /**
     * Stays null until setAdManager is called; until then, page display events are skipped with a
     * warning.
     */
    private var adManager: AdManager? = null

    /**
     * Opening another edition replaces this, so events for the earlier book fail the UUID check.
     */
    private var activeBook: BookLibraryEntry? = null

    /**
     * A class to store the page number and total page counts.
     *
     * Each navigation event is compared against the stored state to detect when the user moved
     * to the next page of an edition with the same total page count.
     */
    data class State(var currentPageNumber: Int = -1, var currentPageCount: Int = -1) {
        /**
         * -1 marks "no page seen yet"; a failed parse is also stored as -1, so the next event only
         * records its page and cannot count as a one-page step.
         */
        val hasCurrentPage get() = currentPageNumber != -1 && currentPageCount != -1
    }

    /**
     * Each key is copied into the attributes of every page display event and can overwrite the
     * built-in "guid" or "pages" entries.
     */
    var extraAttributes: Map<String, Any>? = null

    private val bookEventLogger: ProviderSingleWrapper<Optional<BookEventLogger>> = Provider.bookEventLogger
    /**
     * Keyed by book guid; an entry is created on open and removed on the destroy event.
     */
    private val states = mutableMapOf<Guid, State>()

    /**
     * A PublishSubject, so subscribers receive only completions emitted after they subscribe.
     */
    private val didCompleteEditionSubject = PublishSubject.create<Guid>()
    /**
     * An edition was completely read by the user.
     */
    val didCompleteEdition: Observable<Guid> = didCompleteEditionSubject

    fun setAdManager(adManager: AdManager) {
        this.adManager = adManager
    }

    internal fun onDidOpenEdition(bookLibraryEntry: BookLibraryEntry) {
        // A book without an edition is not activated, and any previously active book stays active.
        if (bookLibraryEntry.remoteBook.hasEdition) {
            activeBook = bookLibraryEntry
            // Replaces any earlier state, so reopening the same book starts page tracking from
            // scratch.
            states[bookLibraryEntry.guid] = State()
            logger {
                it.logEvent("Did start reading book", bookLibraryEntry.guid, BookType.EDITION)
            }
        } else {
            Log.warn { "Book does not contain edition." }
        }
    }

    override fun onAnalyticsEvent(event: AnalyticsEvent) {
        val book = activeBook

        if (book == null) {
            Log.warn { "Event for book that's not active: $event" }
            return
        }

        // A missing IssueGuid, or one different from the active book's editionsUuid string, drops
        // the event.
        val uuid = event.parameters["IssueGuid"] as String?
        if (uuid == null) {
            Log.warn { "No UUID found in event: $event" }
            return
        }

        val bookUuid = book.remoteBook.editionsUuid?.toString()
        if (bookUuid == null) {
            Log.warn { "No edition UUID found in book: ${book.remoteBook}" }
            return
        }

        if (uuid != bookUuid) {
            Log.warn { "UUIDs don't match. Got '$uuid', expected '$bookUuid" }
            return
        }

        when (event.name) {
            AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE -> {
                // Track the page numbers, and if they match then we know the book is completely
                // read.
                val pageNumber = event.parameters["IssuePageNumber"] as String?
                if (pageNumber == null) {
                    Log.warn { "Page number not received: $event" }
                    return
                }

                val pageCount = event.parameters["IssuePageCount"] as String?
                if (pageCount == null) {
                    Log.warn { "Page count not received: $event" }
                    return
                }

                // Compared as strings before any parsing, for example "20" and "20". This fires on
                // every navigation to the last page, even when the state below is missing.
                if (pageNumber == pageCount) {
                    didCompleteEditionSubject.onNext(book.guid)
                }

                logger {
                    it.logEvent("Did change book page", book.guid, BookType.EDITION, mapOf("BookCurrentPage" to pageNumber, "BookTotalPages" to pageCount))
                }

                val currentState = states[book.guid]
                if (currentState == null) {
                    val errorMessage = "No state available for GUID on navigation event: ${book.guid}"
                    Log.warn(errorMessage)
                    RichieErrorReporting.sendErrorReport("No state available on navigation event", "Extra info", mapOf("GUID" to book.guid.toString()))
                    return
                }

                // Unparseable strings become -1 rather than throwing.
                val page = tryCatch { pageNumber.toInt() } ?: -1
                val pageTotal = tryCatch { pageCount.toInt() } ?: -1
                // For example, with stored page 4 of 20, an event for page 5 of 20 logs a display;
                // page 3, page 7, or page 5 of 21 does not.
                if (currentState.hasCurrentPage) {
                    val hasSameTotals = currentState.currentPageCount == pageTotal
                    val isContiguousPage = (currentState.currentPageNumber + 1 == page)
                    if (hasSameTotals && isContiguousPage) {
                        // Emit an event to the analytics manager.
                        logPageDisplayEvent(book, pageTotal)
                    }
                }

                // Stored on every event, so the next comparison is against this page whether or
                // not a display was logged.
                currentState.currentPageNumber = page
                currentState.currentPageCount = pageTotal
            }
            AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY -> {
                // Clean up the state for the book.
                logger {
                    it.logEvent("Did end reading book", book.guid, BookType.EDITION)
                }

                // After this, every event is dropped as "not active" until onDidOpenEdition is
                // called again.
                activeBook = null
                states.remove(book.guid)
            }
            else -> {
                Log.verbose { "Unhandled event: $event" }
            }
        }
    }

    private fun logger(loggerCompletion: (bookEventLogger: BookEventLogger) -> Unit) {
        // The callback runs only when the Optional holds a logger; otherwise the event is silently
        // skipped.
        bookEventLogger.get {
            it.value?.let { logger ->
                loggerCompletion(logger)
            }
        }
    }

    @SuppressWarnings("TooGenericExceptionCaught")
    private fun logPageDisplayEvent(book: BookLibraryEntry, pageCount: Int) {
        val adManager = this.adManager
        if (adManager == null) {
            Log.warn { "Ad manager not set." }
            return
        }

        // Build the JSON data for the event.
        try {
            val names = JSONArray()
            names.put("edition")
            names.put("page")
            names.put("display")

            val attributes = JSONObject()
            attributes.put("guid", book.guid.toString())
            attributes.put("pages", pageCount)

            extraAttributes?.let {
                for (key in it.keys) {
                    attributes.put(key, it[key])
                }
            }

            adManager.addAnalyticsEvent("book", names, attributes)
        } catch (e: Exception) {
            Log.error("Cannot log page display event", e)
            RichieErrorReporting.sendErrorReport(e)
        }
    }
}
