/*
 * Holds the rows of a playlist screen (a header row followed by track rows) together with an
 * editing or idle state, and maps a row position back to the track's position in the playlist;
 * building is delegated to createViewModel.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.playlists.PlaylistDownloadState
import fi.selbenix.booklibraryui.playlists.PlaylistResponse

data class PlaylistViewModel(
    val items: List<PlaylistViewModelItem>,
    val state: State,
    val headerOffset: Int
) {
    /**
     * Null when the list has no header row.
     */
    val title get() = (items.find { it.type == PlaylistViewModelItem.Type.HEADER } as? PlaylistViewModelItem.Header)?.title

    /**
     * The header maps to -1; a track maps to its own index in the playlist, which is further down
     * than its view index when an earlier track was left out.
     */
    fun playlistIndexForViewModelIndex(viewModelIndex: Int): Int = (items.getOrNull(viewModelIndex) as? PlaylistViewModelItem.Track)?.index ?: -1

    sealed class State {
        /**
         * Shared by both states so callers can read or toggle waiting without knowing whether
         * editing is on.
         */
        abstract val isWaiting: Boolean

        data class None(override val isWaiting: Boolean) : State()
        data class Editing(override val isWaiting: Boolean) : State()

        /**
         * Keeps the variant and changes only the flag, e.g. Editing(false).copyState(true) gives
         * Editing(true).
         */
        fun copyState(isWaiting: Boolean): State {
            return when(this) {
                is Editing -> copy(isWaiting)
                is None -> copy(isWaiting)
            }
        }
    }

    companion object {
        internal fun create(
            playlist: PlaylistResponse,
            bookLibrary: BookLibrary,
            coverInfoProvider: CoverInfoProvider,
            audiobookPlayer: AudiobookPlayer?,
            downloadState: PlaylistDownloadState?,
            state: State
        ) = createViewModel(playlist, bookLibrary, coverInfoProvider, audiobookPlayer, downloadState, state)
    }
}
