/*
 * Reads and writes KusConversationCreateNetworkPostBody as a JSON object with title, assistant and
 * brand. title is required: it fails on an explicit null or on absence. assistant and brand may be
 * null, and whether each key was present is recorded in a bit mask passed to a cached reflected
 * constructor. toJson always emits all three keys in that order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusConversationCreateNetworkPostBodyJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KusConversationCreateNetworkPostBody>() {
  /**
   * fromJson depends on this index order: 0 title, 1 assistant, 2 brand.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("title", "assistant", "brand")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "title")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "assistant")

  @Volatile
  private var constructorRef: Constructor<KusConversationCreateNetworkPostBody>? = null

  override fun toString(): String {
    // 58 is the exact length of the result: 21 for the prefix, 36 for the name and 1 for the
    // parenthesis.
    val localBuilder = StringBuilder(58)
    localBuilder.append("GeneratedJsonAdapter(").append("KusConversationCreateNetworkPostBody").append(')')
    return localBuilder.toString()
  }

  override fun fromJson(reader: JsonReader): KusConversationCreateNetworkPostBody {
    var constructorRef = this.constructorRef
    reader.beginObject()
    var title: String? = null
    var assistant: String? = null
    var brand: String? = null
    // A cleared bit tells the synthetic constructor that the parameter was read from JSON
    var mask0: Int = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          title = stringAdapter.fromJson(reader)
          // A JSON null gives an unexpected-null error here. An absent key instead gives a
          // missing-property error when the object is constructed.
          if (title == null) {
            throw Util.unexpectedNull("title", "title", reader)
          }
        }
        1 -> {
          assistant = nullableStringAdapter.fromJson(reader)
          // Clears bit 1 (value 2); brand below clears bit 2 (value 4). For JSON holding only
          // title and brand, the mask ends as 0xFFFFFFFB, so bit 1 stays set and the constructor
          // supplies assistant.
          mask0 = mask0 and 0XFFFFFFFDL.toInt()
        }
        2 -> {
          brand = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0XFFFFFFFBL.toInt()
        }
      }
    }
    reader.endObject()
    if (constructorRef == null) {
      constructorRef =
          KusConversationCreateNetworkPostBody::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER)
      // Kept for later calls. A concurrent first read only repeats the lookup.
      this.constructorRef = constructorRef
    }
    // title is still null here only if the key never appeared, since an explicit null already
    // threw inside the loop.
    return constructorRef.newInstance(
        title ?: throw Util.missingProperty("title", "title", reader),
        assistant,
        brand,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: KusConversationCreateNetworkPostBody?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("assistant")
    nullableStringAdapter.toJson(writer, value.assistant)
    writer.name("brand")
    nullableStringAdapter.toJson(writer, value.brand)
    writer.endObject()
  }
}
