package fi.selbenix.booklibraryui.feed

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Keeps the recommendations request object of a feed member as its JSON text.
 */
class RecommendationsDeserializer : JsonDeserializer<RecommendationsRequests> {
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): RecommendationsRequests =
        RecommendationsRequests(json.toString())
}
