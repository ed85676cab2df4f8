/*
 * Turns a value into the text Mustache inserts into a JSON body. Strings become their JSON-escaped
 * content without surrounding quotes, so the template supplies the quotes. Other objects become
 * full Gson JSON.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.Gson
import com.samskivert.mustache.Mustache

class AnalyticsJsonWrapper(private val obj: Any?) {
    private val gson: Gson = Gson()

    override fun toString(): String {
        return toJson(obj).toString()
    }

    private fun toJson(obj: Any?): Any? {
        if (obj == null) return null

        return if (obj is Mustache.Lambda) {
            obj
        } else if (obj is String) {
            val escapedJson = gson.toJson(obj)
            // Example: the text a"b is encoded as "a\"b" and then stripped to a\"b.
            escapedJson.removeSuffix("\"").removePrefix("\"")
        } else if (!obj.javaClass.isPrimitive) {
            gson.toJson(obj)
        } else {
            obj
        }
    }
}
