/*
 * Keeps the set of completed books by merging a server reading list, cached on disk, with the
 * edits queued in the event store. Marking a book completed or not turns into ACTIVE or REMOVED
 * edits. Those edits are merged at once into the local list and then sent over the network. A
 * server reply replaces the cached list and drops the edits that were sent. Subscribers to
 * didChange hear only when the merged guid list differs, and a cancel token set by clear makes
 * pending results be dropped.
 */
package fi.selbenix.booklibraryui.readbookslist

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.readinglist.sync.IdentifiedReadingListEdit
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEdit
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEventStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncNetworking
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncServerDiskStore
import fi.selbenix.booklibraryui.readinglist.sync.mergeReadingListEdits
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ReadBooksListStore(private val networking: ReadingListSyncNetworking, private val serverDiskStore: ReadingListSyncServerDiskStore, private val eventStore: ReadingListEventStore) {
    /**
     * clear sets this to true. Refresh results treat a non-null value as cancelled.
     */
    private var cancelToken: ProviderSingleWrapper<Boolean>? = null
    private var localReadBooksList: ReadingList? = null

    internal var serverReadBooksList: ReadingList? = null
        private set

    private val didChangeSubject = PublishSubject.create<Unit>()

    val didChange: Observable<Unit>
        get() = didChangeSubject

    private var completedBooks: MutableMap<Guid, Boolean> = mutableMapOf()
    /**
     * refresh hands its work to this wrapper's get. The wrapper is set to true after each local
     * merge has filled completedBooks.
     */
    private val localBookCompletionsLoaded = ProviderSingleWrapper<Boolean>()

    /**
     * Builds the first local list from the cached server list plus the stored edits.
     */
    init {
        serverDiskStore.read().subscribe { optional ->
            serverReadBooksList = optional.value
            computeLocalReadBooksListAndNotify(serverReadBooksList)
        }
    }

    fun isCompleted(guid: Guid): Boolean {
        return this.completedBooks[guid] ?: false
    }

    /**
     * Diffs the new completed set against the current local list. For example, with current [A,
     * B], setCompleted(B, false) gives new [A], so only B is sent as REMOVED.
     */
    fun setCompleted(guid: Guid, isCompleted: Boolean) {
        val currentReadBooks = localReadBooksList?.bookGuids?.toList() ?: emptyList()

        completedBooks[guid] = isCompleted

        val newReadBooks = completedBooks.filterValues { it }.keys.toList()

        val edits: MutableList<ReadingListEdit> = mutableListOf()
        edits.addAll(newReadBooks.minus(currentReadBooks).map { ReadingListEdit(it, ReadingListEdit.NewState.ACTIVE); })
        edits.addAll(currentReadBooks.minus(newReadBooks).map { ReadingListEdit(it, ReadingListEdit.NewState.REMOVED); })

        val identifiedEdits = edits.map { IdentifiedReadingListEdit(it) }
        refresh(identifiedEdits)
    }

    fun refresh() {
        refresh(null)
    }

    fun clear() {
        cancelToken?.set(true);
        serverDiskStore.save(ReadingList(emptyList()))
        eventStore.clear()
        serverReadBooksList = null;
        localReadBooksList = null;
        completedBooks = mutableMapOf()
    }

    /**
     * Each refresh installs a fresh token. A clear therefore cancels only the refresh that is in
     * flight at that moment.
     */
    private fun refresh(additionalEdits: List<IdentifiedReadingListEdit>?) {
        cancelToken = ProviderSingleWrapper<Boolean>()
        localBookCompletionsLoaded.get { performRefresh(additionalEdits) }
    }

    private fun performRefresh(additionalEdits: List<IdentifiedReadingListEdit>?) {
        eventStore.allEdits(additionalEdits).subscribe { localEdits ->
            // A set cancel token means the store was cleared in the meantime
            if (cancelToken?.get() == null) {
                computeLocalReadBooksListAndNotify(serverReadBooksList, localEdits)
                performNetworkingUpdate(localEdits)
            }
        }
    }

    private fun performNetworkingUpdate(identifiedEdits: List<IdentifiedReadingListEdit>) {
        networking.update(identifiedEdits).subscribeBy(
            { error -> Log.warn("Could not update reading list: $error"); },
            { readingListResponse ->
                val token = cancelToken
                cancelToken = null
                if (token?.get() == null) {
                    Log.debug { "Reading list updated" }
                    val serverList = readingListResponse.readingList
                    serverReadBooksList = serverList
                    serverDiskStore.save(serverList)
                    eventStore.removeEdits(identifiedEdits)
                    computeLocalReadBooksListAndNotify(serverList)
                } else {
                    // A reply that comes in after clear is discarded, and the state is wiped again
                    // instead of being stored.
                    clear()
                }
            }
        )
    }

    /**
     * Used when only the server list changed. It re-reads the stored edits to merge with that
     * list.
     */
    private fun computeLocalReadBooksListAndNotify(readingList: ReadingList?) {
        eventStore.allEdits(null).subscribe { localEdits ->
            computeLocalReadBooksListAndNotify(readingList, localEdits)
        }
    }

    private fun computeLocalReadBooksListAndNotify(readBooksList: ReadingList?, localEdits: List<IdentifiedReadingListEdit>) {
        val mergedBooksList = mergeReadingListEdits(localEdits, readBooksList)
        val readingList = ReadingList(mergedBooksList)

        // The comparison is order-sensitive. While localReadBooksList is null it is always true,
        // so the first merge always notifies.
        val changed = mergedBooksList.map { it.guid } != localReadBooksList?.bookGuids
        localReadBooksList = readingList

        // Rebuilt only from the merged list, which drops any false entries that setCompleted had
        // recorded.
        completedBooks = readingList.bookGuids.associateWith { true }.toMutableMap()
        localBookCompletionsLoaded.set(true)

        if (changed) {
            didChangeSubject.onNext(Unit)
        }
    }
}
