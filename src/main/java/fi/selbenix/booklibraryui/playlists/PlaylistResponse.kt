package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date
import java.util.UUID

/**
 * One playlist as the server and the disk store keep it. A playlist is a library entry of its own
 * kind; it plays as an audiobook of its tracks.
 */
data class PlaylistResponse(
    @SerializedName("guid")
    override val guid: Guid,
    @SerializedName("name")
    val name: String,
    @SerializedName("tracks")
    val tracks: List<Guid>,
    @SerializedName("revision")
    val revision: Int,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("cover_image_url")
    val coverImageUrl: URL? = null,
    @SerializedName("changed_at")
    val changedAt: Date? = null,
) : LibraryEntry {
    override val title: String
        get() = name
    override val authorOrArtist: String
        get() = ""
    override val kind: MediaKind
        get() = MediaKind.PLAYLIST
    override val hasAudio: Boolean
        get() = true
    override val hasAudiobook: Boolean
        get() = true
    override val hasEpub: Boolean
        get() = false
    override val hasEdition: Boolean
        get() = false
    override val isMusic: Boolean
        get() = true
    override val isPodcast: Boolean
        get() = false

    companion object {
        /**
         * A playlist made on this device, with a fresh guid, before the server has seen it.
         */
        fun new(tracks: List<Guid>, name: String): PlaylistResponse =
            PlaylistResponse(Guid.newGuid(UUID.randomUUID().toString())!!, name, tracks, 0, changedAt = Date())
    }
}
