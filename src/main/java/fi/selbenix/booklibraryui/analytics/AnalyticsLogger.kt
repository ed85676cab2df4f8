/*
 * Forwards reader page navigation, book-details openings and library tab selections to every
 * registered BookLibraryAnalytics listener. For openings and page navigation, it first looks the
 * book up in the BookLibrary by guid, so listeners receive the library's book. If the lookup
 * fails, the event is logged as an error and no listener is called. The other reader callbacks are
 * accepted and ignored.
 */
package fi.selbenix.booklibraryui.analytics

import android.app.Activity
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.extensions.bookForOpening
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController

class AnalyticsLogger(
    private val library: BookLibrary
) : ReaderUiEventListener, TabBarController.TabSelectionListener {

    /**
     * A set, so registering the same listener twice still delivers each event to it once.
     */
    private val listeners = mutableSetOf<BookLibraryAnalytics>()

    fun addListener(listener: BookLibraryAnalytics) {
        listeners.add(listener)
    }

    fun removeListener(listener: BookLibraryAnalytics) {
        listeners.remove(listener)
    }

    fun didOpenBookDetailsView(activity: Activity?, guid: Guid) {
        // An unknown guid ends the call here after the error log, so listeners never see a null
        // book.
        val book = library.bookForOpening(guid)
        if (book == null) {
            Log.error { "Could not find book with guid: $guid" }
            return
        }

        // Dispatch iterates over a copy, so a listener can add or remove listeners during the
        // callback without breaking the iteration over the live set.
        listeners.toSet().forEach {
            it.onDidOpenBookDetailsView(activity, book)
        }
    }

    // TabSelectionListener

    override fun onTabSelected(activity: Activity, tab: ITab) {
        // Only tabs that are Tab instances are forwarded; any other ITab selection is dropped
        // without a log.
        if (tab is Tab) {
            listeners.toSet().forEach {
                it.onDidSelectLibraryTab(activity, tab)
            }
        }
    }

    // ReaderUiEventListener

    override fun onNavigatedToPage(activity: Activity, book: Book, pageNumber: Int, pageCount: Int) {
        // The reader's Book is resolved again through the library by its guid, so listeners get
        // the library's object rather than the reader's.
        val libraryBook = library.bookForOpening(book.guid)
        if (libraryBook == null) {
            Log.error { "Could not find book with guid: ${book.guid}" }
            return
        }

        listeners.toSet().forEach {
            it.onNavigatedToPage(activity, libraryBook, pageNumber, pageCount)
        }
    }

    /**
     * Of the reader events, only page navigation reaches the listeners; this and the following
     * callbacks do nothing.
     */
    override fun onDismissed(book: Book) {
        // No-op
    }

    override fun onFontSizeChanged(book: Book, fontSize: Int) {
        // No-op
    }

    override fun onLayoutChanged(book: Book, orientation: ReaderUiEventListener.Orientation, pageNumber: Int, pageCount: Int) {
        // No-op
    }

    override fun onPresented(book: Book, themeIdentifier: String, orientation: ReaderUiEventListener.Orientation) {
        // No-op
    }

    override fun onThemeChanged(book: Book, themeIdentifier: String) {
        // No-op
    }

    override fun onTocClosed(book: Book) {
        // No-op
    }

    override fun onTocOpened(book: Book) {
        // No-op
    }
}
