/*
 * Gson deserializer that picks a concrete bound-parameter type from the object's "type" field.
 * Only "consent" is recognised and handed to BoundParameterConsent.fromConfig. Any other type, or
 * a null element, yields null.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class BoundParameterParser : JsonDeserializer<BoundParameter> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): BoundParameter? {
        val jsonObject = json?.asJsonObject ?: return null
        val type = jsonObject.get("type").asString

        return when (type) {
            "consent" -> { BoundParameterConsent.fromConfig(jsonObject) }
            else -> return null
        }
    }
}
