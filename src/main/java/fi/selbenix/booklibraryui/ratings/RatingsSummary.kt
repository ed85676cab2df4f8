/*
 * Carries a Gson-parsed rating count and mean, and offers the mean rounded to one decimal.
 */
package fi.selbenix.booklibraryui.ratings

import com.google.gson.annotations.SerializedName

data class RatingsSummary(
    @SerializedName("count")
    val count: Int,
    @SerializedName("mean")
    val mean: Double
) {
    val formattedMean: String
        get() {
            return String.format("%.1f", mean)
        }
}
