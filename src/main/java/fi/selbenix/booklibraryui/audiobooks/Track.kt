package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import java.net.URL

/**
 * One stored track. A track is shared by every album (or playlist) listed in albumGuids, and its
 * metadata and download are removed only when the last of them lets go of it.
 */
data class Track(
    val guid: Guid,
    val title: String?,
    val artist: String?,
    val byteLength: Long,
    val duration: Int,
    val kind: Kind,
    val version: Int,
    val coverImageUrl: URL?,
    val albumGuids: Set<Guid>,
    val audioAsset: AudioAsset,
)
