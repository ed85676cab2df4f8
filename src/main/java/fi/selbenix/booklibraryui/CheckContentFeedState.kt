/*
 * Reacts to the outcome of the Editions init. Waiting is only logged, and a failure is reported as
 * a failed content feed fetch. Completion checks the books feed against the State captured at
 * construction.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.EditionsInitToken
import fi.selbenix.common.Log

@Suppress("SpellCheckingInspection")
internal class CheckContentFeedState(private val state: ContentFeedState.State) : (EditionsInitToken.InitCompletion) -> Unit {
    override fun invoke(initCompletion: EditionsInitToken.InitCompletion) {
        when (initCompletion) {
            EditionsInitToken.InitCompletion.WAITING -> Log.debug{ "Waiting for Editions init." }
            EditionsInitToken.InitCompletion.FAILED -> ContentFeedState.onContentFeedFetchFailed()
            // Only a completed init passes the stored state on to the controller.
            EditionsInitToken.InitCompletion.COMPLETED -> BookLibraryController.checkBooksFeedState(state)
            else -> {}
        }
    }
}
