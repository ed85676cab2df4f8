/*
 * Applies the prefix URL captured at construction to the ratings provider, if the Optional holds
 * one.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.common.Optional
import java.net.URL

internal class SetRatingsPrefixUrl(private val ratingsPrefixUrl: URL) : (Optional<RatingsProvider>) -> Unit {
    override fun invoke(ratingsProvider: Optional<RatingsProvider>) {
        ratingsProvider.value?.setPrefixUrl(ratingsPrefixUrl)
    }
}
