/*
 * Notifies library-updated listeners with the library captured at construction, and skips the call
 * when that library is null.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibrary

internal class NotifyLibraryListeners(private val bookLibrary: BookLibrary?) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        if (bookLibrary != null) {
            BookLibraryHolder.notifyListenersOnLibraryUpdated(bookLibrary)
        }
    }
}
