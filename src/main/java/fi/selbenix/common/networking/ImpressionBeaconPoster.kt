/*
 * Fires impression beacons by passing each URL to an injected call function, in list order and
 * with duplicates kept. makeURLDownloading supplies a function that wraps each URL in a
 * URLDownload, gives it a listener that ignores the result, and queues it.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

import java.net.URL

class ImpressionBeaconPoster(private val callBeacon: (URL) -> Unit) {
    companion object {
        fun makeURLDownloading(queue: IUrlDownloadQueue): ImpressionBeaconPoster {
            return ImpressionBeaconPoster { url ->
                URLDownload(url, null).also {
                    it.listener = object : URLDownload.Listener {
                        // Beacon responses are ignored
                        override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {}
                    }
                }.run {
                    queue.queueDownload(this)
                }
            }
        }
    }

    /**
     * Call each URL from "urls"
     */
    fun postToBeacons(urls: List<URL>) {
        urls.forEach { callBeacon(it) } // Call beacon urls
    }
}
