/*
 * Writes Date values as JSON strings using DateParser.readingListDateFormat. It only serializes
 * and has no reading counterpart.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import fi.selbenix.common.appconfig.DateParser

import java.lang.reflect.Type
import java.util.Date

class ReadingListSyncDateSerializer : JsonSerializer<Date> {
    /**
     * A null date produces no JSON element.
     */
    override fun serialize(src: Date?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? = src?.let {
        JsonPrimitive(DateParser.readingListDateFormat.format(src))
    }
}
