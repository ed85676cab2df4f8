/*
 * Splits a URL's raw query into key/value pairs in order, first on "&" and then on "=", and leaves
 * values undecoded. For "a=1&b&c=x=y" it yields (a,1) and (b,null), and logs and drops c.
 */
package fi.selbenix.common.extensions

import fi.selbenix.common.Log

import java.net.URL

fun URL.queryParams(): List<QueryKeyValuePair> {
    return mutableListOf<QueryKeyValuePair>().also { result ->
        val queryString = this.query
        if (!queryString.isNullOrBlank()) {
            queryString.split("&").forEach { pair ->
                val components = pair.split("=")
                if (components.size > 2) {
                    Log.warn("Unsupported component size: ${components.size} ($pair)")
                } else {
                    val key = components[0]
                    val value = if (components.size == 2) components[1] else null
                    result.add(QueryKeyValuePair(key, value))
                }
            }
        }
    }
}
