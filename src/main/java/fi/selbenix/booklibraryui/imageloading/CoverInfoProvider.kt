/*
 * Finds the cover URL and size to show for a library entry. A book uses its own remote cover data,
 * and a playlist uses the cover of the book that owns its first track. Any other entry gets
 * CoverInfo.empty.
 */
package fi.selbenix.booklibraryui.imageloading

import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid

public class CoverInfoProvider(private val bookLibrary: BookLibrary) {
    public fun coverInfoForLibraryEntry(libraryEntry: LibraryEntry): CoverInfo =
        when (libraryEntry) {
            is BookLibraryEntry -> CoverInfo(
                libraryEntry.remoteBook.coverUrl,
                libraryEntry.remoteBook.coverWidth,
                libraryEntry.remoteBook.coverHeight,
            )
            is PlaylistResponse -> libraryEntry.tracks.firstOrNull()?.let(::coverInfoForTrack) ?: CoverInfo.empty
            else -> CoverInfo.empty
        }

    public fun coverInfoForTrack(trackGuid: Guid): CoverInfo {
        // The lookup goes from the track to its album GUID and then to the book, and a miss at
        // either step gives CoverInfo.empty.
        val albumTrack = bookLibrary.albumTrack(trackGuid) ?: return CoverInfo.empty
        val entry = bookLibrary.book(albumTrack.albumGuid) ?: return CoverInfo.empty
        return CoverInfo(
            entry.remoteBook.coverUrl,
            entry.remoteBook.coverWidth,
            entry.remoteBook.coverHeight,
        )
    }
}
