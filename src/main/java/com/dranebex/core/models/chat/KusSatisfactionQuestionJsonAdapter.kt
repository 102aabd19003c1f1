/*
 * Converts KusSatisfactionQuestion to and from JSON with three required string keys: "id", "type"
 * and "prompt". One String adapter serves all three. A null value fails as soon as it is read,
 * while an absent key fails only after the whole object has been consumed. Because every field is
 * required, the primary constructor is called directly, with no mask or reflection.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusSatisfactionQuestionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusSatisfactionQuestion>() {

  private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "prompt")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("KusSatisfactionQuestion").append(')')
  }

  override fun fromJson(reader: JsonReader): KusSatisfactionQuestion {
    var id: String? = null
    var type: String? = null
    var prompt: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // unexpectedNull reports a key that is present with a null value, which is separate from
          // the missing-key error raised further down.
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
              reader)
        }
        1 -> {
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
              "type", reader)
        }
        2 -> {
          prompt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("prompt",
              "prompt", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each absent key is reported by name. For example, {"id":"a","type":"b"} throws for "prompt".
    return KusSatisfactionQuestion(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        prompt = prompt ?: throw Util.missingProperty("prompt", "prompt", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: KusSatisfactionQuestion?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All three values are non-null properties, so each key is always written with a string.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("prompt")
    stringAdapter.toJson(writer, value.prompt)
    writer.endObject()
  }
}
