package fi.selbenix.booklibraryui.books

import fi.selbenix.common.Guid
import io.reactivex.Observable

/**
 * Reading positions synced from the server, for the reader to offer a jump to.
 */
interface SyncedReadingPositionProvider {
    val updatedObservable: Observable<Unit>

    fun latestReadingPositionOnOtherDevice(guid: Guid): PositionMarker?
    fun latestReadingPositionOnThisDevice(guid: Guid): PositionMarker?
}
