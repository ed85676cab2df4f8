/*
 * Drives two rating widgets on the details screen. One is a rate button that shows either the
 * user's own rating or an unrated prompt. The other is a review summary with a count and a row of
 * five stars. Both functions look views up by id on each call and can be called again for fresh
 * data; the star row is emptied before it is rebuilt.
 */
package fi.selbenix.booklibraryui.fragments.details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.math.MathUtils
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.ratings.Rating
import fi.selbenix.booklibraryui.ratings.RatingsSummary
import fi.selbenix.common.utils.getDrawableCompat

internal fun updateRateButton(view: View, showReviewCount: Boolean, rating: Rating?, onClickListener: View.OnClickListener) {
    // With review counts hidden, the button is hidden and no click listener is attached.
    if (!showReviewCount) {
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryRateButton).visibility = View.GONE
        return
    }

    view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryRateButton).visibility = View.VISIBLE

    rating?.userRating?.let {
        // toInt drops any fractional part, so a rating of 3.7 is shown as 3.
        val displayUserRating = it.toInt()
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryRateButton).isSelected = true
        view.findViewById<ImageView>(R.id.booklibraryuiDetailSecondaryRateButtonIcon).visibility = View.GONE
        view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryRateButtonContentLabel).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryRateButtonContentLabel).text = view.resources.getString(R.string.booklibraryui_detail_secondary_rate_button_rating, displayUserRating)
        view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryRateButtonLabel).text = view.resources.getString(R.string.booklibraryui_detail_secondary_rate_selected)
    } ?: run {
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryRateButton).isSelected = false
        view.findViewById<ImageView>(R.id.booklibraryuiDetailSecondaryRateButtonIcon).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryRateButtonContentLabel).visibility = View.GONE
        view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryRateButtonLabel).text = view.resources.getString(R.string.booklibraryui_detail_secondary_rate_unselected)
    }

    // The same listener is attached in both the rated and unrated states.
    view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryRateButton).setOnClickListener(onClickListener)
}

internal fun updateReviewCount(view: View, ratingsSummary: RatingsSummary?) {
    // With no summary, the whole review container is hidden and no stars are built.
    ratingsSummary ?: run {
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailReviewCountContainer).visibility = View.GONE
        return
    }

    val context = view.context
    val resources = view.resources

    view.findViewById<LinearLayout>(R.id.booklibraryuiDetailReviewCountContainer).apply {
        visibility = View.VISIBLE
    }
    val count = ratingsSummary.count
    // count both selects the plural form and fills its format argument.
    view.findViewById<TextView>(R.id.booklibraryuiDetailReviewCount).text = resources.getQuantityString(R.plurals.booklibraryui_detail_review_count, count, count)

    view.findViewById<LinearLayout>(R.id.booklibraryuiDetailReviewCountStars).removeAllViews()
    val ratingAsDouble = ratingsSummary.mean.toDouble()
    // Clamping to the range 0 to 5 keeps out-of-range means from showing more than five full stars
    // or fewer than none.
    val mean = MathUtils.clamp(ratingAsDouble, 0.0, 5.0)
    (0 until 5).map { nextInt ->
        val decimalPart = mean - nextInt

        // For star index i, the fraction mean minus i picks the icon: below 0.1 gives empty, below
        // 0.9 gives half, otherwise full. A mean of 3.5 gives full, full, full, half, empty; a
        // mean of 3.95 gives four full stars.
        val drawable = when {
            decimalPart < 0.1 -> resources.getDrawableCompat(R.drawable.booklibraryui_detail_review_star_empty)
            decimalPart < 0.9 -> resources.getDrawableCompat(R.drawable.booklibraryui_detail_review_star_half)
            else -> resources.getDrawableCompat(R.drawable.booklibraryui_detail_review_star_full)
        }
        val starView = ImageView(context)
        starView.setImageDrawable(drawable)
        starView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // The same margin is applied on both sides, so adjacent stars are spaced by twice that
            // value.
            leftMargin = resources.getDimension(R.dimen.booklibraryui_review_star_side_margin).toInt()
            rightMargin = resources.getDimension(R.dimen.booklibraryui_review_star_side_margin).toInt()
        }
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailReviewCountStars).addView(starView)
    }
}
