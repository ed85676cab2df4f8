package fi.selbenix.editions

import android.content.Context
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownloadQueue

/**
 * Networking for when no AdManager is passed to Editions: a download queue of its own, serving as
 * both the download factory and the queue.
 */
internal object AppdataNetworkingPrivateApi {
    fun createAppdataNetworking(context: Context): IAppdataNetworking {
        val queue = URLDownloadQueue("Editions appdata queue", context)
        return object : IAppdataNetworking, IUrlDownloadQueue by queue, UrlDownloadFactory by queue.urlDownloadFactory {}
    }
}
