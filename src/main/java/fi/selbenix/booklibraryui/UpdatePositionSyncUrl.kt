/*
 * Calls the service's updateUrl function with the stored URL. Nothing happens if the service is
 * absent or updateUrl is null.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.common.Optional
import java.net.URL

internal class UpdatePositionSyncUrl(private val url: URL) : (Optional<PositionSyncService>) -> Unit {
    override fun invoke(svc: Optional<PositionSyncService>) {
        svc.value?.updateUrl?.invoke(url)
    }
}
