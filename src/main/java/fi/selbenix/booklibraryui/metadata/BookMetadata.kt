/*
 * Gson model of one book, album or playlist. It also serves as AudioInfo through its kind string
 * and audio block. audioDuration takes the audio block's own duration when there is one. Otherwise
 * it sums the durations of those audioItems that have one, so items of 120, null and 60 seconds
 * give 180. When no item has a duration, or there are no items, it gives null rather than 0.
 */
package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.feed.AudioInfo
import fi.selbenix.booklibraryui.feed.AudioItems
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

/**
 * The metadata of one book, album or playlist as the metadata service gives it.
 */
data class BookMetadata(
    @SerializedName("guid")
    val guid: Guid,
    @SerializedName("title")
    val title: String,
    @SerializedName("author")
    val author: String?,
    @SerializedName("publisher_name")
    val publisherName: String?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("cover_url")
    val coverUrl: URL?,
    @SerializedName("publication_date")
    val publicationDate: Date?,
    @SerializedName("kind")
    override val kindString: String?,
    @SerializedName("audio")
    override val audio: AudioItems?,
    @SerializedName("related")
    val related: Related?,
    @SerializedName("external_ids")
    val externalIds: List<ExternalId>?,
    @SerializedName("audiobook_external_ids")
    val audiobookExternalIds: List<ExternalId>?,
    @SerializedName("extra")
    val extraMetadata: ExtraMetadata?,
) : AudioInfo {
    /** Total length of the audio in seconds. */
    val audioDuration: Int?
        get() = audio?.duration ?: audioItems?.mapNotNull { it.duration }?.takeIf { it.isNotEmpty() }?.sum()

    /**
     * One external identifier, typed by identifierType, and both parts may be null. The e-book's
     * identifiers and the audiobook's identifiers are kept in separate lists, externalIds and
     * audiobookExternalIds.
     */
    data class ExternalId(
        @SerializedName("identifier_type")
        val identifierType: String?,
        @SerializedName("identifier")
        val identifier: String?,
    )

    /**
     * Extra details of the book. pageCount and publishedYear are strings, not numbers. hasReview
     * and hasArticleId are non-null flags next to the nullable bookreviewDescription and
     * articleId, so the type does not tie a flag to its text.
     */
    data class ExtraMetadata(
        @SerializedName("category")
        val category: String?,
        @SerializedName("language")
        val language: String?,
        @SerializedName("page_count")
        val pageCount: String?,
        @SerializedName("published_year")
        val publishedYear: String?,
        @SerializedName("audiobook_narrator")
        val audiobookNarrator: String?,
        @SerializedName("has_review")
        val hasReview: Boolean,
        @SerializedName("bookreview_description")
        val bookreviewDescription: String?,
        @SerializedName("has_article_id")
        val hasArticleId: Boolean,
        @SerializedName("article_id")
        val articleId: String?,
    )
}
