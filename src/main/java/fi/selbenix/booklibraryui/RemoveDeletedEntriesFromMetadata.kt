/*
 * Holds a list of deleted library entries and removes them from the cache of whichever metadata
 * provider it is invoked with.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider

internal class RemoveDeletedEntriesFromMetadata(private val deletedEntries: List<BookLibraryEntry>) : (BookMetadataProvider) -> Unit {
    override fun invoke(it: BookMetadataProvider) = it.removeCachedEntries(deletedEntries)
}
