/*
 * Gson deserializer for URL fields. Unlike the Date and Guid adapters it never fails the parse: a
 * null element becomes null, and a malformed URL string is logged and becomes null.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.Log
import java.lang.reflect.Type
import java.net.URL

class UrlParser : JsonDeserializer<URL?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): URL? {
        val urlString = json?.asString ?: return null
        return try {
            URL(urlString)
        } catch (exception: Exception) {
            Log.error(exception)
            null
        }
    }
}
