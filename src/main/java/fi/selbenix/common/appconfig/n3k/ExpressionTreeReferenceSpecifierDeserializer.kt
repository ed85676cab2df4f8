/*
 * Turns a JSON object holding one of the keys name, index or call into the matching
 * ExpressionTreeReferenceSpecifier variant. Each key holds an array of payload, optional flag and
 * an optional next specifier. That third element is read back through the Gson context, so a chain
 * of specifiers nests until an array has only two elements.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Type

public class ExpressionTreeReferenceSpecifierDeserializer :
    JsonDeserializer<ExpressionTreeReferenceSpecifier> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): ExpressionTreeReferenceSpecifier = when {
        json == null ->
            throw JsonParseException("Can't parse null")
        context == null ->
            throw JsonParseException("Context required")
        !json.isJsonObject ->
            throw JsonParseException("Expected a JSON object")
        // Keys are tested in the order name, index, call, so an object carrying several of them is
        // read by the first match only. For {"name": ["total", true]} this yields Name("total",
        // null, true).
        json.asJsonObject.has("name") -> {
            val jsonElement = json.asJsonObject["name"]
            val elements = if (jsonElement.isJsonArray) {
                jsonElement.asJsonArray
            } else {
                throw JsonParseException("Expected a JSON array")
            }
            // Positions are fixed: 0 is the payload and 1 the optional flag. A shorter array makes
            // JsonArray.get throw IndexOutOfBoundsException rather than JsonParseException.
            val reference = elements[0].asString
            val optional = elements[1].asBoolean
            val specifier = context.optionalSpecifier(2, elements)
            ExpressionTreeReferenceSpecifier.Name(reference, specifier, optional)
        }
        json.asJsonObject.has("index") -> {
            val jsonElement = json.asJsonObject["index"]
            val elements = if (jsonElement.isJsonArray) {
                jsonElement.asJsonArray
            } else {
                throw JsonParseException("Expected a JSON array")
            }
            // The index is a full expression, parsed through the context by the adapter registered
            // for ExpressionTreeNode.
            val index = context.deserialize<ExpressionTreeNode>(
                elements[0],
                ExpressionTreeNode::class.java,
            )
            val optional = elements[1].asBoolean
            val specifier = context.optionalSpecifier(2, elements)
            ExpressionTreeReferenceSpecifier.Index(index, specifier, optional)
        }
        json.asJsonObject.has("call") -> {
            val jsonElement = json.asJsonObject["call"]
            val elements = if (jsonElement.isJsonArray) {
                jsonElement.asJsonArray
            } else {
                throw JsonParseException("Expected a JSON array")
            }
            // Arguments are read as an array and copied into a new ArrayList, so an empty JSON
            // array gives an empty argument list.
            val arguments = context.deserialize<Array<ExpressionTreeNode>>(
                elements[0],
                Array<ExpressionTreeNode>::class.java,
            ).toList().let { ArrayList(it) }
            val optional = elements[1].asBoolean
            val specifier = context.optionalSpecifier(2, elements)
            ExpressionTreeReferenceSpecifier.Call(arguments, specifier, optional)
        }
        else -> throw JsonParseException("Unrecognized ExpressionTreeReferenceSpecifier type")
    }

    /**
     * Reads the next link of the chain at expectedIndex and returns null when the array is too
     * short; elements after that index are ignored. For example, [x, false] gives null, while [x,
     * false, {...}] recurses into the third element.
     */
    private fun JsonDeserializationContext.optionalSpecifier(
        expectedIndex: Int,
        elements: JsonArray,
    ) = if (elements.size() > expectedIndex) {
        deserialize<ExpressionTreeReferenceSpecifier>(
            elements[expectedIndex],
            ExpressionTreeReferenceSpecifier::class.java,
        )
    } else {
        null
    }
}
