/*
 * Keeps a local reading list made of the server's saved list with pending edits from the event
 * store merged on top, and tells listeners whenever the merged guids change. At construction it
 * reads the server list saved on disk and computes the first local list. Refresh work waits on
 * localReadingListLoaded, which is set once a local list has been computed. Each refresh shows the
 * merged edits locally first, then sends them over the network; a successful reply becomes the new
 * server list, is saved, and the sent edits are removed from the event store.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.readinglist.ReadingListDidUpdateListener
import fi.selbenix.booklibraryui.readinglist.ReadingListStore
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy

class ReadingListSyncService(
    private val networking: ReadingListSyncNetworking,
    private val serverDiskStore: ReadingListSyncServerDiskStore,
    private val eventStore: ReadingListEventStore,
    override val readingListHost: ReadingListHost
) : ReadingListStore {
    // Set to true by clear() so that pending refreshes are discarded
    private var cancelToken: ProviderSingleWrapper<Boolean>? = null

    /**
     * Server list with all pending edits applied; this is what readingList exposes.
     */
    private var localReadingList: ReadingList? = null
    /**
     * Last list confirmed by the server, either read from disk or returned by networking.
     */
    private var serverReadingList: ReadingList? = null

    private val listeners: MutableSet<ReadingListDidUpdateListener> = mutableSetOf()

    /**
     * Refresh callbacks are handed to this wrapper and only run after
     * computeLocalReadingListAndNotify sets it to true.
     */
    private val localReadingListLoaded = ProviderSingleWrapper<Boolean>()

    override val readingList: ReadingList?
        get() = localReadingList

    init {
        // The value read from disk may be null, in which case only pending edits form the local
        // list.
        serverDiskStore.read().subscribe { serverReadingList ->
            this.serverReadingList = serverReadingList.value

            computeLocalReadingListAndNotify(serverReadingList.value)
        }
    }

    override fun addListener(listener: ReadingListDidUpdateListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: ReadingListDidUpdateListener) {
        listeners.remove(listener)
    }

    override fun update(readingList: ReadingList, previousReadingList: ReadingList?) {
        // A null previous list is treated as empty, so every guid in readingList becomes an add
        // edit.
        val previousReadingList = previousReadingList ?: ReadingList(emptyList())

        // Example: previous [a, b] and new [b, c] give an ACTIVE edit for c and a REMOVED edit for
        // a, while b produces no edit.
        val addEdits = readingList.bookGuids.minus(previousReadingList.bookGuids).map { addedGuid ->
            ReadingListEdit(addedGuid, ReadingListEdit.NewState.ACTIVE)
        }
        val removeEdits = previousReadingList.bookGuids.minus(readingList.bookGuids).map { removedGuid ->
            ReadingListEdit(removedGuid, ReadingListEdit.NewState.REMOVED)
        }

        val identifiedEdits = addEdits.plus(removeEdits).map { edit ->
            IdentifiedReadingListEdit(edit)
        }

        refresh(identifiedEdits)
    }

    override fun refresh() {
        refresh(null)
    }

    override fun clear() {
        cancelToken?.set(true)

        serverDiskStore.save(ReadingList(emptyList()))
        eventStore.clear()

        serverReadingList = null
        localReadingList = null
    }

    private fun refresh(optimisticEdits: List<IdentifiedReadingListEdit>?) {
        // Each refresh replaces the token, so clear() can only mark the most recent one.
        cancelToken = ProviderSingleWrapper()

        localReadingListLoaded.get {
            performRefresh(optimisticEdits)
        }
    }

    private fun performRefresh(identifiedEdits: List<IdentifiedReadingListEdit>?) {
        eventStore.allEdits(identifiedEdits).subscribe { edits ->
            if (cancelToken?.get() == null) {
                computeLocalReadingListAndNotify(serverReadingList, edits)

                // The network call starts only after the merged list has been shown locally, so
                // listeners see the edits before the server confirms them.
                performNetworkingUpdate(edits)
            }
        }
    }

    private fun performNetworkingUpdate(identifiedEdits: List<IdentifiedReadingListEdit>) {
        networking.update(identifiedEdits).subscribeBy(
            onError = { error ->
                Log.warn("Could not update reading list: $error")
            },
            onSuccess = { readingList ->
                val cancelToken = cancelToken?.also {
                    cancelToken = null
                }

                if (cancelToken?.get() == null) {
                    Log.debug { "Reading list updated" }

                    val finalReadingList = readingList.readingList
                    serverReadingList = finalReadingList
                    serverDiskStore.save(finalReadingList)

                    // Only the edits that were sent are removed; edits recorded in the meantime
                    // stay and are merged again.
                    eventStore.removeEdits(identifiedEdits)

                    computeLocalReadingListAndNotify(finalReadingList)
                } else {
                    // When the token was marked, the server reply is dropped and all stored state
                    // is reset.
                    clear()
                }
            }
        )
    }

    private fun computeLocalReadingListAndNotify(serverReadingList: ReadingList?) {
        eventStore.allEdits(null).subscribe { edits ->
            computeLocalReadingListAndNotify(serverReadingList, edits)
        }
    }

    private fun computeLocalReadingListAndNotify(serverReadingList: ReadingList?, edits: List<IdentifiedReadingListEdit>) {
        val items = mergeReadingListEdits(edits, serverReadingList)

        val localReadingList = ReadingList(items)
        val localBookGuids = items.map { item -> item.guid }

        // Only guids are compared, so a change in other item fields does not notify. A null
        // previous list differs even from an empty result.
        val wasModified = localBookGuids != this.localReadingList?.bookGuids

        val oldReadingList = this.localReadingList
        this.localReadingList = localReadingList
        localReadingListLoaded.set(true)

        if (wasModified) {
            notifyListeners(localReadingList, oldReadingList)
        }
    }

    private fun notifyListeners(readingList: ReadingList, previousReadingList: ReadingList?) {
        // Listeners are copied first, so they can add or remove themselves during the callback.
        listeners.toSet().forEach { listener ->
            listener.onUpdate(readingList, previousReadingList, true)
        }
    }
}
