/*
 * The playlists returned under the playlists key.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName

data class PlaylistsResponse(
    @SerializedName("playlists")
    val playlists: List<PlaylistResponse>,
)
