/*
 * Extra per-book fields from the feed: a podcast flag, a category and an audiobook narrator. Each
 * is null when its key is absent.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName

data class RemoteBookExtraMetadata(
    @SerializedName("is_podcast")
    val isPodcast: Boolean?,
    @SerializedName("category")
    val category: String?,
    @SerializedName("audiobook_narrator")
    val audiobookNarrator: String?,
)
