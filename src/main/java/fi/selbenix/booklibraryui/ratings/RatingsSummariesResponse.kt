/*
 * Ratings summaries keyed by book guid, parsed from the summaries object.
 */
package fi.selbenix.booklibraryui.ratings

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid

data class RatingsSummariesResponse(
    @SerializedName("summaries")
    val summaries: Map<Guid, RatingsSummary>,
)
