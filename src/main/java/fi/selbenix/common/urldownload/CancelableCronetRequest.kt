/*
 * Wraps a Cronet UrlRequest as a Cancelable; cancel sets the volatile flag before telling Cronet
 * to stop.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.Cancelable
import org.chromium.net.UrlRequest

class CancelableCronetRequest(private val request: UrlRequest) : Cancelable {
    @Volatile
    override var isCanceled: Boolean = false
        private set

    override fun cancel() {
        isCanceled = true
        request.cancel()
    }
}
