/*
 * Related content of a book: its composition members and book lists keyed by string. Both are null
 * when absent.
 */
package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.feed.CompositionMember

data class Related(
    @SerializedName("members")
    val members: List<CompositionMember>?,
    @SerializedName("book_lists")
    val bookLists: Map<String, RelatedBookList>?,
)
