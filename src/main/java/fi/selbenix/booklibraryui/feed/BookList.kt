/*
 * A named list of book guids from the feed; only display_name is nullable here.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid

data class BookList(
    @SerializedName("name")
    val name: String,
    @SerializedName("display_name")
    val displayName: String?,
    @SerializedName("books")
    val books: List<Guid>,
)
