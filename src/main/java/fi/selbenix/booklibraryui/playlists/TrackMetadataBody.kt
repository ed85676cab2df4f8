/*
 * Request body that asks for the metadata of the listed track guids.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid

internal data class TrackMetadataBody(
    @SerializedName("track_guids")
    val trackGuids: List<Guid>,
)
