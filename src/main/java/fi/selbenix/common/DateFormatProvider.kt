package fi.selbenix.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatProvider {
    private val withoutTimeZoneFormats = listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")

    /** Parses a date written without a time zone as local time; null if no format matches. */
    fun parseWithoutTimeZone(string: String): Date? {
        for (pattern in withoutTimeZoneFormats) {
            val format = SimpleDateFormat(pattern, Locale.ROOT).apply { isLenient = false }
            tryCatch(false) { format.parse(string) }?.let { return it }
        }
        return null
    }
}
