/*
 * Resolves a Guid to a library entry by asking the book library first and only then the playlist
 * store, so a book with a given Guid wins over a playlist with the same one.
 */
package fi.selbenix.booklibraryui.model

import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper

internal class LibraryEntryProvider(
    private val bookLibrary: BookLibrary,
    private val playlistStore: ProviderSingleWrapper<Optional<PlaylistStore>>,
) {
    fun libraryEntry(guid: Guid): LibraryEntry? {
        var libraryEntry: LibraryEntry? = bookLibrary.book(guid)
        if (libraryEntry == null) {
            // A null at any step of this chain, including an unavailable store, makes the method
            // return null.
            val playlist = playlistStore.get()?.value?.playlist(guid)
            libraryEntry = playlist
        }
        return libraryEntry
    }
}
