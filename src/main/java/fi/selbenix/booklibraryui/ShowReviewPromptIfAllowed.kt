/*
 * Emits Unit on the controller's review prompt publisher only when the flag is true.
 */
package fi.selbenix.booklibraryui

internal object ShowReviewPromptIfAllowed : (Boolean) -> Unit {
    override fun invoke(shouldShowReviewPrompt: Boolean) {
        if (shouldShowReviewPrompt) {
            BookLibraryController.reviewPromptPublisher.onNext(Unit)
        }
    }
}
