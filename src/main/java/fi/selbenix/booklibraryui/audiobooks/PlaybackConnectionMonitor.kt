/*
 * Sorts playback errors into no network, network error or neither, and gives a Single that
 * succeeds once a connection is available. errorReason checks connectivity before the exception,
 * so any error while offline is NO_NETWORK. waitForConnection stores the Single it builds and
 * returns that same object on later calls until it emits or stopWaitingForConnection clears it.
 * onDestroy clears it and turns monitoring off in the NetworkStateProvider.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.android.exoplayer2.upstream.HttpDataSource
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.DownloadError
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

class PlaybackConnectionMonitor(
    private val networkStateProvider: NetworkStateProvider
) {

    val connectionListener: Observable<Boolean> = networkStateProvider.connectionListener

    /**
     * Stored as soon as it is built, not when subscribed to.
     */
    private var waitingForConnection: Single<Unit>? = null

    enum class ErrorReason { NO_NETWORK, NETWORK_ERROR, NONE }

    fun errorReason(exception: Throwable): ErrorReason {
        return when {
            !networkStateProvider.isInternetConnectionAvailable -> ErrorReason.NO_NETWORK

            exception is AudiobooksError.BadHttpStatus -> {
                // For example, 503 gives NETWORK_ERROR while 404 gives NONE.
                if (exception.statusCode >= 500) {
                    ErrorReason.NETWORK_ERROR
                } else {
                    ErrorReason.NONE
                }
            }

            // These types are IOException subclasses, so they must come before the plain
            // IOException branch to count as network errors.
            exception is HttpDataSource.HttpDataSourceException ||
                exception is SocketTimeoutException ||
                exception is DownloadError ||
                exception is SSLException -> {
                ErrorReason.NETWORK_ERROR
            }

            exception is IOException -> {
                // Only a plain IOException counts, not its subclasses
                if (exception::class.java.name == "java.io.IOException") {
                    ErrorReason.NETWORK_ERROR
                } else {
                    ErrorReason.NONE
                }
            }

            else -> ErrorReason.NONE
        }
    }

    fun waitForConnection(): Single<Unit> {
        Log.debug { "Waiting for connection" }

        waitingForConnection?.let {
            return it
        }

        // When already online, emits after a one second delay on the UI executor.
        return if (networkStateProvider.isInternetConnectionAvailable) {
            Log.debug { "Connection already available, delaying" }
            Single.just(Unit)
                .delay(1, TimeUnit.SECONDS, Schedulers.from(ExecutorPool.uiExecutor))
                .doOnSuccess {
                    waitingForConnection = null
                }
        } else {
            // Otherwise takes the first true from the listener. firstOrError fails if the stream
            // completes without one.
            networkStateProvider.connectionListener
                .filter { it }
                .map {
                    waitingForConnection = null
                    Log.debug { "Connection available" }
                    Unit
                }
                .firstOrError()
        }.also {
            waitingForConnection = it
        }
    }

    fun stopWaitingForConnection() {
        waitingForConnection = null
    }

    fun onDestroy() {
        stopWaitingForConnection()
        networkStateProvider.setMonitoringEnabled(false)
    }
}
