/*
 * Forwards reading and listening position events into the sync store as commands, and exposes the
 * sync actions and position queries. The constructor subscribes to both event streams at once.
 * Each event whose guid yields no uuid is dropped. Action methods each send one command. Queries
 * read the store's current state synchronously, so they reflect only commands already reduced.
 * After onDestroy, no further events are forwarded.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.net.URL
import java.util.UUID

class PositionSyncService(
    private val eventBridge: PositionEventBridge,
    private val store: ReducerStore<PositionSyncState, PositionSyncCommand>,
    val updateUrl: (URL) -> Unit
) {
    private val disposables = CompositeDisposable()
    /**
     * Emits only the new state of each store change, dropping the previous value.
     */
    val stateObservable: Observable<PositionSyncState> = store.valueObservable.map { change -> change.new }

    init {
        // Each EPUB event is converted from its position marker into an EpubPosition.
        eventBridge.epubObservable
            .subscribeBy { bpos ->
                bpos.guid.uuid?.let { uuid ->
                    this.store.send(
                        UpdateWithEpubPosition(
                            uuid,
                            EpubPosition.fromPositionMarker(bpos.position)
                        )
                    )
                }
            }
            .disposeIn(disposables)

        // Each audio event is converted into an AudioPosition, which schedules an upload through
        // the reducer.
        eventBridge.audioObservable
            .subscribeBy { bpos ->
                bpos.guid.uuid?.let { uuid ->
                    this.store.send(
                        UpdateWithAudioPosition(
                            uuid,
                            AudioPosition.fromPosition(bpos.position)
                        )
                    )
                }
            }
            .disposeIn(disposables)
    }

    /**
     * Subscriptions are disposed before the bridge is torn down, so no event reaches the store
     * during teardown.
     */
    fun onDestroy() {
        disposables.dispose()
        eventBridge.onDestroy()
    }

    fun start() {
        store.send(RegisterUser)
    }

    fun refresh() {
        store.send(ReadFromServer)
    }

    fun uploadPositions() {
        store.send(UploadPositions)
    }

    fun clearUserState() {
        store.send(ClearUserState)
    }

    /**
     * All four queries read the store's current state snapshot and return null when there is no
     * position for the content id.
     */
    fun latestAudioPositionOnOtherDevice(contentId: UUID): Position? {
        return store.currentValue.latestAudioPositionOnOtherDevice(contentId)
    }

    fun latestAudioPositionOnThisDevice(contentId: UUID): Position? {
        return store.currentValue.latestAudioPositionOnThisDevice(contentId)
    }

    fun latestReadingPositionOnOtherDevice(contentId: UUID): PositionMarker? {
        return store.currentValue.latestReadingPositionOnOtherDevice(contentId)
    }

    fun latestReadingPositionOnThisDevice(contentId: UUID): PositionMarker? {
        return store.currentValue.latestReadingPositionOnThisDevice(contentId)
    }
}
