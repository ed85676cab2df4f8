/*
 * Starts the library content feed download, and HandleContentFeedDownloadResult receives its
 * result.
 */
package fi.selbenix.booklibraryui

internal object DownloadLibraryContentFeed : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        BookLibraryController.libraryContentFeedDownload.download(HandleContentFeedDownloadResult)
    }
}
