/*
 * Converts a message template between a JSON object and KusMLLMessageTemplate, passing the body to
 * a String adapter and the actions to a KusMLLTree adapter, both taken from the shared Moshi
 * instance. fromJson gathers the fields in any order into local nullable variables and ignores
 * unknown keys. It builds the object only after the closing brace, so a missing or explicitly null
 * field fails with a JsonDataException. toJson writes both fields in a fixed order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Reads and writes a message template object with a required "body" string
 * and a required "actions" tree.
 */
internal class KusMLLMessageTemplateJsonAdapter(moshi: Moshi) : JsonAdapter<KusMLLMessageTemplate>() {
  /**
   * selectName returns each name's position in this list, 0 for "body" and 1 for "actions", and -1
   * for any other key; the when branches depend on that order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("body", "actions")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "body")
  private val kusMLLTreeAdapter: JsonAdapter<KusMLLTree> = moshi.adapter(KusMLLTree::class.java, emptySet(), "actions")

  override fun toString(): String = "GeneratedJsonAdapter(KusMLLMessageTemplate)"

  override fun fromJson(reader: JsonReader): KusMLLMessageTemplate {
    var body: String? = null
    var actions: KusMLLTree? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body", reader)
        }
        1 -> {
          actions = kusMLLTreeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("actions", "actions", reader)
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The checks run in argument order, so if both fields are missing the error names "body".
    return KusMLLMessageTemplate(
      body = body ?: throw Util.missingProperty("body", "body", reader),
      actions = actions ?: throw Util.missingProperty("actions", "actions", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: KusMLLMessageTemplate?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("body")
    stringAdapter.toJson(writer, value.body)
    writer.name("actions")
    kusMLLTreeAdapter.toJson(writer, value.actions)
    writer.endObject()
  }
}
