/*
 * Holds one audio track as Gson reads it from JSON, each field mapped by its SerializedName key.
 * Every field is nullable, so a key missing from the payload leaves that property null.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.audiobooks.AudioAsset
import fi.selbenix.common.Guid

data class AudioItem(
    @SerializedName("guid")
    val guid: Guid?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("artist")
    val artist: String?,
    /** Length in seconds. */
    @SerializedName("duration")
    val duration: Int?,
    @SerializedName("composed_by")
    val composedBy: String?,
    @SerializedName("lyrics_by")
    val lyricsBy: String?,
    @SerializedName("arranged_by")
    val arrangedBy: String?,
    @SerializedName("asset")
    val audioAsset: AudioAsset?,
)
