/*
 * Response with one AudioItem for each returned track, under the tracks key.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.feed.AudioItem

internal data class TrackMetadataResponse(
    @SerializedName("tracks")
    val tracks: List<AudioItem>,
)
