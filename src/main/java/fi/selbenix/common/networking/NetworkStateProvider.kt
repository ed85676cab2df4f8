/*
 * Reports internet connectivity from ConnectivityManager's active network. While monitoring, it
 * turns default-network callbacks into Boolean changes without repeats. Callbacks only post work;
 * the check, the comparison with lastState and the emission all run in that posted main-thread
 * work. setMonitoringEnabled switches monitoring on and off, and the constructor calls it once
 * with its argument.
 */
package fi.selbenix.common.networking

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Tells whether the device has an internet connection. While monitoring is enabled, every change
 * of that is emitted on the main thread by [connectionListener].
 */
class NetworkStateProvider(context: Context, monitoringEnabled: Boolean = false) {
    private val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val mainHandler = AndroidVersionUtils.mainLooperHandler()
    private val connectionSubject = PublishSubject.create<Boolean>()
    private var lastState: Boolean? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    /**
     * A PublishSubject, so a subscriber gets only the changes after it subscribes, never the
     * current state.
     */
    val connectionListener: Observable<Boolean> = connectionSubject

    @Suppress("DEPRECATION")
    val isInternetConnectionAvailable: Boolean
        get() = connectivityManager.activeNetworkInfo?.isConnected == true

    /** The same, for callers that ask in function form. */
    @JvmName("internetConnectionAvailable")
    fun isInternetConnectionAvailable(): Boolean = isInternetConnectionAvailable

    init {
        setMonitoringEnabled(monitoringEnabled)
    }

    fun setMonitoringEnabled(enabled: Boolean) {
        // Asking for the state already in force does nothing, so enabling twice never registers a
        // second callback.
        if (enabled == (callback != null)) return
        if (enabled) {
            // Seeded before registering, so a first callback that reports the same state emits
            // nothing.
            lastState = isInternetConnectionAvailable
            val networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = post()
                override fun onLost(network: Network) = post()
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = post()
            }
            callback = networkCallback
            // A failure here is only logged; callback stays set, so monitoring counts as enabled
            // and a later disable still tries to unregister it.
            try {
                connectivityManager.registerDefaultNetworkCallback(networkCallback)
            } catch (e: Exception) {
                Log.warn(e)
            }
        } else {
            callback?.let { tryUnregister(it) }
            callback = null
        }
    }

    private fun tryUnregister(networkCallback: ConnectivityManager.NetworkCallback) {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            Log.warn(e)
        }
    }

    /** Callbacks come on a system thread; the state is checked and emitted on the main thread. */
    private fun post() {
        mainHandler.post {
            // Work posted before monitoring was turned off is dropped here.
            if (callback == null) return@post
            val available = isInternetConnectionAvailable
            // Several callbacks for one change, e.g. onAvailable followed by
            // onCapabilitiesChanged, emit at most once.
            if (available != lastState) {
                lastState = available
                Log.debug { "Internet connection available: $available" }
                connectionSubject.onNext(available)
            }
        }
    }
}
