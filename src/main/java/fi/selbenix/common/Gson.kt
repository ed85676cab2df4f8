/*
 * Extension helpers for reading Gson trees. The string reads return null when the element is not a
 * string primitive. tryObjectWithName throws JsonParseException when the member is missing or is
 * not an object, while arrayWithName and objectWithName return null in either case.
 */
package fi.selbenix.common

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive

fun JsonPrimitive.getStringValueOrNull(): String? {
    return if (isString) {
        asString
    } else {
        null
    }
}

fun JsonElement.getStringValueOrNull(): String? {
    val primitive = this as? JsonPrimitive ?: return null
    return primitive.getStringValueOrNull()
}

fun JsonObject.tryObjectWithName(name: String): JsonObject {
    if (!has(name)) {
        throw JsonParseException("Expected to find array with name $name in $this")
    }

    val element = this[name]

    if (element !is JsonObject) {
        throw JsonParseException("Expected value with name $name in $this to be an object")
    }
    return element
}
/**
 * The reified type lets one safe cast serve both arrays and objects; a missing member or one of
 * another type yields null.
 */
private inline fun <reified T: JsonElement> JsonObject.valueWithName(name: String): T? {
   return this[name] as? T
}

fun JsonObject.arrayWithName(name: String): JsonArray? = valueWithName(name)
fun JsonObject.objectWithName(name: String): JsonObject? = valueWithName(name)
