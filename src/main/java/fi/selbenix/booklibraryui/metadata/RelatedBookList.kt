/*
 * One related book list: the name to show and the guids of its books, in the order the response
 * lists them.
 */
package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid

data class RelatedBookList(
    @SerializedName("display_name")
    val displayName: String,
    @SerializedName("books")
    val books: List<Guid>,
)
