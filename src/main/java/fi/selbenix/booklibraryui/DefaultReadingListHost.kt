/*
 * Keeps the reading list's book GUIDs in private shared preferences. Init rebuilds a ReadingList
 * from the stored set. Each update writes the new list's GUIDs back and then caches the list, and
 * readingList() returns that cached list.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListItem
import fi.selbenix.common.Guid
import java.util.Date

internal class DefaultReadingListHost(context: Context) : ReadingListHost {

    private val preferences = context.getSharedPreferences("prefs_reading_list", Context.MODE_PRIVATE)

    private var readingList: ReadingList? = null

    init {
        // Stored strings for which Guid.newGuid yields null are skipped.
        val guids = preferences.getStringSet("reading_list_guids", emptySet())?.mapNotNull { guidString ->
            Guid.newGuid(guidString)
        }
        if (guids != null) {
            // Only GUIDs are persisted, so every restored item gets the same timestamp, taken at
            // load time.
            val initialTimestamp = Date()
            readingList = ReadingList(_items = guids.map { guid -> ReadingListItem(guid, initialTimestamp) })
        }
    }

    override fun readingList(): ReadingList? {
        return readingList
    }

    override fun onDidUpdateReadingList(list: ReadingList, previousList: ReadingList?) {
        // Saving as a set loses item order and merges duplicates.
        preferences.edit().putStringSet(
            "reading_list_guids",
            list.bookGuids.map { it.toString() }.toSet()
        ).apply()
        this.readingList = list
    }

    override fun emptyListPlaceholder(): ReadingListHost.EmptyListPlaceholderStrings? = null

    override fun onEmptyListPlaceholderButtonClicked() {}
}
