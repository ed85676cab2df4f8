/*
 * Reads the feed with a streaming JsonReader, so the feed is never held as one tree. parse walks
 * the top-level object, enters only an "issues" array and skips every other key, calling readIssue
 * for each element. readIssue collects scalar fields into a map, gathers variants, checks guid and
 * product_tag, builds a RemoteIssue and then runs the variant selector over it. Subclasses receive
 * each result through onRemoteIssue along with the reader.
 */
package fi.selbenix.editions.internal.io

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.model.RemoteIssue
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Date
import java.util.UUID

/**
 * Streams the "issues" array of an issues feed:
 * `{"issues": [{"guid", "name", "product", "product_name", "product_tag", "organization_tag",
 * "publish_date", "is_available_free", "package_version", "metadata_version", "cover_url",
 * "variants": [{"name", "cover_url"}]}], "issues_hash"}`.
 * Each issue is handed to onRemoteIssue, null when it has no valid guid or product_tag; the
 * variants the selector wants are offered to it before that.
 */
abstract class IssuesJsonStreamParser(private val variantSelector: VariantSelector) {

    /**
     * reset is called before each issue's variants, so selector state does not carry over between
     * issues. onVariant receives the variants that shouldParseVariant keeps, in feed order.
     */
    interface VariantSelector {
        fun onVariant(issue: RemoteIssue, variant: RemoteIssue.Variant)
        fun shouldParseVariant(variantName: String): Boolean
        fun reset()
    }

    /**
     * Called after the issue object has been fully consumed, with the reader at the next array
     * element. Reading from it here would consume the next issue.
     */
    abstract fun onRemoteIssue(reader: JsonReader, remoteIssue: RemoteIssue?)

    fun parse(input: InputStream) {
        JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                // An "issues" value that is not an array is skipped like any other key.
                if (reader.nextName() == "issues" && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        onRemoteIssue(reader, readIssue(reader))
                    }
                    reader.endArray()
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    private fun readIssue(reader: JsonReader): RemoteIssue? {
        val fields = mutableMapOf<String, Any?>()
        val variants = mutableListOf<RemoteIssue.Variant>()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when {
                // A JSON null is consumed and leaves the field absent, so it gets the same default
                // as a missing key.
                reader.peek() == JsonToken.NULL -> reader.nextNull()
                name == "variants" && reader.peek() == JsonToken.BEGIN_ARRAY -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        readVariant(reader)?.let(variants::add)
                    }
                    reader.endArray()
                }
                // Numbers are read as strings, so package_version 3 and "3" both end up as "3" and
                // are converted later with toIntOrNull. Objects and arrays other than variants
                // fall to skipValue.
                reader.peek() == JsonToken.BOOLEAN -> fields[name] = reader.nextBoolean()
                reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER -> fields[name] = reader.nextString()
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // The guid is normalised through UUID, so an upper-case guid is stored in lower case. One
        // that does not parse becomes null and the issue is rejected.
        val guid = (fields["guid"] as? String)?.let { runCatching { UUID.fromString(it).toString() }.getOrNull() }
        val productTag = fields["product_tag"] as? String
        // A rejected issue still reaches onRemoteIssue, as null, with its object already consumed.
        if (guid == null || productTag == null) {
            Log.warn { "Issue without a valid guid or product_tag: $fields" }
            return null
        }
        // Missing optional fields get defaults: name and productName "", isAvailableFree false,
        // and versions 0. A non-numeric version such as "x" also gives 0. publishDate is Date(0)
        // when absent or when the parser returns null.
        val issue = RemoteIssue(
            guid = guid,
            name = fields["name"] as? String ?: "",
            product = fields["product"] as? String,
            productName = fields["product_name"] as? String ?: "",
            productTag = productTag,
            organizationTag = fields["organization_tag"] as? String,
            publishDate = (fields["publish_date"] as? String)?.let { DateFormatProvider.parseWithoutTimeZone(it) } ?: Date(0),
            isAvailableFree = fields["is_available_free"] as? Boolean ?: false,
            packageVersion = (fields["package_version"] as? String)?.toIntOrNull() ?: 0,
            metadataVersion = (fields["metadata_version"] as? String)?.toIntOrNull() ?: 0,
            coverUrl = fields["cover_url"] as? String,
        )
        // Variants are offered only after the whole object has been read and checked, so a
        // rejected issue never reaches the selector.
        variantSelector.reset()
        variants.filter { variantSelector.shouldParseVariant(it.name) }
            .forEach { variantSelector.onVariant(issue, it) }
        return issue
    }

    private fun readVariant(reader: JsonReader): RemoteIssue.Variant? {
        var name: String? = null
        var coverUrl: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "name" -> name = if (reader.peek() == JsonToken.STRING) reader.nextString() else { reader.skipValue(); null }
                "cover_url" -> coverUrl = if (reader.peek() == JsonToken.STRING) reader.nextString() else { reader.skipValue(); null }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // A variant without a string name is dropped. A cover_url that is not a string becomes
        // null but keeps the variant.
        return name?.let { RemoteIssue.Variant(it, coverUrl) }
    }
}
