/*
 * Runs an ad selector script in an embedded Duktape JavaScript engine and forwards slot-ad calls
 * to the script's `as` instance. The constructor creates the engine, exposes a `window` object
 * backed by the global parameter store, evaluates the script, then binds `as` from
 * adSelector.getInstance(); every other method relies on that binding. Each call builds a
 * JavaScript snippet, passes string arguments through escapeJs, evaluates it, and logs any
 * exception. On failure a call returns null or does nothing. If the native library cannot load,
 * the engine stays null and calls do nothing.
 */
package fi.selbenix.ads

import com.squareup.duktape.Duktape

import fi.selbenix.ads.interfaces.ISlotAdSelector
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.Log

internal class SlotAdSelector(adSelectorJavascript: String, globalParameters: ReadWriteKeyValueStore) : ISlotAdSelector {
    /**
     * Null when Duktape failed to load or after release(); each method reaches the engine through
     * ?. and so skips the call in that case.
     */
    private var duktape: Duktape? = null

    // Exposed to the ad selector script as the global "window" object.
    interface AdSelectorJavaInterface {
        fun richieGlobalParams(key: String?): String?
        fun setRichieGlobalParams(key: String?, value: String?, maxAge: Int)
    }

    override fun release() {
        duktape?.let {
            it.close()
            // Clearing the field makes a second release() a no-op, and later calls skip the engine
            // instead of using a closed one.
            duktape = null
        }
    }

    override fun setState(state: String) {
        try {
            duktape?.evaluate("as.setState('${escapeJs(state)}')")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun enableAd(identifier: String) {
        Log.debug { "Enabling ad: $identifier" }
        try {
            duktape?.evaluate("as.enableAd(\"${escapeJs(identifier)}\")")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getAdList(): String? {
        return try {
            duktape?.evaluate("JSON.stringify(as.getAdList())") as String
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun getAd(slot: String): String? {
        Log.debug { "slot: $slot" }
        // Builds an object literal such as {"slotName":"top"} for slot "top"; escaping keeps a
        // quote inside the slot name from ending the string early.
        val js = "{\"slotName\":\"${escapeJs(slot)}\"}"
        var ad: String? = null
        try {
            val adJavaObject = duktape?.evaluate("JSON.stringify(as.getAd($js))")
            // With no engine the result is null, so ad stays null and no cast is attempted.
            if (adJavaObject != null) {
                ad = adJavaObject as String
            }
        } catch (e: Exception) {
            Log.error(e)
        }
        return ad
    }

    override fun adDidDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            duktape?.evaluate("as.didShowAdForSlot('${escapeJs(adIdentifier)}', '${escapeJs(slotName)}')")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            duktape?.evaluate("as.didNotShowAdForSlot('${escapeJs(adIdentifier)}', '${escapeJs(slotName)}')")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getState(): String? {
        return try {
            duktape?.evaluate("JSON.stringify(as.getState())") as String
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    // Escapes a value so it can be placed inside a quoted JavaScript string literal.
    private fun escapeJs(value: String): String {
        val builder = StringBuilder(value.length)
        for (c in value) {
            // Each character that could end or break a quoted literal gets a backslash escape, so
            // it works inside single- or double-quoted JavaScript strings; for example a'b becomes
            // a\'b. U+2028 and U+2029 are JavaScript line terminators and are escaped like \n.
            when (c) {
                '\\' -> builder.append("\\\\")
                '\'' -> builder.append("\\'")
                '"' -> builder.append("\\\"")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\u2028' -> builder.append("\\u2028")
                '\u2029' -> builder.append("\\u2029")
                else -> builder.append(c)
            }
        }
        return builder.toString()
    }

    init {
        try {
            duktape = Duktape.create()
        } catch (e: Error) {
            // Duktape will throw an Error if the shared library fails to load.
            Log.error("Could not load Duktape. Slot ads are effectively disabled.")
            Log.error(e)
            duktape = null
        }
        val js: AdSelectorJavaInterface = object : AdSelectorJavaInterface {
            override fun richieGlobalParams(key: String?): String? {
                return if (key == null) null else globalParameters.get(key)
            }

            override fun setRichieGlobalParams(key: String?, value: String?, maxAge: Int) {
                if (key == null) return
                // A positive maxAge is passed on as the entry's lifetime; zero or a negative value
                // uses the store's set without one.
                if (maxAge > 0) {
                    globalParameters.set(key, value, maxAge)
                } else {
                    globalParameters.set(key, value)
                }
            }
        }
        // Registered before the script runs, so code evaluated at load time can already call the
        // window methods.
        duktape?.set("window", AdSelectorJavaInterface::class.java, js)

        // Create ad selector from script
        duktape?.evaluate(adSelectorJavascript)
        // Every method above evaluates calls on this global `as`, so the script has to define
        // adSelector.getInstance().
        duktape?.evaluate("var as = adSelector.getInstance()")
    }
}
