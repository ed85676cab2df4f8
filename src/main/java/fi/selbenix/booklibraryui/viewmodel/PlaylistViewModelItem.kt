package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.common.Guid

/**
 * A row of the playlist screen; the type's ordinal is the RecyclerView view type.
 */
sealed class PlaylistViewModelItem(val type: Type) {
    enum class Type {
        HEADER,
        TRACK
    }

    data class Header(
        val title: String?,
        val coverInfo: CoverInfo,
        val downloadState: DownloadState,
    ) : PlaylistViewModelItem(Type.HEADER)

    data class Track(
        val title: String?,
        val artist: String?,
        val coverInfo: CoverInfo,
        val guid: Guid,
        val index: Int,
        val isPlaying: Boolean,
    ) : PlaylistViewModelItem(Type.TRACK)
}

sealed class DownloadState {
    object NotDownloaded : DownloadState()

    /**
     * progress is a whole percent.
     */
    data class Downloading(val progress: Int) : DownloadState()

    object Downloaded : DownloadState()
}
