/*
 * Stores each received URL as the base URL of the captured networking object, so later calls
 * overwrite earlier ones.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.position.PositionSyncNetworking
import java.net.URL

internal class SetPositionSyncBaseUrl(private val networking: PositionSyncNetworking) : (URL) -> Unit {
    override fun invoke(it: URL) {
        networking.baseURL = it
    }
}
