/*
 * Fills a Mustache template with an event's values to build an HTTP analytics request body. Before
 * compiling, it adds three lambdas to the caller's context map so templates can hash a fragment,
 * pick the first present value, or default to an empty array. In JSON mode, missing values render
 * as null and the context is wrapped in JsonificatorContext so values come out JSON-encoded.
 * Otherwise, missing values render as empty text. A null template or context, or any exception,
 * gives null.
 */
package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Escapers
import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.Writer

object HttpEventMustacheBodyRenderer {
    fun renderTemplate(template: String?, eventContext: HashMap<String, Any>?, json: Boolean = false): String? {
        return try {
            if (eventContext == null || template == null) {
                return null
            }

            // These entries are written into the caller's own map and replace any values already
            // stored under these keys.
            eventContext["sha256"] = Mustache.Lambda { frag: Template.Fragment?, out: Writer? ->
                if (frag == null || out == null) { return@Lambda }
                val content = frag.execute()
                out.write(Helpers.sha256Hash(content))
            }

            eventContext["firstNonNull"] = Mustache.Lambda { frag: Template.Fragment?, out: Writer? ->
                if (frag == null || out == null) { return@Lambda }
                val content = frag.execute()
                // Example: a section rendering null||abc||def writes abc. If every part is null,
                // null is written.
                for (split in content.split("||")) {
                    if (split != "null") {
                        out.write(split)
                        return@Lambda
                    }
                }
                out.write("null")
            }

            eventContext["jsonArray"] = Mustache.Lambda { frag: Template.Fragment?, out: Writer? ->
                if (frag == null || out == null) { return@Lambda }
                val content = frag.execute()
                // Example: a missing array renders as null in JSON mode and is replaced by [].
                if (content != "null" && content != "") {
                    out.write(content)
                } else {
                    out.write("[]")
                }
            }

            val compiler = Mustache.compiler()
                .withEscaper(Escapers.NONE)
                .defaultValue(if (json) "null" else "")
            val context = if (json) {
                JsonificatorContext(eventContext)
            } else {
                eventContext
            }
            val messageTemplate = compiler.compile(template).execute(context)
            messageTemplate
        } catch (e:Exception) {
            Log.error(e)
            null
        }
    }
}
