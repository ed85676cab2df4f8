/*
 * Handles a finished feed download by checking whether a content feed is now held. The result
 * itself is only logged and never inspected.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.LibraryContentFeedHolder
import fi.selbenix.common.Log
import fi.selbenix.common.networking.EtagDownload

internal object HandleContentFeedDownloadResult : (EtagDownload.Result) -> Unit {
    override fun invoke(result: EtagDownload.Result) {
        Log.debug { "app content feed download completed: $result" }
        if (LibraryContentFeedHolder.hasLibraryContentFeed) {
            // With a feed present, the reading list and the playlist store are refreshed before
            // the state is reported as READY.
            BookLibraryController.refreshReadingList()
            Provider.playlistStore.get()?.value?.refresh()
            BookLibraryController.checkContentFeedState(ContentFeedState.State.READY)
        } else {
            BookLibraryController.checkContentFeedState(ContentFeedState.State.FAILED)
        }
    }
}
