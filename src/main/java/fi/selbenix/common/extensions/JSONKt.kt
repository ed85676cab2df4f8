package fi.selbenix.common.extensions

import org.json.JSONObject

/**
 * Missing keys, JSON null and blank values all yield null, never an empty or blank string.
 */
fun JSONObject.nonEmptyString(key: String): String? {
    val value = if (this.isNull(key)) "" else this.optString(key, "")
    return if (value.isBlank()) null else value
}
