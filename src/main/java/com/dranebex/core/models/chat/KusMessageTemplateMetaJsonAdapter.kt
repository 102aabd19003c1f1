/*
 * Converts KusMessageTemplateMeta to and from a JSON object with one required "template" key,
 * whose value the KusMessageTemplate adapter from Moshi parses and writes. fromJson ignores other
 * keys, so extra fields in the payload raise no error, while a missing or null "template" raises a
 * JsonDataException. toJson writes exactly that one key.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusMessageTemplateMetaJsonAdapter(moshi: Moshi) : JsonAdapter<KusMessageTemplateMeta>() {
  private val options: JsonReader.Options = JsonReader.Options.of("template")
  private val kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate> = moshi.adapter(KusMessageTemplate::class.java, emptySet(), "template")

  override fun toString(): String = "GeneratedJsonAdapter(KusMessageTemplateMeta)"

  override fun fromJson(reader: JsonReader): KusMessageTemplateMeta {
    var template: KusMessageTemplate? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          template = kusMessageTemplateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("template", "template", reader)
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return KusMessageTemplateMeta(
      template = template ?: throw Util.missingProperty("template", "template", reader)
    )
  }

  /**
   * Rejects null instead of writing a JSON null; wrapping the adapter with nullSafe() adds null
   * handling around it.
   */
  override fun toJson(writer: JsonWriter, value: KusMessageTemplateMeta?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("template")
    kusMessageTemplateAdapter.toJson(writer, value.template)
    writer.endObject()
  }
}
