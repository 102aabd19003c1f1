/*
 * Converts KusConversationEndNetworkPostBody to and from a JSON object with "locked" and
 * "lockReason". fromJson records in a bitmask whether "locked" was present. It then calls the
 * class's defaults-aware constructor, found by reflection and cached, so the Kotlin default for
 * "locked" applies when the key is missing. "lockReason" is required. A null for either key
 * throws. toJson writes both keys unconditionally.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor

class KusConversationEndNetworkPostBodyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusConversationEndNetworkPostBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("locked", "lockReason")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "locked")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "lockReason")

  /**
   * Cached after the first lookup. Concurrent first calls may each do the lookup, and the last
   * write is kept.
   */
  @Volatile
  private var constructorRef: Constructor<KusConversationEndNetworkPostBody>? = null

  override fun toString(): String = buildString(55) {
      append("GeneratedJsonAdapter(").append("KusConversationEndNetworkPostBody").append(')') }

  override fun fromJson(reader: JsonReader): KusConversationEndNetworkPostBody {
    // A placeholder only: while bit 0 of mask0 stays set, the constructor ignores this value and
    // uses the declared default.
    var locked: Boolean? = false
    var lockReason: String? = null
    // -1 sets every bit, so every defaultable parameter starts as "use default". If "locked" is
    // read, the mask becomes -2, with bit 0 cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          locked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("locked",
              "locked", reader)
          // Clear bit 0 so the default value for "locked" is not applied.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        // Has no mask bit, so an absent "lockReason" fails below instead of falling back to a
        // default.
        1 -> lockReason = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lockReason",
            "lockReason", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The parameter types must match the defaults constructor exactly: the boolean, the String,
    // the int mask and the marker type.
    val localConstructor: Constructor<KusConversationEndNetworkPostBody> = this.constructorRef ?:
        KusConversationEndNetworkPostBody::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
        String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The mask is passed as the third argument, and null is passed for the marker.
    return localConstructor.newInstance(
        locked,
        lockReason ?: throw Util.missingProperty("lockReason", "lockReason", reader),
        mask0,
        null
    )
  }

  /**
   * Writes "locked" first and then "lockReason", both taken straight from the value's properties.
   */
  override fun toJson(writer: JsonWriter, value: KusConversationEndNetworkPostBody?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("locked")
    booleanAdapter.toJson(writer, value.locked)
    writer.name("lockReason")
    stringAdapter.toJson(writer, value.lockReason)
    writer.endObject()
  }
}
