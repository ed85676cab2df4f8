/*
 * Callbacks from a reading screen about a Book: presentation, dismissal, page navigation, layout,
 * font size, theme and table of contents. Only onNavigatedToPage has no default body, so every
 * implementation must supply it.
 */
package fi.selbenix.booklibraryui.books

import android.app.Activity

/**
 * Events of the reading screen. Listeners override the ones they need.
 */
interface ReaderUiEventListener {
    enum class Orientation {
        PORTRAIT,
        LANDSCAPE,
    }

    fun onPresented(book: Book, themeIdentifier: String, orientation: Orientation) {}
    fun onDismissed(book: Book) {}
    fun onNavigatedToPage(activity: Activity, book: Book, pageNumber: Int, pageCount: Int)
    fun onLayoutChanged(book: Book, orientation: Orientation, pageNumber: Int, pageCount: Int) {}
    fun onFontSizeChanged(book: Book, fontSize: Int) {}
    fun onThemeChanged(book: Book, themeIdentifier: String) {}
    fun onTocOpened(book: Book) {}
    fun onTocClosed(book: Book) {}
}
