package fi.selbenix.common.analytics.http

/**
 * The array counterpart of AnalyticsJsonWrapper: Mustache iterates its elements, each wrapped for
 * JSON, and toString gives the whole array as JSON.
 */
class AnalyticsJsonWrapperArray(private val items: Iterable<*>) : Iterable<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun iterator(): Iterator<Any?> = items.map {
        when (it) {
            null, is Boolean -> it
            is Map<*, *> -> JsonificatorContext(it as Map<String, Any?>)
            else -> AnalyticsJsonWrapper(it)
        }
    }.iterator()

    override fun toString(): String = AnalyticsJsonWrapper(items).toString()
}
