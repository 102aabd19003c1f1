/*
 * Converts a KusChannel to and from a JSON object with the keys name, type and status. fromJson
 * accepts the keys in any order and skips keys it does not know. It rejects a key that holds JSON
 * null right away, and after the object closes it rejects any of the three keys that never
 * appeared. toJson always writes all three keys in a fixed order, using the same two delegate
 * adapters that fromJson reads with.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusChannelJsonAdapter(moshi: Moshi) : JsonAdapter<KusChannel>() {
  /**
   * The position of each key here is the number selectName returns, so it must match the when
   * branches in fromJson: 0 name, 1 type, 2 status.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "type", "status")
  /**
   * One String adapter serves both name and type.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")
  private val kusChannelStatusAdapter: JsonAdapter<KusChannelStatus> =
      moshi.adapter(KusChannelStatus::class.java, emptySet(), "status")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("KusChannel").append(')') }

  override fun fromJson(reader: JsonReader): KusChannel {
    var name: String? = null
    var type: String? = null
    var status: KusChannelStatus? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for any key not in options.
      when (reader.selectName(options)) {
        0 -> {
          name = stringAdapter.fromJson(reader)
          if (name == null) {
            throw Util.unexpectedNull("name", "name", reader)
          }
        }
        1 -> {
          type = stringAdapter.fromJson(reader)
          if (type == null) {
            throw Util.unexpectedNull("type", "type", reader)
          }
        }
        2 -> {
          status = kusChannelStatusAdapter.fromJson(reader)
          if (status == null) {
            throw Util.unexpectedNull("status", "status", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // These checks run only after the loop, so an absent key fails with missingProperty, while a
    // key present with null already failed with unexpectedNull; a duplicate key simply keeps its
    // last value.
    if (name == null) {
      throw Util.missingProperty("name", "name", reader)
    }
    if (type == null) {
      throw Util.missingProperty("type", "type", reader)
    }
    if (status == null) {
      throw Util.missingProperty("status", "status", reader)
    }
    return KusChannel(name, type, status)
  }

  override fun toJson(writer: JsonWriter, value: KusChannel?): Unit = with(writer) {
    // A null channel is refused here rather than written; nullSafe() adds null handling around
    // this adapter.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    beginObject()
    name("name")
    stringAdapter.toJson(writer, value.name)
    name("type")
    stringAdapter.toJson(writer, value.type)
    name("status")
    kusChannelStatusAdapter.toJson(writer, value.status)
    endObject()
  }
}
