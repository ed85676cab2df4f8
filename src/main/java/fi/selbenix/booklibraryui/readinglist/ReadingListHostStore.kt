/*
 * The store keeps no list of its own: every read asks the host. update hands the change to the
 * host first and then tells listeners, with deletion allowed. refresh only re-reads the list and
 * tells listeners with no previous list and deletion off.
 */
package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost

/**
 * A reading list kept by the host app: reads come from the host, updates are handed to it.
 */
class ReadingListHostStore(private val host: ReadingListHost) : ReadingListStore {
    /**
     * A set, so adding the same listener twice still notifies it once.
     */
    private val listeners: MutableSet<ReadingListDidUpdateListener> = mutableSetOf()

    override val readingList: ReadingList?
        get() = host.readingList()

    override val readingListHost: ReadingListHost
        get() = host

    override fun addListener(listener: ReadingListDidUpdateListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: ReadingListDidUpdateListener) {
        listeners.remove(listener)
    }

    override fun update(readingList: ReadingList, previousReadingList: ReadingList?) {
        host.onDidUpdateReadingList(readingList, previousReadingList)
        notifyListeners(readingList, previousReadingList, true)
    }

    override fun refresh() {
        notifyListeners(host.readingList(), null, false)
    }

    /**
     * Clearing is an update to an empty list, so the host is told and listeners may delete the
     * removed books.
     */
    override fun clear() {
        val previous = host.readingList()
        update(ReadingList(emptyList()), previous)
    }

    private fun notifyListeners(readingList: ReadingList?, previousReadingList: ReadingList?, shouldDeleteRemovedBooks: Boolean) {
        // Iterates over a copy, so a listener can add or remove listeners during the callback.
        listeners.toSet().forEach { it.onUpdate(readingList, previousReadingList, shouldDeleteRemovedBooks) }
    }
}
