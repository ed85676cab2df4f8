/*
 * Holds an analytics event: a name, an optional activity, and a lazily created attribute map that
 * callers fill by chaining withAttribute or by calling setAttribute.
 */
package fi.selbenix.common.analytics

import android.app.Activity
import androidx.collection.SimpleArrayMap

class Event private constructor(name: String, activity: Activity?) {
    companion object {
        @JvmStatic
        fun create(name: String): Event =
            Event(name, null)

        @JvmStatic
        fun create(name: String, activity: Activity?): Event =
            Event(name, activity)
    }

    val name: String
    val activity: Activity?
    var attributes: SimpleArrayMap<String, Any?>? = null

    init {
        this.name = name
        this.activity = activity
    }

    fun withAttribute(key: String, value: Any?): Event {
        setAttribute(key, value)
        return this
    }

    fun setAttribute(key: String, value: Any?) {
        // The map is created on first use with capacity 1, so events without attributes keep
        // attributes null. Putting a key that already exists replaces its value.
        if (attributes == null) {
            attributes = SimpleArrayMap(1)
        }
        attributes?.put(key, value)
    }

    /**
     * The activity is left out of this text.
     */
    override fun toString(): String =
        "Event{name='$name', attributes=$attributes}"
}
