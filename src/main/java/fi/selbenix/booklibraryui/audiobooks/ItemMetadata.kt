package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import java.net.URL

/**
 * The metadata of one item given to Audiobook.createMetadata/updateMetadata. Byte length and
 * duration come from the audio asset unless given.
 */
data class ItemMetadata(
    val title: String?,
    val artist: String?,
    val guid: Guid?,
    val coverImageUrl: URL? = null,
    val audioAsset: AudioAsset,
    val byteLength: Long = audioAsset.byteLength,
    val duration: Int = audioAsset.duration,
)
