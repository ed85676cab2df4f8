/*
 * Decides which TemplateBody variant a JSON object holds by the key it carries: "textStyle" gives
 * a TextStyle wrapping a TextStyleTemplate, and "expression" gives an Expression wrapping an
 * ExpressionTreeNode, each read through the context.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class TemplateBodyDeserializer : JsonDeserializer<TemplateBody> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TemplateBody {
        if (context == null) { throw JsonParseException("Context required") }
        if (json is JsonObject) {
            // textStyle wins over expression when both keys are present.
            val textStyleNode = json.get("textStyle")

            if (textStyleNode != null) {
                val textStyleTemplate: TextStyleTemplate = context.deserialize(textStyleNode, TextStyleTemplate::class.java)
                return TemplateBody.TextStyle(textStyleTemplate)
            }

            val exprNode = json.get("expression")

            if (exprNode != null) {
                val valueExpr: ExpressionTreeNode = context.deserialize(exprNode, ExpressionTreeNode::class.java)
                return TemplateBody.Expression(valueExpr)
            }

            throw JsonParseException("Unrecognized TemplateBody type $json")
        }

        // A null element is not a JsonObject, so it also ends here, since there is no separate
        // null check.
        throw JsonParseException("Expected a JSON object for TemplateBody, got $json")
    }
}
