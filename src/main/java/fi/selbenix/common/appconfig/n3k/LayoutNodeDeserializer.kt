/*
 * Picks the LayoutNode variant from whichever known key a JSON object carries. It hands that key's
 * value to the Gson context for the matching node type and wraps the result in the variant.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Type

public class LayoutNodeDeserializer : JsonDeserializer<LayoutNode> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): LayoutNode {
        // The context is checked first; a null json also fails the JsonObject check below.
        context ?: throw JsonParseException("Context required")
        if (json !is JsonObject) { throw JsonParseException("Expected a JSON object for LayoutNode, got $json") }
        // Keys are tried in this order and the first one present wins, so {"text": ..., "image":
        // ...} becomes Text.
        json["styling"]?.let { return LayoutNode.StylingContent(context.deserialize<StylingContentNode>(it, StylingContentNode::class.java)) }
        json["container"]?.let { return LayoutNode.ContainerContent(context.deserialize<ContainerContentNode>(it, ContainerContentNode::class.java)) }
        json["text"]?.let { return LayoutNode.Text(context.deserialize<TextNode>(it, TextNode::class.java)) }
        json["foreach"]?.let { return LayoutNode.ForEach(context.deserialize<ForEachNode>(it, ForEachNode::class.java)) }
        json["fragment"]?.let { return LayoutNode.Fragment(context.deserialize<FragmentNode>(it, FragmentNode::class.java)) }
        json["image"]?.let { return LayoutNode.Image(context.deserialize<ImageNode>(it, ImageNode::class.java)) }
        json["rectangle"]?.let { return LayoutNode.Rectangle(context.deserialize<RectangleNode>(it, RectangleNode::class.java)) }
        // Spacer carries no data, so its value is never read.
        json["spacer"]?.let { return LayoutNode.Spacer }
        // Reached for an object with none of the eight keys, including an empty object.
        throw JsonParseException("Unrecognized LayoutNode type $json")
    }
}
