/*
 * Reads and writes the one-field request body as JSON with Moshi. fromJson walks the object and
 * keeps authOrgKeysets only when it is present, recording whether it was read in a bit mask. It
 * then builds the object through the data class's defaults constructor, which it finds once by
 * reflection and caches. toJson always writes the one field.
 */
package com.dranebex.core.network.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusPubNubAuthBodyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusPubNubAuthBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("authOrgKeysets")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "authOrgKeysets")

  @Volatile
  private var constructorRef: Constructor<KusPubNubAuthBody>? = null

  override fun toString(): String = "GeneratedJsonAdapter(KusPubNubAuthBody)"

  override fun fromJson(reader: JsonReader): KusPubNubAuthBody {
    var authOrgKeysets: Boolean = false
    // With all bits set, every parameter takes its default. Bit 0 is cleared once authOrgKeysets
    // is read, so {} keeps the mask at -1 and yields true.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // authOrgKeysets
          authOrgKeysets = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "authOrgKeysets", "authOrgKeysets", reader)
          // Clear the bit so the constructor does not apply the default value
          mask0 = mask0 and 0x00000001.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructor: Constructor<KusPubNubAuthBody> = this.constructorRef ?:
        KusPubNubAuthBody::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(authOrgKeysets, mask0, null)
  }

  override fun toJson(writer: JsonWriter, value: KusPubNubAuthBody?) {
    // A null value is rejected instead of being written as JSON null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("authOrgKeysets")
    booleanAdapter.toJson(writer, value.authOrgKeysets)
    writer.endObject()
  }
}
