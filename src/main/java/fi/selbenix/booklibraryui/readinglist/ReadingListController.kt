/*
 * Keeps a reading list in step with the local book library through a ReadingListStore that can be
 * swapped. Each edit reads the store's current list and builds a new ReadingList. It hands both
 * the new and the old list to the store's update, then logs the guids that were added or removed.
 * When the store reports a change, the listener may first delete books that were dropped from the
 * list, then notifies library listeners through BookLibraryHolder. Until setReadingListStore is
 * called, nearly every method does nothing or returns null or false.
 */
package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListItem
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper

class ReadingListController(private val bookLibrary: BookLibrary) {
    private var readingListStore: ReadingListStore? = null
    private val eventLogger: ProviderSingleWrapper<Optional<BookEventLogger>> = Provider.bookEventLogger
    /**
     * Registered on the current store only. If the store asks for removed books to be deleted,
     * guids in the old list but not the new one are deleted from the library before library
     * listeners are refreshed.
     */
    private val updateListener = object : ReadingListDidUpdateListener {
        override fun onUpdate(
            newReadingList: ReadingList?,
            oldReadingList: ReadingList?,
            shouldDeleteRemovedBooks: Boolean,
        ) {
            if (shouldDeleteRemovedBooks) {
                deleteRemovedBooks(newReadingList, oldReadingList)
            }
            refreshLocalReadingList()
        }
    }

    /**
     * Moves the listener from any previous store to the new one, so updates from a replaced store
     * no longer reach this controller.
     */
    fun setReadingListStore(readingListStore: ReadingListStore) {
        this.readingListStore?.removeListener(updateListener)
        this.readingListStore = readingListStore
        readingListStore.addListener(updateListener)
    }

    fun clear() {
        readingListStore?.clear()
    }

    fun getGuids(): List<Guid>? {
        val bookGuids = readingListStore?.readingList?.bookGuids
        return bookGuids
    }

    fun getHasReadingListStore(): Boolean {
        return readingListStore != null
    }

    fun addToReadingList(guid: Guid) {
        val oldList = readingListStore?.readingList
        val item = oldList?.items?.firstOrNull { it.guid == guid }

        // If the guid is already listed, nothing happens. With no store, oldList is null and the
        // list is empty, and the missing store then makes update a no-op.
        if (item == null) {
            val items = oldList?.items?.plus(ReadingListItem.new(guid)) ?: emptyList()
            updateReadingList(ReadingList(items), oldList)
        }
    }

    fun removeFromReadingList(guid: Guid) {
        val oldList = readingListStore?.readingList
        val oldItem = oldList?.items?.firstOrNull { it.guid == guid }

        // Does nothing when there is no store or the guid is not listed. Otherwise the book is
        // also deleted from the library right here, apart from anything the store's listener does.
        if (oldList != null && oldItem != null) {
            val newList = oldList.items - oldItem

            updateReadingList(ReadingList(newList), oldList)
            bookLibrary.delete(guids = listOf(guid))
        }
    }

    fun removeFromReadingList(guids: List<Guid>) {
        val oldList = readingListStore?.readingList
        if (oldList != null) {
            // Unlike the single-guid version, the library delete covers every given guid,
            // including guids that were never on the list, as long as a list exists.
            val newList = oldList.items.filter { !guids.contains(it.guid) }

            updateReadingList(ReadingList(newList), oldList)
            bookLibrary.delete(guids = guids)
        }
    }

    fun readingListContainsGuid(guid: Guid): Boolean {
        return readingListStore?.readingList?.bookGuids?.contains(guid) ?: false
    }

    fun refreshRemoteReadingList() {
        readingListStore?.refresh()
    }

    fun refreshLocalReadingList() {
        if (readingListStore?.readingList == null) return
        // Uses the library held by BookLibraryHolder, not the constructor's bookLibrary, and skips
        // the notification when either is missing.
        val bookLibrary = BookLibraryHolder.bookLibrary ?: return
        BookLibraryHolder.notifyListenersOnLibraryUpdated(bookLibrary)
    }

    fun onEmptyListPlaceholderButtonClicked() {
        readingListStore?.readingListHost
            ?.onEmptyListPlaceholderButtonClicked()
    }

    fun emptyListPlaceholder(): ReadingListHost.EmptyListPlaceholderStrings? {
        return readingListStore?.readingListHost?.emptyListPlaceholder()
    }

    /**
     * A null previous list is treated as empty for logging, so every guid in the new list is
     * logged as added.
     */
    private fun updateReadingList(readingList: ReadingList, previousList: ReadingList?) {
        readingListStore?.update(readingList, previousList)
        postEventsOnReadingListUpdate(readingList,
            previousList ?: ReadingList(emptyList()))
    }

    private fun postEventsOnReadingListUpdate(
        readingList: ReadingList,
        previousList: ReadingList,
    ) {
        // Example: previous [a, b] and new [b, c] give added [c] and removed [a].
        val added = readingList.bookGuids - previousList.bookGuids
        val removed = previousList.bookGuids - readingList.bookGuids

        // Events are written inside the provider's callback, and nothing is logged when the
        // Optional holds no logger.
        eventLogger.get { optionalLogger ->
            added.forEach {
                optionalLogger.value?.logEvent("Did add book to reading list", it)
            }
            removed.forEach {
                optionalLogger.value?.logEvent("Did remove book from reading list", it)
            }
        }
    }

    private fun deleteRemovedBooks(
        newReadingList: ReadingList?,
        previousReadingList: ReadingList?,
    ) {
        // If either list is missing, nothing is deleted.
        if (newReadingList == null || previousReadingList == null) return
        val removedGuids = previousReadingList.bookGuids - newReadingList.bookGuids
        bookLibrary.delete(guids = removedGuids)
    }
}
