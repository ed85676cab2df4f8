package fi.selbenix.booklibraryui.audiobooks

import kotlin.math.abs

object DurationFormatter {
    /**
     * 3725 gives "1:02:05" and 125 gives "2:05"; a negative duration gets a leading "-".
     */
    fun formatSeconds(seconds: Int): String = formatSeconds(seconds, ":", ":", false, "", true, false)

    /**
     * Hours are shown when there are any (or always with showZeroHours), followed by
     * hoursSeparator; minutes are padded to two digits after hours, or always with padMinutes.
     * Without showSeconds the string ends with the minutes and minutesSeparator.
     */
    fun formatSeconds(
        seconds: Int,
        hoursSeparator: String,
        minutesSeparator: String,
        showZeroHours: Boolean,
        secondsSuffix: String,
        showSeconds: Boolean,
        padMinutes: Boolean,
    ): String {
        val total = abs(seconds)
        val hours = total / 3600
        val minutes = (total % 3600) / 60
        val secs = total % 60
        val builder = StringBuilder()
        if (seconds < 0) {
            builder.append('-')
        }
        val showHours = hours > 0 || showZeroHours
        if (showHours) {
            builder.append(hours).append(hoursSeparator)
        }
        builder.append(if (showHours || padMinutes) String.format("%02d", minutes) else minutes.toString())
        builder.append(minutesSeparator)
        if (showSeconds) {
            builder.append(String.format("%02d", secs)).append(secondsSuffix)
        }
        return builder.toString()
    }
}
