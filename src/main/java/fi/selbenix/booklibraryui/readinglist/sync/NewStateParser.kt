/*
 * Converts the reading-list edit state to and from the JSON strings "active" and "removed", so
 * Gson reads and writes it as a plain string instead of an enum name.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class NewStateParser : JsonDeserializer<ReadingListEdit.NewState>, JsonSerializer<ReadingListEdit.NewState> {
    /**
     * A JSON null or any string other than the two known values yields null instead of throwing,
     * so an unrecognised state leaves the field null.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ReadingListEdit.NewState? = json?.asString?.let {
        when (it) {
            "active" -> ReadingListEdit.NewState.ACTIVE
            "removed" -> ReadingListEdit.NewState.REMOVED
            else -> null
        }
    }

    override fun serialize(src: ReadingListEdit.NewState?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? = when (src) {
        ReadingListEdit.NewState.ACTIVE -> JsonPrimitive("active")
        ReadingListEdit.NewState.REMOVED -> JsonPrimitive("removed")
        // A null state produces no JSON element at all.
        null -> null
    }
}
