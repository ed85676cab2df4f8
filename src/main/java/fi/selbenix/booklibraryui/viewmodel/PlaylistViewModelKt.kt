/*
 * Turns a playlist response into a PlaylistViewModel: a header row with title, cover and download
 * progress, then one row per playlist track that the library can resolve to an audio item and its
 * book. Each track row records its original playlist position and whether the player is currently
 * playing it.
 */
@file:JvmName("PlaylistViewModelKt")

package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.playlists.PlaylistDownloadState
import fi.selbenix.booklibraryui.playlists.PlaylistResponse

internal fun createViewModel(
    playlist: PlaylistResponse,
    bookLibrary: BookLibrary,
    coverInfoProvider: CoverInfoProvider,
    audiobookPlayer: AudiobookPlayer?,
    downloadState: PlaylistDownloadState?,
    state: PlaylistViewModel.State
): PlaylistViewModel {
    // The header row is always added first, so track rows start at view index 1.
    val headerOffset = 1

    val items = mutableListOf<PlaylistViewModelItem>()

    // An active load takes priority over the disk state; e.g. 25 of 200 bytes gives 12.5,
    // truncated to 12 percent.
    val downloadStateItem = downloadState?.loadingState?.let {
        DownloadState.Downloading(
            (it.totalBytesDownloaded.toDouble() / it.totalExpectedByteLength * 100.0).toInt()
        )
    } ?: run {
        // A null downloadState also ends here and gives NotDownloaded.
        if (downloadState?.diskState == Audiobook.DiskState.DOWNLOADED) DownloadState.Downloaded else DownloadState.NotDownloaded
    }

    PlaylistViewModelItem.Header(
        title = playlist.title,
        coverInfo = coverInfoProvider.coverInfoForLibraryEntry(playlist),
        downloadState = downloadStateItem
    ).let {
        items.add(it)
    }

    // With no player, -1 matches no track index, so no row is marked as playing.
    val currentTocEntry = audiobookPlayer?.currentTocEntryIndex ?: -1

    // The index is the position in playlist.tracks and survives filtering: tracks [a, b, c] with b
    // unresolved give rows at view positions 1 and 2 carrying indexes 0 and 2.
    items += playlist.tracks.mapIndexed { index, guid ->
        bookLibrary.albumTrack(guid)?.let { track ->
            val audioItemGuid = track.audioItem.guid

            if (audioItemGuid != null) {
                val book = bookLibrary.book(track.albumGuid)
                if (book != null) {
                    // All three must hold: the player's current entry is this position, the player
                    // has this playlist loaded and it is playing.
                    val playingState = index == currentTocEntry && audiobookPlayer?.guid == playlist.guid && audiobookPlayer.isPlaying
                    PlaylistViewModelItem.Track(
                        title = track.audioItem.title,
                        artist = track.audioItem.artist,
                        coverInfo = coverInfoProvider.coverInfoForLibraryEntry(book),
                        guid = audioItemGuid,
                        index = index,
                        isPlaying = playingState,
                    )
                } else {
                    // A track whose book is not in the library is dropped by filterNotNull.
                    null
                }
            } else {
                // A track whose audio item has no guid is dropped as well.
                null
            }
        }
    }.filterNotNull()

    return PlaylistViewModel(
        items = items,
        state = state,
        headerOffset = headerOffset
    )
}
