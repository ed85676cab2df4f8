/*
 * Adapts PositionSyncService to SyncedReadingPositionProvider. It signals when the synced
 * positions that have an epub part change, and it looks up the latest position on this device or
 * another device by the guid's uuid.
 */
package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.books.SyncedReadingPositionProvider
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class EpubPositionProvider(
    private val syncService: PositionSyncService
) : SyncedReadingPositionProvider {
    /**
     * A null at any level gives an empty list. distinctUntilChanged drops states whose filtered
     * list equals the previous one. The 1 ms delay moves delivery onto the UI executor.
     */
    override val updatedObservable: Observable<Unit> = syncService
        .stateObservable
        .map { state ->
            state.serverState
                ?.contentPositions
                ?.positions
                ?.filter { it.position.epub != null }
                ?: listOf()
        }
        .distinctUntilChanged()
        .delay(1, TimeUnit.MILLISECONDS, Schedulers.from(ExecutorPool.uiExecutor))
        .map { }

    override fun latestReadingPositionOnOtherDevice(guid: Guid): PositionMarker? {
        // A guid without a uuid yields null without calling the service.
        return syncService.latestReadingPositionOnOtherDevice(guid.uuid ?: return null)
    }

    override fun latestReadingPositionOnThisDevice(guid: Guid): PositionMarker? {
        return syncService.latestReadingPositionOnThisDevice(guid.uuid ?: return null)
    }
}
