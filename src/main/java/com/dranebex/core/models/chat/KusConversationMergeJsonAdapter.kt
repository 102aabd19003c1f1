/*
 * Converts KusConversationMerge to and from a JSON object whose only known key, "data", is handed
 * to a KusConversationMergeData adapter fetched from the Moshi instance at construction. Reading
 * matches keys against the prebuilt options table and skips any other key with its value, while
 * writing emits only "data".
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusConversationMergeJsonAdapter(moshi: Moshi) :
  JsonAdapter<KusConversationMerge>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data")

  private val kusConversationMergeDataAdapter: JsonAdapter<KusConversationMergeData> =
      moshi.adapter(KusConversationMergeData::class.java, emptySet(), "data")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("KusConversationMerge").append(')')
  }

  override fun fromJson(reader: JsonReader): KusConversationMerge {
      var data: KusConversationMergeData? = null
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              // A "data" value of JSON null throws here instead of being stored, so null never
              // reaches the constructor; a repeated "data" key just overwrites the earlier value.
              0 -> data = kusConversationMergeDataAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("data", "data", reader)
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      // An object with no "data" key is rejected only after endObject, so even an empty object {}
      // throws here.
      return KusConversationMerge(
          data = data ?: throw Util.missingProperty("data", "data", reader)
      )
  }

  override fun toJson(writer: JsonWriter, value: KusConversationMerge?) {
      if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      writer.beginObject()
      writer.name("data")
      kusConversationMergeDataAdapter.toJson(writer, value.data)
      writer.endObject()
  }
}
