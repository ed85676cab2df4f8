/*
 * Wires the custom JSON deserializers into a GsonBuilder, so a Gson built from it can read these
 * configuration types. This includes types reached only through nested context.deserialize calls.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.GsonBuilder

import fi.selbenix.common.analytics.http.BoundParameter
import fi.selbenix.common.analytics.http.BoundParameterParser

/**
 * Register the type adapters used with N3K objects.
 */
public fun registerTypeAdapters(gsonBuilder: GsonBuilder) {
    // Must run before GsonBuilder.create(). Each adapter is bound to its exact class, not to
    // subclasses. The deserializers here call back into the context for nested types, so leaving
    // one out sends those nested values to Gson's default handling.
    gsonBuilder.registerTypeAdapter(ColorVariantsOrReference::class.java, ColorVariantsOrReferenceDeserializer())
    gsonBuilder.registerTypeAdapter(ElementPadding::class.java, ElementPaddingDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionTreeAtom::class.java, ExpressionTreeAtomDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionTreeNode::class.java, ExpressionTreeNodeDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionOperator::class.java, ExpressionOperatorDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionTreeReferenceSpecifier::class.java, ExpressionTreeReferenceSpecifierDeserializer())
    gsonBuilder.registerTypeAdapter(LayoutNode::class.java, LayoutNodeDeserializer())
    gsonBuilder.registerTypeAdapter(LayoutSpecification::class.java, LayoutSpecificationDeserializer())
    gsonBuilder.registerTypeAdapter(ParsedPadding::class.java, ParsedPaddingDeserializer())
    gsonBuilder.registerTypeAdapter(TemplateBody::class.java, TemplateBodyDeserializer())
    gsonBuilder.registerTypeAdapter(TextStyle::class.java, TextStyleDeserializer())
    // BoundParameter comes from the analytics http package but is registered on the same builder.
    gsonBuilder.registerTypeAdapter(BoundParameter::class.java, BoundParameterParser())
}
