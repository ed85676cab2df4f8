package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.common.Optional

/**
 * A stateless singleton that triggers a position upload when the sync service is present and does
 * nothing otherwise.
 */
internal object BookDetailsUploadPositionsCallback : (Optional<PositionSyncService>) -> Unit {
    override fun invoke(positionSyncService: Optional<PositionSyncService>) {
        positionSyncService.value?.uploadPositions()
    }
}
