package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload

interface IUrlDownloadQueue {
    /**
     * Makes downloads for this queue.
     */
    val urlDownloadFactory: UrlDownloadFactory

    /**
     * A prioritized download goes ahead of the ones still waiting.
     */
    fun queueDownload(download: URLDownload, prioritized: Boolean = false)
}
