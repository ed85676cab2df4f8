/*
 * Fills in the rate button and, when enabled, the review count in the details view, using the
 * rating the ratings provider holds for the entry.
 */
package fi.selbenix.booklibraryui.fragments

import android.view.View
import fi.selbenix.booklibraryui.fragments.details.updateRateButton
import fi.selbenix.booklibraryui.fragments.details.updateReviewCount
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.common.Optional

internal class BookDetailsRatingCallback(
    private val libraryEntry: BookLibraryEntry,
    private val view: View,
    private val fragment: BookDetailsFragment,
) : (Optional<RatingsProvider>) -> Unit {
    override fun invoke(optionalRatingsProvider: Optional<RatingsProvider>) {
        // Null when the provider is absent; the button is still updated in that case, just without
        // a rating.
        val rating = optionalRatingsProvider.value?.rating(libraryEntry.guid)

        // The click handler reuses the rating captured here and opens the rate view with the
        // user's own rating.
        updateRateButton(view, fragment.getShowReviewCount(), rating) {
            fragment.rateViewPresenter?.present(fragment.activity, rating?.userRating)
        }

        if (fragment.getShowReviewCount()) {
            updateReviewCount(view, rating?.summary)
        }
    }
}
