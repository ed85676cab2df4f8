/*
 * Gson model for one member of a composition. Every field is optional. The raw style string is
 * mapped lazily to an enum, and the recommendation requests are exposed through two derived
 * properties.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import java.net.URL

data class CompositionMember(
  @SerializedName("title") val title: String? = null,
  @SerializedName("description") val description: String? = null,
  @SerializedName("image_url") val imageUrl: URL? = null,
  @SerializedName("color") val color: String? = null,
  @SerializedName("text_color") val textColor: String? = null,
  @SerializedName("book_list_name") val bookListName: String? = null,
  @SerializedName("book_id") val bookId: Guid? = null,
  @SerializedName("link_icon") val linkIcon: String? = null,
  @SerializedName("style") private val _style: String? = null,
  @SerializedName("customer_recommendations") val customerRecommendations: RecommendationsRequests? = null,
  @SerializedName("product_recommendations") val productRecommendations: RecommendationsRequests? = null,
  @SerializedName("playlist_id") val playlistId: Guid? = null,
) {

  enum class Style {
    HORIZONTAL,
    LINK,
    INLINE,
  }

  /**
   * Matching is case-sensitive: "horizontal" maps to HORIZONTAL, while "Horizontal", an unknown
   * value or a missing value gives null. The result is computed once per instance.
   */
  val style: Style? by lazy {
    when (_style) {
      "horizontal" -> Style.HORIZONTAL
      "link" -> Style.LINK
      "inline" -> Style.INLINE
      else -> null
    }
  }

  val hasRecommendations: Boolean
    get() = customerRecommendations != null || productRecommendations != null

  /**
   * When both kinds are present, the customer recommendations win and the product ones are
   * ignored. This property is non-null exactly when hasRecommendations is true.
   */
  val recommendations: RecommendationsRequests?
    get() = customerRecommendations ?: productRecommendations
}
