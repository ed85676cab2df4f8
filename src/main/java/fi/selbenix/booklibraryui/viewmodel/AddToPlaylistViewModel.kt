/*
 * Builds the add-to-playlist list: a "new playlist" entry comes first, then one entry for each
 * existing playlist in input order, carrying its guid, title and cover info, all wrapped with the
 * given state.
 */
package fi.selbenix.booklibraryui.viewmodel

import android.content.Context
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.playlists.PlaylistResponse

internal fun createViewModel(
    context: Context,
    playlists: List<PlaylistResponse>,
    coverInfoProvider: CoverInfoProvider,
    state: AddToPlaylistViewModel.State
): AddToPlaylistViewModel {
    val items = arrayListOf<AddToPlaylistViewModel.Item>()
    // This entry sits at index 0, so it always comes before the playlists and is the only item
    // when the playlist list is empty.
    items.add(AddToPlaylistViewModel.Item.NewPlaylist(context.getString(R.string.booklibraryui_new_playlist)))
    items.addAll(playlists.map { AddToPlaylistViewModel.Item.ExistingPlaylist(guid = it.guid, coverInfo = coverInfoProvider.coverInfoForLibraryEntry(it), title = it.title) })
    return AddToPlaylistViewModel(items, state)
}
