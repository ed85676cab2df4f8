/*
 * A bound parameter that is true when the user has consented to its key, built from a config JSON
 * object.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonObject
import fi.selbenix.common.getStringValueOrNull

/** Whether the user has given the consent [key]: {"type": "consent", "name": ..., "key": ...}. */
class BoundParameterConsent(name: String, val key: String) : BoundParameter(name) {
    override fun value(consentedKeys: Set<String>): Any? = consentedKeys.contains(key)

    companion object {
        // Null when name or key is absent or has no string value.
        fun fromConfig(json: JsonObject): BoundParameterConsent? {
            val name = json.get("name")?.getStringValueOrNull() ?: return null
            val key = json.get("key")?.getStringValueOrNull() ?: return null
            return BoundParameterConsent(name, key)
        }
    }
}
