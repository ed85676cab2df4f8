/*
 * Shows or hides a book's progress badge. The container is hidden when alwaysHide is set, or when
 * there is no reading or listening position and the book is not completed. A completed book shows
 * a fixed string. Otherwise the badge shows a rounded percentage, with the number and the percent
 * sign styled by two fonts loaded once per instance.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.common.Log
import kotlin.math.round

class BookProgressOverlay(context: Context) {

    /**
     * A font lookup that throws falls back to the default typeface, so building the overlay does
     * not fail on font loading.
     */
    private val valueFont =
        try {
            ResourcesCompat.getFont(context, R.font.booklibraryui_progress_value)
        } catch (e: Exception) {
            Typeface.DEFAULT
        }
    private val unitFont =
        try {
            ResourcesCompat.getFont(context, R.font.booklibraryui_progress_unit)
        } catch (e: Exception) {
            Typeface.DEFAULT
        }

    fun update(
        containerView: View,
        progressView: TextView,
        epubPosition: PositionMarker?,
        audiobookPosition: Position?,
        isCompleted: Boolean,
        alwaysHide: Boolean
    ) {
        Log.verbose { "Epub position: $epubPosition" }
        Log.verbose { "Audiobook position: $audiobookPosition" }

        // A completed book with neither position still passes this check and shows the completed
        // text.
        if (alwaysHide || (epubPosition == null && audiobookPosition == null && isCompleted.not())) {
            containerView.visibility = View.GONE
            return
        }

        containerView.visibility = View.VISIBLE
        progressView.text = when {
            isCompleted -> containerView.resources.getString(R.string.booklibraryui_book_progress_completed)
            else -> {
                val progress = BookProgress(epubPosition, audiobookPosition, isCompleted)
                // The progress is scaled by 100 and rounded to the nearest whole number, so a
                // progress of 0.426 becomes 42.6 and then "43".
                val progressInt = round(progress.progress * 100.0).toInt().toString()
                // A hair space separates the number from the percent sign. For "43", the value
                // font covers characters 0 to 2 and the unit font covers 2 to 4, which are the
                // space and the sign.
                SpannableString("$progressInt\u200A%").apply {
                    setSpan(Api28TypefaceSpan(checkNotNull(valueFont)), 0, progressInt.length, 0)
                    setSpan(Api28TypefaceSpan(checkNotNull(unitFont)), progressInt.length, length, 0)
                }
            }
        }
    }
}
