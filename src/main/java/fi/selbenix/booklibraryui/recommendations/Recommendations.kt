package fi.selbenix.booklibraryui.recommendations

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid

/**
 * One titled list of recommended books.
 */
data class Recommendations(
    @SerializedName("title")
    val title: String,
    @SerializedName("recommendations")
    val recommendations: List<Guid>,
)
