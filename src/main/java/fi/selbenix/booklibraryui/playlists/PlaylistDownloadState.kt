/*
 * A playlist's disk state together with its loading state, which may be null.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.audiobooks.Audiobook

data class PlaylistDownloadState(
    val diskState: Audiobook.DiskState,
    val loadingState: Audiobook.LoadingState?,
)
