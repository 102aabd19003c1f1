/*
 * Reads and writes KusUser as a JSON object with the keys id, rawJson, displayName and avatarUrl,
 * each of which may be null. fromJson collects each recognised value into locals and records in a
 * bitmask which keys appeared. It then builds the object through a reflective constructor that
 * fills absent keys with their defaults; toJson writes all four keys in a fixed order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusUserJsonAdapter(moshi: Moshi) : JsonAdapter<KusUser>() {
  /**
   * The order of these names sets the indexes that selectName returns in fromJson, so reordering
   * them means renumbering the matching branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "rawJson", "displayName",
      "avatarUrl")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
      String::class.java, emptySet(), "id")

  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(
      Any::class.java, emptySet(), "rawJson")

  /**
   * Looked up on the first fromJson call and reused afterwards; volatile so other threads see the
   * stored constructor.
   */
  @Volatile
  private var constructorRef: Constructor<KusUser>? = null

  /**
   * Capacity 29 is the exact length of the result: 21 characters of prefix, 7 of KusUser and 1
   * closing parenthesis.
   */
  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("KusUser").append(')')
    }

  override fun fromJson(reader: JsonReader): KusUser {
    var id: String? = null
    var rawJson: Any? = null
    var displayName: String? = null
    var avatarUrl: String? = null
    // A set bit i makes constructor parameter i take its default, and each branch clears the bit
    // for the key it reads, so {"id":"a"} leaves 0xfffffffe and only id is passed through.
    var mask = 0xffffffff.toInt()
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          rawJson = nullableAnyAdapter.fromJson(reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          displayName = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          avatarUrl = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffff7.toInt()
        }
        -1 -> {
          // Keys outside options are skipped together with their values, so unknown fields do not
          // stop parsing.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructor = constructorRef ?:
        KusUser::class.java.getDeclaredConstructor(String::class.java, Any::class.java,
            String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
    // The trailing null fills the marker parameter, while mask decides which of the four values
    // are replaced by defaults.
    return localConstructor.newInstance(id, rawJson, displayName, avatarUrl, mask,
        null)
  }

  override fun toJson(writer: JsonWriter, value: KusUser?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.name("rawJson")
    nullableAnyAdapter.toJson(writer, value.rawJson)
    writer.name("displayName")
    nullableStringAdapter.toJson(writer, value.displayName)
    writer.name("avatarUrl")
    nullableStringAdapter.toJson(writer, value.avatarUrl)
    writer.endObject()
  }
}
