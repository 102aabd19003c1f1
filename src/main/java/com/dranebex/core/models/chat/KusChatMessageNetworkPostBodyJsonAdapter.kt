/*
 * Maps a JSON object with session, body, payload and attachments to KusChatMessageNetworkPostBody
 * and back. fromJson accepts the keys in any order and skips unknown ones. It then builds the
 * result through a reflected constructor that is looked up once and kept in constructorRef. toJson
 * writes the four keys in a fixed order using the same per-type adapters.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusChatMessageNetworkPostBodyJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KusChatMessageNetworkPostBody>() {
  /**
   * selectName returns indices in this order, and the when branches in fromJson rely on it: 0
   * session, 1 body, 2 payload, 3 attachments.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("session", "body", "payload",
      "attachments")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "session")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "body")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
          "attachments")

  /**
   * Set by the first fromJson call. A concurrent first call only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<KusChatMessageNetworkPostBody>? = null

  override fun toString(): String {
    // 51 is the exact length of the result: 21 for the prefix, 29 for the type name and 1 for the
    // closing parenthesis.
    val localBuilder = StringBuilder(51)
    localBuilder.append("GeneratedJsonAdapter(").append("KusChatMessageNetworkPostBody").append(')')
    return localBuilder.toString()
  }

  override fun fromJson(reader: JsonReader): KusChatMessageNetworkPostBody {
    var constructorRef = this.constructorRef
    reader.beginObject()
    var session: String? = null
    var body: String? = null
    var payload: String? = null
    var attachments: List<String>? = null
    // A cleared bit tells the synthetic constructor that the parameter was read from JSON
    var mask0: Int = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          session = stringAdapter.fromJson(reader)
          // An explicit JSON null for session fails here, while a missing key fails later, at
          // construction, with a missing-property error.
          if (session == null) {
            throw Util.unexpectedNull("session", "session", reader)
          }
        }
        1 -> body = nullableStringAdapter.fromJson(reader)
        2 -> payload = nullableStringAdapter.fromJson(reader)
        3 -> {
          attachments = nullableListOfStringAdapter.fromJson(reader)
          // Clears bit 3 (value 8), so -1 becomes 0xFFFFFFF7. Only attachments changes the mask;
          // when that key is absent the bit stays set and the constructor supplies its own value
          // for that parameter.
          mask0 = mask0 and 0XFFFFFFF7L.toInt()
        }
      }
    }
    reader.endObject()
    if (constructorRef == null) {
      constructorRef =
          KusChatMessageNetworkPostBody::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = constructorRef
    }
    // Arguments follow the declared parameter order, and the trailing null fills the marker slot.
    return constructorRef.newInstance(
        session ?: throw Util.missingProperty("session", "session", reader),
        body,
        payload,
        attachments,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: KusChatMessageNetworkPostBody?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("session")
    stringAdapter.toJson(writer, value.session)
    writer.name("body")
    nullableStringAdapter.toJson(writer, value.body)
    writer.name("payload")
    nullableStringAdapter.toJson(writer, value.payload)
    // All four keys are always named. Whether null values appear in the output is decided by the
    // writer's own null setting.
    writer.name("attachments")
    nullableListOfStringAdapter.toJson(writer, value.attachments)
    writer.endObject()
  }
}
