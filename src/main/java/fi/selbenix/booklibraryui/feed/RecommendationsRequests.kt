package fi.selbenix.booklibraryui.feed

/**
 * A member's recommendations request, kept as the JSON text that is posted to the
 * recommendations service as it is.
 */
data class RecommendationsRequests(
    val body: String,
)
