/*
 * Reads a TextStyle from a JSON object as either a concrete TextStyleValue under "value" or an
 * ExpressionTreeNode under "expr", delegating each to the context and throwing JsonParseException
 * for anything else.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class TextStyleDeserializer : JsonDeserializer<TextStyle> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TextStyle {
        if (context == null) { throw JsonParseException("Context required") }
        if (json is JsonObject) {
            // The keys differ from those in the padding deserializer: here the expression lives
            // under "expr", not "expression". "value" is checked first, so it wins when both
            // appear.
            val textStyleNode = json.get("value")

            if (textStyleNode != null) {
                val textStyle: TextStyleValue = context.deserialize(textStyleNode, TextStyleValue::class.java)
                return TextStyle.Value(textStyle)
            }

            val exprNode = json.get("expr")

            if (exprNode != null) {
                val valueExpr: ExpressionTreeNode = context.deserialize(exprNode, ExpressionTreeNode::class.java)
                return TextStyle.Expression(valueExpr)
            }

            throw JsonParseException("Unrecognized TextStyle value $json")
        }

        throw JsonParseException("Expected a JSON object for TextStyle, got $json")
    }
}
