/*
 * Gson deserializer that turns JSON date strings into Date values by trying fixed timestamp
 * patterns in list order. Two patterns end in a literal Z and are read as UTC. The other two take
 * the zone offset from the string itself. A string that no pattern accepts throws, which fails the
 * surrounding Gson parse.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.tryCatch
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateParser(val formats: List<DateFormat> = listOf(booksJsonDateFormat, readingListDateFormat, millisecondsWithZDateFormat, readingListFallbackDateFormat)) : JsonDeserializer<Date?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date? {
        // A null element throws here instead of yielding a null Date.
        val datestring = json?.asString ?: throw Exception("could not get date")
        // The first format that parses the string wins.
        for (format in formats) {
            // A null result moves on to the next format. For example,
            // "2020-01-02T03:04:05.123456Z" fails the first pattern at the dot, because a literal
            // Z is expected there.
            val date = tryCatch(false) {
                format.parse(datestring)
            }
            if (date != null) {
                return date
            }
        }
        throw Exception("Could not parse date string: $datestring")
    }

    companion object {
        /**
         * The Z is a quoted literal, not a zone field, so the zone has to be set to UTC
         * explicitly.
         */
        val booksJsonDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val millisecondsWithZDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        /**
         * No zone is set on these two patterns; the offset parsed from the string fixes the
         * instant.
         */
        val readingListDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ", Locale.ROOT)
        val readingListFallbackDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ROOT)
    }
}
