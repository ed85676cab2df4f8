/*
 * A batch of reading list edits with one date for the whole batch.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.annotations.SerializedName
import java.util.Date

data class ReadingListEdits(
    @SerializedName("edits")
    val edits: List<ReadingListEdit>,
    @SerializedName("date")
    val date: Date,
)
