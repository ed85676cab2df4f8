/*
 * Fills a book's rating badge, which is a container view with a text label and a star icon, in
 * either a composition or a list-item style. setImagesAndResourcesIfNeeded hides the container
 * when no rating is available. Otherwise it shows the user's own rating, or failing that the
 * formatted mean of all ratings, each with its own text color. drawable picks the matching star
 * image for the style and the rated state.
 */
package fi.selbenix.booklibraryui.ratings

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.CompatUtils

object RatingViewHelper {

    /**
     * Selects which of the two star image sets drawable uses.
     */
    enum class Type {
        COMPOSITION, LIST_ITEM
    }

    fun setImagesAndResourcesIfNeeded(
        ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>>,
        guid: Guid,
        type: Type,
        container: View,
        label: TextView,
        icon: ImageView
    ) {
        // A null at any step hides the whole badge: a missing provider, a missing value, or no
        // rating for this guid.
        val rating = ratingsProvider.get()?.value?.rating(guid)
        if (rating == null) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE

        val resources = container.resources
        // The user's own rating takes precedence, and the summary mean is shown only when the user
        // has not rated. If both are null, the container stays visible and the label and icon are
        // left as they were.
        if (rating.userRating != null) {
            label.text = "${rating.userRating}"
            label.setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.booklibraryuiBookListItemRatingRated,
                    null
                )
            )
            icon.setImageDrawable(
                drawable(
                    type,
                    resources,
                    isRated = true
                )
            )
        } else if (rating.summary != null) {
            label.text = rating.summary.formattedMean
            label.setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.booklibraryuiBookListItemRatingNotRated,
                    null
                )
            )
            icon.setImageDrawable(
                drawable(
                    type,
                    resources,
                    isRated = false
                )
            )
        }
    }

    private fun drawable(type: Type, resources: Resources, isRated: Boolean): Drawable? {
        // Two styles times two states give four drawables; for example, LIST_ITEM with isRated
        // false selects the list item's not-rated star.
        val drawableId = when (type) {
            Type.COMPOSITION -> if (isRated) {
                R.drawable.booklibraryui_composition_item_rating_star_rated
            } else {
                R.drawable.booklibraryui_composition_item_rating_star_not_rated
            }
            Type.LIST_ITEM -> if (isRated) {
                R.drawable.booklibraryui_book_list_item_rating_star_rated
            } else {
                R.drawable.booklibraryui_book_list_item_rating_star_not_rated
            }
        }

        return CompatUtils.getDrawableCompat(resources, drawableId)
    }
}
