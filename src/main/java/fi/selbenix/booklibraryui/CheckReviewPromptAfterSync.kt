/*
 * Ignores its Unit argument and triggers the controller's review-prompt check.
 */
package fi.selbenix.booklibraryui

internal object CheckReviewPromptAfterSync : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        BookLibraryController.checkForReviewPrompt()
    }
}
