/*
 * Builds a LayoutSpecification from a Gson JSON object by reading each named field through the
 * deserialization context, so nested types go through whatever adapters Gson has registered for
 * them. The result is null, rather than an exception, for a null or non-object element, a false
 * enable flag, or any exception raised while reading the fields; only a null context throws.
 * Arrays and maps come back from Gson as Java collections and are turned into lists or maps before
 * being handed to the constructor.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import java.lang.reflect.Type

class LayoutSpecificationDeserializer : JsonDeserializer<LayoutSpecification> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): LayoutSpecification? {
        // A null element yields null without logging, unlike the non-object case below.
        if (json == null) return null
        if (context == null) { throw JsonParseException("Context must not be null") }
        if (json !is JsonObject) {
            Log.error("Expected a JSON object for LayoutSepcification, got $json")
            return null
        }

        try {
            val enable: Boolean = context.deserialize(json.get("enable"), Boolean::class.java)

            // The enable flag is read before everything else so that a disabled specification
            // skips parsing the rest, and errors in the remaining fields cannot fail it.
            if (!enable) {
                Log.info("LayoutSpecification.enable was false, returning null")
                return null
            }

            // Each array field is read with its array class, which keeps the element type at
            // runtime; the arrays become lists only when the result is constructed.
            val articleLayouts: Array<ItemLayout> = context.deserialize(json.get("articleLayouts"), Array<ItemLayout>::class.java)
            val fragmentLayouts: Array<FragmentLayout> = context.deserialize(json.get("fragmentLayouts"), Array<FragmentLayout>::class.java)
            // ignoreArticles is the only field declared nullable here.
            val ignoreArticles: ExpressionTreeNode? = context.deserialize(json.get("ignoreArticles"), ExpressionTreeNode::class.java)
            val titleLayouts: Array<ItemLayout> = context.deserialize(json.get("titleLayouts"), Array<ItemLayout>::class.java)
            val bannerLayouts: Array<ItemLayout> = context.deserialize(json.get("bannerLayouts"), Array<ItemLayout>::class.java)
            val colors: Array<LayoutColor> = context.deserialize(json.get("colors"), Array<LayoutColor>::class.java)
            val fonts: Array<FontFamily> = context.deserialize(json.get("fonts"), Array<FontFamily>::class.java)
            // Generic maps and lists need a TypeToken because a plain class object loses its type
            // arguments; the anonymous subclass keeps them, so Gson knows to build TextStyle or
            // ConditionalDateFormat elements.
            val textStylesType = object : TypeToken<HashMap<String, TextStyle>>() {}.type
            val textStyles: HashMap<String, TextStyle> = context.deserialize(json.get("textStyles"), textStylesType)
            val conditionalDateFormatsType = object : TypeToken<HashMap<String, ArrayList<ConditionalDateFormat>>>() {}.type
            val conditionalDateFormats: HashMap<String, ArrayList<ConditionalDateFormat>> = context.deserialize(json.get("conditionalDateFormats"), conditionalDateFormatsType)
            val screenLayouts: Array<ScreenLayout> = context.deserialize(json.get("screenLayouts"), Array<ScreenLayout>::class.java)
            val bindings: Array<ConditionalBindings> = context.deserialize(json.get("bindings"), Array<ConditionalBindings>::class.java)
            val modifiers: LayoutModifiers = context.deserialize(json.get("layoutModifiers"), LayoutModifiers::class.java)
            val templatesType = object : TypeToken<ArrayList<HashMap<String, Template>>>() {}.type
            val templates: ArrayList<HashMap<String, Template>> = context.deserialize(json.get("templates"), templatesType)

            // textStyles is copied with toMap, while conditionalDateFormats is passed on as the
            // HashMap that Gson returned.
            return LayoutSpecification(enable,
                                        articleLayouts.toList(),
                                        fragmentLayouts.toList(),
                                        ignoreArticles,
                                        titleLayouts.toList(),
                                        bannerLayouts.toList(),
                                        colors.toList(),
                                        fonts.toList(),
                                        textStyles.toMap(),
                                        conditionalDateFormats,
                                        screenLayouts.toList(),
                                        bindings.toList(),
                                        modifiers,
                                        templates.toList())
        } catch (e: Exception) {
            // Any exception from the reads above, including a JsonParseException from a nested
            // deserializer, is logged and turned into null, so callers get null for a broken
            // configuration as well as a disabled one.
            Log.warn("Caught an error parsing LayoutSpecification")
            Log.warn(e)
            return null
        }
    }
}
