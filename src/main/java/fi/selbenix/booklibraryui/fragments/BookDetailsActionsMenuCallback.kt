/*
 * Shows the book actions menu once the read-books store is available, passing the entry's
 * completed state so the menu can reflect it.
 */
package fi.selbenix.booklibraryui.fragments

import androidx.fragment.app.FragmentActivity
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Optional

internal class BookDetailsActionsMenuCallback(
    private val libraryEntry: BookLibraryEntry,
    private val fragment: BookDetailsFragment,
    private val activity: FragmentActivity,
) : (Optional<ReadBooksListStore>) -> Unit {
    override fun invoke(optionalReadBooksListStore: Optional<ReadBooksListStore>) {
        // For music entries the state is always null, and it is also null when the store is
        // absent.
        val completed = if (!libraryEntry.isMusic) {
            optionalReadBooksListStore.value?.isCompleted(libraryEntry.guid)
        } else {
            null
        }

        // Nothing is shown while the fragment has no menu controller.
        fragment.bookActionsMenuController?.show(activity, libraryEntry, completed)
    }
}
