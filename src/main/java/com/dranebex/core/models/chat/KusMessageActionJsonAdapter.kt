/*
 * Converts KusMessageAction to and from a JSON object with required "displayText" and "value"
 * strings and an optional "valueType" string, all read through one shared String adapter. fromJson
 * builds the object through the Kotlin default-arguments constructor, found by reflection and
 * cached after the first parse, and passes a bit mask that marks which defaults apply. toJson
 * writes all three fields in a fixed order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusMessageActionJsonAdapter(moshi: Moshi) : JsonAdapter<KusMessageAction>() {
  private val options: JsonReader.Options = JsonReader.Options.of("displayText", "value", "valueType")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "displayText")

  @Volatile
  private var constructorRef: Constructor<KusMessageAction>? = null

  override fun toString(): String = "GeneratedJsonAdapter(KusMessageAction)"

  override fun fromJson(reader: JsonReader): KusMessageAction {
    var displayText: String? = null
    // Starts with every bit set, so every defaultable parameter takes its default; reading
    // valueType turns -1 into -5.
    var mask0 = -1
    var value: String? = null
    var valueType: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          displayText = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayText", "displayText", reader)
        }
        1 -> {
          value = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value_", "value", reader)
        }
        2 -> {
          valueType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("valueType", "valueType", reader)
          // Clear bit 2 so the constructor uses the parsed valueType instead of its default
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructor: Constructor<KusMessageAction> = this.constructorRef
      ?: KusMessageAction::class.java.getDeclaredConstructor(
        String::class.java,
        String::class.java,
        String::class.java,
        Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER
      ).also { this.constructorRef = it }
    // valueType is passed even when null, because bit 2, still set, makes the constructor ignore
    // it; the trailing null fills the marker parameter.
    return localConstructor.newInstance(
      displayText ?: throw Util.missingProperty("displayText", "displayText", reader),
      value ?: throw Util.missingProperty("value_", "value", reader),
      valueType,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value: KusMessageAction?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("displayText")
    stringAdapter.toJson(writer, value.displayText)
    writer.name("value")
    stringAdapter.toJson(writer, value.value)
    writer.name("valueType")
    stringAdapter.toJson(writer, value.valueType)
    writer.endObject()
  }
}
