/*
 * The user's own ratings, one integer for each book guid.
 */
package fi.selbenix.booklibraryui.ratings

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid

data class UserRatingsResponse(
    @SerializedName("ratings")
    val ratings: Map<Guid, Int>,
)
