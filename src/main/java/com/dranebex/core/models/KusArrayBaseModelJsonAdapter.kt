/*
 * Converts KusArrayBaseModel to and from a JSON object with "data" and "included" keys, both
 * handled by one shared Moshi adapter for nullable lists of KusModel. Reading fills whichever keys
 * appear, and writing emits both keys every time.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

public class KusArrayBaseModelJsonAdapter(moshi: Moshi) : JsonAdapter<KusArrayBaseModel>() {
  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("KusArrayBaseModel").append(')')
  }

  /**
   * The index that selectName returns follows this order, so 0 means "data" and 1 means "included"
   * in the when in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("data", "included")

  private val nullableListOfKusModelAdapter: JsonAdapter<List<KusModel>?> =
      moshi.adapter<List<KusModel>?>(Types.newParameterizedType(List::class.java,
      KusModel::class.java), emptySet(), "data")

  public override fun fromJson(reader: JsonReader): KusArrayBaseModel {
    // A key missing from the JSON leaves its field null, and a repeated key keeps the last value
    // read.
    var data: List<KusModel>? = null
    var included: List<KusModel>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> data = nullableListOfKusModelAdapter.fromJson(reader)
        1 -> included = nullableListOfKusModelAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return KusArrayBaseModel(
        data = data,
        included = included,
    )
  }

  public override fun toJson(writer: JsonWriter, value: KusArrayBaseModel?): Unit {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Both names are written unconditionally; whether a null list then appears as JSON null
    // depends on the writer's serializeNulls setting.
    writer.name("data")
    nullableListOfKusModelAdapter.toJson(writer, value.data)
    writer.name("included")
    nullableListOfKusModelAdapter.toJson(writer, value.included)
    writer.endObject()
  }
}
