package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import java.net.URL

/**
 * The body of a playlist create or edit. An edit names the revision it was made on; the server
 * refuses it when the playlist has moved on since.
 */
data class PlaylistEdit(
    @SerializedName("tracks")
    val tracks: List<Guid>,
    @SerializedName("name")
    val name: String,
    @SerializedName("previous_revision")
    val revision: Int? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("cover_image_url")
    val coverImageUrl: URL? = null,
) {
    companion object {
        fun new(tracks: List<Guid>, name: String) = PlaylistEdit(tracks, name)

        fun edit(
            tracks: List<Guid>,
            name: String,
            revision: Int,
            description: String? = null,
            coverImageUrl: URL? = null,
        ) = PlaylistEdit(tracks, name, revision, description, coverImageUrl)
    }
}
