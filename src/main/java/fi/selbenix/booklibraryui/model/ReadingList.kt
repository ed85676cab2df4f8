/*
 * Holds a reading list that may have been deserialized with either item records or a bare list of
 * book Guids, and lazily derives whichever form is missing from the other, caching it in its
 * backing field.
 */
package fi.selbenix.booklibraryui.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListItem
import fi.selbenix.common.Guid
import java.util.Date

data class ReadingList(
    private var _items: List<ReadingListItem>?,

    @SerializedName("bookGuids")
    private var _bookGuids: List<Guid>? = null,
) {
    val items: List<ReadingListItem>
        get() {
            val existingItems = _items
            if (existingItems != null) {
                return existingItems
            }
            // Items built from bookGuids all share this one timestamp; if both fields are null,
            // each getter caches and returns an empty list.
            val now = Date()
            val newItems = _bookGuids?.map { guid -> ReadingListItem(guid, now) } ?: emptyList()
            _items = newItems
            return newItems
        }

    val bookGuids: List<Guid>
        get() {
            val existingBookGuids = _bookGuids
            if (existingBookGuids != null) {
                return existingBookGuids
            }
            val newBookGuids = _items?.map { item -> item.guid } ?: emptyList()
            _bookGuids = newBookGuids
            return newBookGuids
        }
}
