/*
 * Asks the book positions controller to refresh the positions of one library entry, using the
 * entry's guid as the key.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.library.BookLibraryEntry

internal class BookDetailsEntryUpdateCallback(
    private val libraryEntry: BookLibraryEntry,
) : (BookPositions) -> Unit {
    override fun invoke(bookPositions: BookPositions) {
        bookPositions.requestUpdate(libraryEntry.guid)
    }
}
