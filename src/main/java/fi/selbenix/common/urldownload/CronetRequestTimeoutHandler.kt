/*
 * Enforces connect, read and call timeouts for one Cronet request using Handlers on the main
 * looper. enableTimeouts arms the connect and call timers, each response or read event clears all
 * timers and re-arms the read and call timers, and completion clears them. When a timer fires, the
 * download is flagged as timed out and the request is canceled, which the request callback reports
 * as a TimeoutException.
 */
package fi.selbenix.common.urldownload

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.utils.postDelayed
import org.chromium.net.UrlRequest

class CronetRequestTimeoutHandler(
    private val urlDownload: URLDownload,
) {
    private var readTimeoutHandler: Handler? = null
    private var connectTimeoutHandler: Handler? = null
    private var callTimeoutHandler: Handler? = null
    private var request: UrlRequest? = null

    /**
     * The getters read the download on every use, so each timer is armed with the current value.
     */
    private val connectTimeout: Long
        get() = urlDownload.connectTimeout

    private val readTimeout: Long
        get() = urlDownload.readTimeout

    private val callTimeout: Long
        get() = urlDownload.callTimeout

    /**
     * Resets the flag so a timeout from an earlier attempt is not seen by this request's cancel
     * handling.
     */
    init {
        urlDownload.setDidTimeout(false)
    }

    /**
     * Until this runs, the handlers are null and every did* call does nothing.
     */
    fun enableTimeouts(request: UrlRequest) {
        this.request = request
        connectTimeoutHandler = Handler(Looper.getMainLooper())
        readTimeoutHandler = Handler(Looper.getMainLooper())
        callTimeoutHandler = Handler(Looper.getMainLooper())

        connectTimeoutHandler?.postDelayed(connectTimeout) { timeout() }
        callTimeoutHandler?.postDelayed(callTimeout) { timeout() }
    }

    fun didReceiveResponse() {
        didReceiveData()
    }

    fun didStartReading() {
        didReceiveData()
    }

    fun didRead() {
        didReceiveData()
    }

    fun didComplete() {
        clearTimeouts()
    }

    /**
     * The call timer is restarted too, so it counts from the latest event rather than from
     * enableTimeouts.
     */
    private fun didReceiveData() {
        clearTimeouts()
        readTimeoutHandler?.postDelayed(readTimeout) { timeout() }
        callTimeoutHandler?.postDelayed(callTimeout) { timeout() }
    }

    private fun clearTimeouts() {
        connectTimeoutHandler?.removeCallbacksAndMessages(null)
        readTimeoutHandler?.removeCallbacksAndMessages(null)
        callTimeoutHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * The handlers are set to null so later callback events cannot re-arm timers after the cancel.
     */
    private fun timeout() {
        Log.debug { "Request timed out." }

        clearTimeouts()
        connectTimeoutHandler = null
        readTimeoutHandler = null
        callTimeoutHandler = null

        urlDownload.setDidTimeout(true)
        request?.cancel()
        request = null
    }
}
