package fi.selbenix.booklibraryui.recommendations

import fi.selbenix.common.networking.EtagDownload

/**
 * The outcome of one recommendations request. On NOT_MODIFIED or FAILED the list is empty.
 */
data class RecommendationsResult(
    val recommendations: List<Recommendations>,
    val etag: String?,
    val etagResult: EtagDownload.Result,
)
