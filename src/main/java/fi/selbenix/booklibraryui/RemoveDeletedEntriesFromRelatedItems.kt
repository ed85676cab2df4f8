/*
 * Removes the deleted entries given at construction from the related-items processor's cache, and
 * does nothing when the Optional is empty.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.Optional

internal class RemoveDeletedEntriesFromRelatedItems(private val deletedEntries: List<BookLibraryEntry>) : (Optional<RelatedItemsProcessor>) -> Unit {
    override fun invoke(it: Optional<RelatedItemsProcessor>) {
        it.value?.removeCachedEntries(deletedEntries)
    }
}
