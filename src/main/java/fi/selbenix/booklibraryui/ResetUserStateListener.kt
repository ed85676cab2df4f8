/*
 * Clears per-user data when called with an array of three Optionals in a fixed order: ratings
 * provider, read-books store and playlist store. It also clears the reading list and then notifies
 * library listeners so views refresh.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Optional

internal class ResetUserStateListener(
    private val library: BookLibrary
) : Function1<Array<Any?>, Unit> {
    override fun invoke(it: Array<Any?>) {
        // Unchecked casts; an array with fewer than three elements throws.
        val ratingsOptional = it[0] as Optional<RatingsProvider>
        val readBooksOptional = it[1] as Optional<ReadBooksListStore?>
        val playlistsOptional = it[2] as Optional<PlaylistStore?>

        BookLibraryController.readingListController.clear()
        ratingsOptional.value?.clearUserRatings()
        readBooksOptional.value?.clear()
        playlistsOptional.value?.clear()

        BookLibraryHolder.notifyListenersOnLibraryUpdated(library)
    }
}
