/*
 * Describes one book entry of the remote feed as Gson maps it from the JSON keys, and derives
 * display and filtering values from the stored fields. The getters combine flags and dates. Audio
 * availability also counts music. The name shown picks author or artist depending on whether the
 * item is music. The latest publication date only considers formats the book actually has.
 * containsSearchTerms matches a query against the author or artist, the title, the narrator, and
 * the titles and artists of the audio items.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.Edition
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date
import java.util.UUID

data class RemoteBook(
    @SerializedName("author")
    val author: String?,
    @SerializedName("title")
    val title: String,
    @SerializedName("extra")
    val extraMetadata: RemoteBookExtraMetadata?,
    @SerializedName("guid")
    val guid: Guid,
    @SerializedName("editions_guid")
    val editionsUuid: UUID?,
    @SerializedName("cover_url")
    val coverUrl: URL?,
    @SerializedName("cover_width")
    val coverWidth: Int,
    @SerializedName("cover_height")
    val coverHeight: Int,
    @SerializedName("has_audio")
    private val _hasAudio: Boolean,
    @SerializedName("has_epub")
    val hasEpub: Boolean,
    @SerializedName("has_epaper")
    val hasEdition: Boolean,
    @SerializedName("is_freely_available")
    val isFreelyAvailable: Boolean,
    @SerializedName("kind")
    override val kindString: String?,
    @SerializedName("publication_date")
    val publicationDate: Date?,
    @SerializedName("audio_publication_date")
    val audioPublicationDate: Date?,
    @SerializedName("artist")
    val artist: String?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("version")
    val version: Int?,
    @SerializedName("audio")
    override val audio: AudioItems?,
) : AudioInfo {
    /**
     * Built from editionsUuid on the first read of edition and then cached; it stays null while
     * editionsUuid is null.
     */
    private var _edition: Edition? = null
    val edition: Edition?
        get() {
            if (_edition == null && editionsUuid != null) {
                _edition = Edition(editionsUuid)
            }
            return _edition
        }
    val authorOrArtist: String?
        get() {
            // Music prefers the artist and falls back to the author; other items do the reverse.
            return if (isMusic) {
                artist ?: author
            } else {
                author ?: artist
            }
        }
    /**
     * hasAudio is also true for music, while hasAudiobook reflects only the has_audio flag.
     */
    val hasAudio: Boolean
        get() = _hasAudio || isMusic
    val hasAudiobook: Boolean
        get() = _hasAudio
    val hasAnyDownloads: Boolean
        get() = hasAudio || hasEpub || hasEdition

    internal val latestPublicationDate: Date?
        get() {
            // Dates of formats the book lacks are ignored. Example: a publication date A that is
            // earlier than an audio date B returns A when hasAudio is false, and B when it is
            // true. If both dates are dropped, the result is null.
            val publicationDate = if (hasEpub || hasEdition) publicationDate else null
            val audioPublicationDate = if (hasAudio) audioPublicationDate else null
            return if (publicationDate == null) {
                audioPublicationDate
            } else if (audioPublicationDate == null) {
                publicationDate
            } else {
                if (publicationDate < audioPublicationDate) audioPublicationDate else publicationDate
            }
        }

    /**
     * Every term must match at least one field, ignoring case, so an empty list matches any book.
     * Different terms may match different fields.
     */
    fun containsSearchTerms(terms: List<String>): Boolean {
        return terms.all { term ->
            authorOrArtist?.contains(term, ignoreCase = true) ?: false ||
                title.contains(term, ignoreCase = true) ||
                (extraMetadata?.audiobookNarrator?.contains(term, ignoreCase = true) ?: false) ||
                (
                    audioItems?.any {
                        // A null title or artist on an audio item counts as no match rather than
                        // failing.
                        it.title?.contains(term, ignoreCase = true) ?: false ||
                            (it.artist?.contains(term, ignoreCase = true) ?: false)
                    } ?: false
                )
        }
    }
}
