/*
 * Converts KusSatisfactionAnswer to and from a JSON object with two required string fields, id and
 * answer, using one shared Moshi string adapter. fromJson skips unknown names and rejects an
 * explicit null at once; it rejects an absent field only after the object closes. toJson always
 * writes id first, then answer.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusSatisfactionAnswerJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusSatisfactionAnswer>() {
  /**
   * The position of each name here is the number matched in fromJson (0 for id, 1 for answer), so
   * reordering these strings without changing the branches would swap the fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "answer")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter<String>(kotlin.String::class.java, emptySet(), "id")

  public override fun fromJson(reader: JsonReader): KusSatisfactionAnswer {
    var id: String? = null
    var answer: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> answer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("answer", "answer",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Both fields are checked only after the whole object is read, so a missing id or answer fails
    // even when unknown fields follow.
    reader.endObject()
    return KusSatisfactionAnswer(
      id = id ?: throw Util.missingProperty("id", "id", reader),
      answer = answer ?: throw Util.missingProperty("answer", "answer", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: KusSatisfactionAnswer?) {
    // This adapter never writes JSON null itself.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("answer")
    stringAdapter.toJson(writer, value.answer)
    writer.endObject()
  }

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("KusSatisfactionAnswer").append(')') }
}
