/*
 * Refreshes an existing actions menu controller with the entry's completed state, read from the
 * read-books store.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookActionsMenuController
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Optional

/**
 * Updates the action menu in [BookDetailsFragment] with the book's current completed state.
 */
internal class BookDetailsUpdateMenuCallback(
    private val libraryEntry: BookLibraryEntry,
    private val controller: BookActionsMenuController,
) : (Optional<ReadBooksListStore>) -> Unit {
    override fun invoke(optionalReadBooksListStore: Optional<ReadBooksListStore>) {
        // The state is null when the store is absent; unlike the show callback, music entries get
        // no special case here.
        controller.update(libraryEntry, optionalReadBooksListStore.value?.isCompleted(libraryEntry.guid))
    }
}
