package fi.selbenix.booklibraryui.fragments.details

/**
 * The texts of the details screen's header, description and review.
 */
internal data class DetailStrings(
    val mainTitle: String?,
    val subtitle: String?,
    val description: String?,
    val bookReview: String?,
    val articleId: String?,
)
