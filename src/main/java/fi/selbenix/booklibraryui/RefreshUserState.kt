/*
 * Unpacks the ratings, read-books and playlist optionals from an array, in that order. It then
 * refreshes the remote reading list and each store that is present.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Optional
import nl.komponents.kovenant.ui.successUi

@Suppress("UNCHECKED_CAST")
internal class RefreshUserState(private val library: BookLibrary) : (Array<Any>) -> Unit {
    override fun invoke(it: Array<Any>) {
        // Destructuring needs at least three elements, and the casts check only the Optional type,
        // not what it holds.
        val (ratingsOpt, readBooksOpt, playlistStoreOpt) = it
        val ratings = ratingsOpt as Optional<RatingsProvider>
        val readBooks = readBooksOpt as Optional<ReadBooksListStore>
        val playlistStore = playlistStoreOpt as Optional<PlaylistStore>

        val readingListController = BookLibraryController.readingListController

        readingListController.refreshRemoteReadingList()
        readBooks.value?.refresh()
        playlistStore.value?.refresh()
        // Listeners are notified only after the ratings refresh succeeds, with the callback run on
        // the UI thread through successUi.
        ratings.value?.refresh()?.successUi(NotifyLibraryUpdatedAfterRefresh(library))
    }
}
