/*
 * Map handed to Mustache in JSON mode that answers lookups from the source map rather than from
 * its own HashMap storage. Plain keys are looked up directly, and dotted keys walk through nested
 * maps. Found values other than lambdas and booleans are wrapped so they render as JSON. size,
 * isEmpty and containsValue report on the source map, while entries, keys and values still come
 * from the parent HashMap.
 */
package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache

class JsonificatorContext(private val sourceContext: Map<String, Any?>) : HashMap<String, Any?>() {
    /**
     * The size is captured at construction, so later changes to the source map are not reflected
     * in it.
     */
    private val sourceSize = sourceContext.size

    override val entries: MutableSet<MutableMap.MutableEntry<String, Any?>>
        get() = super.entries

    override val keys: MutableSet<String>
        get() = super.keys

    override val values: MutableCollection<Any?>
        get() = super.values

    override val size: Int
        get() = sourceSize

    override fun getOrDefault(key: String, defaultValue: Any?): Any? {
        return super.getOrDefault(key, defaultValue)
    }

    override fun remove(key: String): Any? {
        return super.remove(key)
    }

    override fun remove(key: String, value: Any?): Boolean {
        return super.remove(key, value)
    }

    // Keys containing dots are resolved as paths through nested maps
    override fun get(key: String): Any? {
        val obj = sourceContext[key]
        // A key whose value is null falls through to the path walk below. For a key without dots,
        // that walk yields null.
        if (obj != null) {
            return wrapValue(obj)
        }
        // Example: "user.name" against {user: {name: "A"}} moves into the user map and returns
        // "A", wrapped.
        val keys = key.split(".")
        var value: Any? = null
        var context = sourceContext

        for (obj in keys) {
            value = context[obj]
            if (value is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                context = value as Map<String, Any?>
            }
        }
        return wrapValue(value)
    }

    override fun containsKey(key: String): Boolean {
        if (sourceContext.containsKey(key)) {
            return true
        }
        var context = sourceContext
        val keys = key.split(".")
        // Every segment must exist, and every segment but the last must be a map. The last may
        // hold any value, null included. Example: "a.b" against {a: {b: null}} is true.
        for ((index, obj) in keys.withIndex()) {
            if (!context.containsKey(obj)) {
                return false
            }
            if (index != keys.lastIndex) {
                val value = context[obj]
                if (value is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    context = value as Map<String, Any?>
                } else {
                    return false
                }
            }
        }
        return true
    }

    override fun containsValue(value: Any?): Boolean {
       // This compares raw source values, not the wrapped ones that get returns.
       return sourceContext.containsValue(value)
    }

    override fun isEmpty(): Boolean {
        return sourceContext.isEmpty()
    }

    /**
     * Iterables become AnalyticsJsonWrapperArray and other values AnalyticsJsonWrapper. Lambdas
     * pass through so Mustache can still invoke them, and booleans pass through so sections keep
     * their true/false behaviour.
     */
    private fun wrapValue(obj: Any?): Any? {
        return if (obj == null) {
            null
        } else if (obj is Mustache.Lambda) {
            obj
        } else if (obj is Boolean) {
            obj
        } else if (obj is Iterable<*>) {
            AnalyticsJsonWrapperArray(obj)
        } else {
            AnalyticsJsonWrapper(obj)
        }
    }
}
