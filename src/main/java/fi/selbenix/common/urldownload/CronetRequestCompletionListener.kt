package fi.selbenix.common.urldownload

/**
 * Told when a download has finished for good, after its own listener and with no retry left.
 */
interface CronetRequestCompletionListener {
    fun onDownloadCompleted(download: URLDownload)
}
