/*
 * Opens the library item for a Guid. A book entry starts its audiobook intent, and a playlist
 * opens through the shared playlist store. Other entry types, a null entry or a missing store do
 * nothing.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.model.LibraryEntryProvider
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid

internal class ShowLibraryInViewCallback(
    private val libraryEntryProvider: LibraryEntryProvider,
    private val activity: Activity
) : Function1<Guid, Unit> {

    override fun invoke(guid: Guid) {
        when(val libraryEntry = libraryEntryProvider.libraryEntry(guid)) {
            is BookLibraryEntry -> {
                // When the entry has no intent, no activity is started.
                val intent = libraryEntry.audiobookIntent(activity) ?: return

                activity.startActivity(intent)
            }

            is PlaylistResponse -> {
                Provider.playlistStore.get()?.value?.openPlaylist(activity, guid, false)
            }
        }
    }
}
