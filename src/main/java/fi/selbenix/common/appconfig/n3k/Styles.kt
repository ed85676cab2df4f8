/*
 * Describes the styling parts of a layout: colours, padding, text styles, templates, fonts and
 * conditional bindings. Two custom Gson deserializers accept shorthand JSON. A colour may be a
 * light/dark object or a bare name. Padding may be one value for every edge or an object keyed by
 * edge, and each edge is parsed through the context's ParsedPadding adapter.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/** A colour given for light and dark mode ({"light": "#rrggbb", "dark": ...}), or the name of a LayoutColor. */
sealed class ColorVariantsOrReference {
    data class Variants(val light: String, val dark: String?) : ColorVariantsOrReference()
    data class Reference(val name: String) : ColorVariantsOrReference()
}

class ColorVariantsOrReferenceDeserializer : JsonDeserializer<ColorVariantsOrReference> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ColorVariantsOrReference {
        if (json is JsonObject) {
            // An object without "light" is rejected, so {"dark": ...} alone throws.
            val light = json.get("light")?.asString ?: throw JsonParseException("Expected a light colour in $json")
            // A missing "dark" key and an explicit JSON null both give a null dark.
            return ColorVariantsOrReference.Variants(light, json.get("dark")?.takeIf { !it.isJsonNull }?.asString)
        }
        // Any primitive, a number included, is taken as its text and kept as a LayoutColor name.
        if (json != null && json.isJsonPrimitive) return ColorVariantsOrReference.Reference(json.asString)
        // Arrays, JSON null and a Kotlin null all end here.
        throw JsonParseException("Expected a colour or a colour name, got $json")
    }
}

enum class SizeUnit {
    @SerializedName("pt") POINTS,
    @SerializedName("percent") PERCENT,
}

/** Padding per edge; in JSON either one ParsedPadding for all edges or an object keyed by edge. */
data class ElementPadding(
    val top: ParsedPadding?,
    val leading: ParsedPadding?,
    val bottom: ParsedPadding?,
    val trailing: ParsedPadding?,
)

class ElementPaddingDeserializer : JsonDeserializer<ElementPadding> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ElementPadding {
        if (context == null) throw JsonParseException("Context required")
        // Only objects are accepted, so a bare number is not shorthand for all edges.
        if (json !is JsonObject) throw JsonParseException("Expected a JSON object for ElementPadding, got $json")
        // An object with "value" or "expression" is itself one ParsedPadding, copied to all four
        // edges. For example, {"value": 8} gives the same padding to top, leading, bottom and
        // trailing, and any "top" key beside it is ignored.
        if (json.has("value") || json.has("expression")) {
            val all: ParsedPadding = context.deserialize(json, ParsedPadding::class.java)
            return ElementPadding(all, all, all, all)
        }
        // A missing edge stays null; keys other than the four edge names are ignored.
        fun edge(name: String): ParsedPadding? = json.get(name)?.let { context.deserialize(it, ParsedPadding::class.java) }
        return ElementPadding(edge("top"), edge("leading"), edge("bottom"), edge("trailing"))
    }
}

sealed class TextStyle {
    data class Value(val value: TextStyleValue) : TextStyle()
    data class Expression(val expr: ExpressionTreeNode) : TextStyle()
}

data class TextStyleValue(
    val font: String?,
    val size: Double?,
    val weight: String?,
    val color: ColorVariantsOrReference?,
    val lineHeight: Double?,
)

/** A text style built from a named base style with some properties computed. */
data class TextStyleTemplate(
    val base: String?,
    val size: ExpressionTreeNode?,
    val color: ColorVariantsOrReference?,
)

sealed class TemplateBody {
    data class TextStyle(val template: TextStyleTemplate) : TemplateBody()
    data class Expression(val expr: ExpressionTreeNode) : TemplateBody()
}

/** A reusable piece with named parameters. */
data class Template(
    val parameters: List<String>?,
    val body: TemplateBody?,
)

data class LayoutColor(val name: String?, val color: ColorVariantsOrReference?)

/** A font family: font file or name per weight. */
data class FontFamily(val name: String?, val fonts: Map<String, String>?)

data class ConditionalDateFormat(val condition: ExpressionTreeNode?, val format: String?)

data class ConditionalBindings(val condition: ExpressionTreeNode?, val bindings: Map<String, ExpressionTreeNode>?)
