package fi.selbenix.common.extensions

import org.json.JSONObject

/**
 * Missing keys and blank values both yield null, never an empty or blank string.
 */
fun JSONObject.nonEmptyString(key: String): String? {
    val value = this.optString(key, "")
    return if (value.isBlank()) null else value
}
