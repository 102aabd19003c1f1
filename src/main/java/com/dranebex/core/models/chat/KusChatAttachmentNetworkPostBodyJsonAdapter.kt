/*
 * Reads and writes KusChatAttachmentNetworkPostBody as a JSON object with the keys name,
 * contentLength and contentType. fromJson routes each key by its options-table index to a string
 * or int adapter taken from Moshi at construction, and skips unknown keys. It builds the object
 * only after endObject. toJson writes the three keys in the same order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusChatAttachmentNetworkPostBodyJsonAdapter(moshi: Moshi) :
    JsonAdapter<KusChatAttachmentNetworkPostBody>() {
  /**
   * Positions here are the numbers selectName returns, so the when branches in fromJson depend on
   * this exact order.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("name", "contentLength", "contentType")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "name")

  private val intAdapter: JsonAdapter<Int> =
      moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "contentLength")

  override fun toString(): String = buildString(54) {
      append("GeneratedJsonAdapter(").append("KusChatAttachmentNetworkPostBody").append(')') }

  override fun fromJson(reader: JsonReader): KusChatAttachmentNetworkPostBody {
    var name: String? = null
    var contentLength: Int? = null
    var contentType: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null fails here with unexpectedNull, while a key that never appears
          // reaches the missingProperty check after endObject instead.
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
        }
        1 -> {
          contentLength = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentLength",
              "contentLength", reader)
        }
        2 -> {
          contentType = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("contentType", "contentType", reader)
        }
      }
    }
    reader.endObject()
    // All three values are required; for example {"name":"a.png","contentLength":10} fails on
    // contentType even though the other two parsed.
    return KusChatAttachmentNetworkPostBody(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        contentLength = contentLength ?: throw Util.missingProperty("contentLength",
            "contentLength", reader),
        contentType = contentType ?: throw Util.missingProperty("contentType", "contentType",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: KusChatAttachmentNetworkPostBody?) {
    // Null input is rejected, so callers writing nullable values must use the nullSafe wrapper.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("contentLength")
    intAdapter.toJson(writer, value.contentLength)
    writer.name("contentType")
    stringAdapter.toJson(writer, value.contentType)
    writer.endObject()
  }
}
