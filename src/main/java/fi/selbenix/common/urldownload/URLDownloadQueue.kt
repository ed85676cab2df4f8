package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.io.File
import java.net.URL
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine

/**
 * Runs downloads on one Cronet engine, at most [setMaxConcurrentDownloads] at a time, in the
 * order queued (prioritized ones first). With [appdataNetworking] its downloads are made by that
 * factory.
 */
class URLDownloadQueue @JvmOverloads constructor(
    private val name: String,
    context: Context,
    appdataNetworking: IAppdataNetworking? = null,
) : IUrlDownloadQueue, CronetRequestCompletionListener {

    private val engine: CronetEngine = CronetFactory.create(context.applicationContext ?: context)

    // Retries sleep on the thread that runs them, so requests get a pool of their own.
    private val requestFactory = CronetRequestFactory(engine, Executors.newCachedThreadPool(), this)

    private val waiting = ArrayDeque<URLDownload>()
    private val running = mutableListOf<URLDownload>()
    private var maxConcurrentDownloads = 4

    override val urlDownloadFactory: UrlDownloadFactory = appdataNetworking ?: object : UrlDownloadFactory {
        override fun downloadToMemory(url: URL): URLDownload = URLDownload(url, null)

        override fun downloadToFile(url: URL, file: File): URLDownload = URLDownload(url, file)
    }

    fun setMaxConcurrentDownloads(count: Int) {
        synchronized(this) { maxConcurrentDownloads = count }
        startWaiting()
    }

    override fun queueDownload(download: URLDownload, prioritized: Boolean) {
        Log.verbose { "$name: queued $download" }
        synchronized(this) {
            if (prioritized) waiting.addFirst(download) else waiting.addLast(download)
        }
        startWaiting()
    }

    override fun onDownloadCompleted(download: URLDownload) {
        synchronized(this) { running.remove(download) }
        startWaiting()
    }

    private fun startWaiting() {
        val toStart = mutableListOf<URLDownload>()
        synchronized(this) {
            // A canceled download reports no completion, so it frees its slot here.
            running.removeAll { it.isCanceled }
            while (running.size < maxConcurrentDownloads && waiting.isNotEmpty()) {
                val download = waiting.removeFirst()
                if (!download.isCanceled) {
                    running.add(download)
                    toStart.add(download)
                }
            }
        }
        toStart.forEach { download -> start(download) }
    }

    private fun start(download: URLDownload) {
        try {
            requestFactory.request(download).start()
        } catch (e: Exception) {
            // For example the parent directory of the destination could not be made.
            Log.error(e)
            download.notifyListenerOnDownloadComplete(false, e)
            onDownloadCompleted(download)
        }
    }
}
