/*
 * Wraps the reading list returned under the readingList key.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.model.ReadingList

data class ReadingListResponse(
    @SerializedName("readingList")
    val readingList: ReadingList,
)
