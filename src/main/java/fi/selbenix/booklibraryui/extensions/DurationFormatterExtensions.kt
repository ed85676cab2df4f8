package fi.selbenix.booklibraryui.extensions

import android.content.Context
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.DurationFormatter

/**
 * A length in seconds as hours and minutes, e.g. "5 h 12 min" or "48 min"; null without a length.
 */
fun DurationFormatter.formatDuration(context: Context, seconds: Int?): String? {
    seconds ?: return null
    val totalMinutes = (seconds + 30) / 60
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return if (hours > 0) {
        context.getString(R.string.booklibraryui_duration_hours_minutes, hours, minutes)
    } else {
        context.getString(R.string.booklibraryui_duration_minutes, minutes)
    }
}
