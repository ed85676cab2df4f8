/*
 * One reading list entry: a guid and the time it was added.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import java.util.Date

data class ReadingListItem(
    @SerializedName("guid")
    val guid: Guid,
    @SerializedName("addDate")
    val addDate: Date,
) {
    companion object {
        /**
         * Stamps the new entry with the current time.
         */
        fun new(guid: Guid): ReadingListItem = ReadingListItem(guid, Date())
    }
}
