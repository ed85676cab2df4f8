/*
 * Turns a JSON object into a ParsedPadding: either a numeric amount with a size unit, taken from a
 * nested "value" object, or an expression tree taken from "expression". Unlike the layout
 * deserializer, every failure here throws JsonParseException instead of returning null.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.common.objectWithName
import java.lang.reflect.Type

class ParsedPaddingDeserializer : JsonDeserializer<ParsedPadding> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ParsedPadding {
        if (json == null) throw JsonParseException("Can't parse null")
        if (context == null) throw JsonParseException("Context required")

        if (json is JsonObject) {
            // The "value" key is checked first, so an object that carries both keys becomes a
            // Value; for example, {"value":{"v":8,"u":...},"expression":...} gives Value(8.0,
            // ...).
            val valueNode = json.objectWithName("value")

            if (valueNode != null) {
                val v: Double = context.deserialize(valueNode.get("v"), Double::class.java)
                val u: SizeUnit = context.deserialize(valueNode.get("u"), SizeUnit::class.java)
                return ParsedPadding.Value(v, u)
            }

            val exprNode = json.get("expression")
            if (exprNode != null) {
                val expr: ExpressionTreeNode = context.deserialize(exprNode, ExpressionTreeNode::class.java)
                return ParsedPadding.Expression(expr)
            }

            // An object with neither key is rejected rather than given a default padding.
            throw JsonParseException("Unrecognized ParsedPadding type $json")
        }

        throw JsonParseException("Expected a JSON object for ParsedPadding, got $json")
    }
}
