package fi.selbenix.editions.internal.provider

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * TypeAdapter for mixed JSON and String content.
 * [JsonReader] will read the incoming content into
 * a [String] object so it can be written as jsonValue
 * with [JsonWriter]
 */
private class RawJsonAdapter : TypeAdapter<String>() {
  /**
   * Writes the string as raw JSON rather than as a quoted string.
   */
  override fun write(out: JsonWriter?, value: String?) {
    out?.let {
      it.jsonValue(value)
    }
  }

  /**
   * Any JSON value becomes its JSON text, e.g. {"a":1} reads as the string {"a":1}.
   */
  override fun read(reader: JsonReader?): String = JsonParser().parse(reader).toString()
}
