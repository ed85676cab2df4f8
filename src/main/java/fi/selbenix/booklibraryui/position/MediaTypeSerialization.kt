/*
 * Gson adapter for MediaType in both directions, registered for reading and for writing.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * The wire form is the lowercase strings "audio" and "epub".
 */
class MediaTypeSerialization : JsonSerializer<MediaType>, JsonDeserializer<MediaType> {
    /**
     * Writes the lowercased enum name, so AUDIO becomes audio. A new enum constant also needs a
     * matching case in deserialize to be read back.
     */
    override fun serialize(src: MediaType, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        JsonPrimitive(src.name.lowercase())

    /**
     * Matching is exact and case-sensitive, so an uppercase AUDIO or any other string throws
     * JsonParseException. That fails the parse of the enclosing object.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): MediaType =
        when (json.asString) {
            "audio" -> MediaType.AUDIO
            "epub" -> MediaType.EPUB
            else -> throw JsonParseException("Unknown media type: ${json.asString}")
        }
}
