/*
 * The contract shared by reading list stores. A store reads the current list and its host, both of
 * which may be null, manages change listeners, and updates, refreshes or clears the list.
 */
package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost

interface ReadingListStore {
    val readingList: ReadingList?
    val readingListHost: ReadingListHost?

    fun addListener(listener: ReadingListDidUpdateListener)
    fun removeListener(listener: ReadingListDidUpdateListener)
    fun update(readingList: ReadingList, previousReadingList: ReadingList?)
    fun refresh()
    fun clear()
}
