/*
 * Builds a LibraryFilterController from the injected reading list controller, the last-accessed
 * store, the optional read-books store and a boolean resource flag, then stores it in
 * Provider.libraryFilterController.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.booklibraryui.controllers.LibraryFilterController
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Optional

internal class ConfigureLibraryFilter(
    private val context: Context,
    private val readingListController: ReadingListController,
    private val lastAccessedStore: LastAccessedStore
) : (Optional<ReadBooksListStore>) -> Unit {

    override fun invoke(it: Optional<ReadBooksListStore>) {

        val showNonReadingListDownloadsInDownloadedFilter = context.resources
                .getBoolean(R.bool.booklibraryui_show_non_reading_list_downloads_in_downloaded_tab)

        // it.value is passed as is, so an empty Optional hands its null value to the filter
        // controller.
        Provider.libraryFilterController.set(
                LibraryFilterController(readingListController, lastAccessedStore, it.value, showNonReadingListDownloadsInDownloadedFilter))
    }
}
