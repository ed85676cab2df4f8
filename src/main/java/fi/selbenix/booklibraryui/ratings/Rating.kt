package fi.selbenix.booklibraryui.ratings

/**
 * A book's rating: the summary of everyone's ratings and the user's own one (1-5).
 */
data class Rating(
    val summary: RatingsSummary?,
    val userRating: Int?,
)
