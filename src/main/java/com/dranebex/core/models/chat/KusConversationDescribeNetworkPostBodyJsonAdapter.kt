/*
 * Converts KusConversationDescribeNetworkPostBody to and from a JSON object with one key,
 * "custom", and hands the map's contents to a Moshi adapter for Map<String, Any?>. fromJson reads
 * "custom" and skips any other key. It throws if "custom" is null or absent. toJson writes the
 * same single key.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class KusConversationDescribeNetworkPostBodyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusConversationDescribeNetworkPostBody>() {
  /**
   * selectName returns 0 for "custom" and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("custom")

  /**
   * Resolved once from Moshi when the adapter is built, then reused for every read and write of
   * the map.
   */
  private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(),
      "custom")

  override fun toString(): String = buildString(60) {
      append("GeneratedJsonAdapter(").append("KusConversationDescribeNetworkPostBody").append(')') }

  override fun fromJson(reader: JsonReader): KusConversationDescribeNetworkPostBody {
    var custom: Map<String, Any?>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null is rejected here instead of being stored. If the key repeats, the
        // last value wins.
        0 -> custom = mapOfStringAnyAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("custom", "custom", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reached with custom still null only when the key never appeared, so a missing key is
    // reported as absent rather than as null.
    return KusConversationDescribeNetworkPostBody(
        custom = custom ?: throw Util.missingProperty("custom", "custom", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: KusConversationDescribeNetworkPostBody?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("custom")
    mapOfStringAnyAdapter.toJson(writer, value.custom)
    writer.endObject()
  }
}
