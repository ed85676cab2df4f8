/*
 * Calls onDestroy on the position sync service when the Optional holds one, and does nothing
 * otherwise.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.common.Optional

internal object DestroyPositionSync : (Optional<PositionSyncService>) -> Unit {
    override fun invoke(svc: Optional<PositionSyncService>) {
        svc.value?.onDestroy()
    }
}
