/*
 * Converts KusAssistant to and from a JSON object through Moshi. fromJson reads six keys into
 * locals and records some of the supplied keys by clearing bits in an integer mask. It then calls
 * a constructor found by reflection that takes the mask and a marker argument, so parameters whose
 * bits stay set take their declared defaults. That constructor is looked up once and cached.
 * toJson writes the six properties in a fixed order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusAssistantJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KusAssistant>() {
  /**
   * Holds the reflected constructor after the first fromJson call; volatile so other threads see
   * the stored reference.
   */
  @Volatile
  private var constructorRef: Constructor<KusAssistant>? = null

  override fun fromJson(reader: JsonReader): KusAssistant {
    var id: String? = null
    var rawJson: String? = null
    var name: String? = null
    var publicName: String? = null
    var avatarUrl: String? = null
    var messages: List<KusChatMessage>? = null

    reader.beginObject()

    // A cleared bit marks a parameter read from JSON; set bits fall back to defaults.
    var mask = 0xFFFF_FFFF.toInt()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask = mask and 0xFFFF_FFFE.toInt()
        }
        1 -> {
          rawJson = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xFFFF_FFFD.toInt()
        }
        2 -> name = nullableStringAdapter.fromJson(reader)
        3 -> publicName = nullableStringAdapter.fromJson(reader)
        4 -> avatarUrl = nullableStringAdapter.fromJson(reader)
        5 -> {
          messages = listOfKusChatMessageAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("messages", "messages", reader)
          // Clears bit 7, the eighth constructor parameter, which is where messages sits.
          mask = mask and 0xFFFF_FF7F.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        else -> {}
      }
    }

    reader.endObject()

    // The constructor takes seven String parameters and one List parameter, then the Int mask and
    // the marker type. Bits 5 and 6 are never cleared, so the sixth and seventh parameters, passed
    // as null, always take their defaults.
    val ctor = this.constructorRef ?: KusAssistant::class.java.getDeclaredConstructor(
      String::class.java,
      String::class.java,
      String::class.java,
      String::class.java,
      String::class.java,
      String::class.java,
      String::class.java,
      List::class.java,
      Int::class.java,
      Util.DEFAULT_CONSTRUCTOR_MARKER,
    ).also { this.constructorRef = it }
    return ctor.newInstance(
      id,
      rawJson,
      name,
      publicName,
      avatarUrl,
      null,
      null,
      messages,
      mask,
      null,
    )
  }

  @Suppress("KotlinConstantConditions")
  override fun toJson(
    writer: JsonWriter,
    value: KusAssistant?,
  ) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("rawJson")
    nullableStringAdapter.toJson(writer, value.rawJson)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value.name)
    writer.name("publicName")
    nullableStringAdapter.toJson(writer, value.publicName)
    writer.name("avatarUrl")
    nullableStringAdapter.toJson(writer, value.avatarUrl)
    writer.name("messages")
    listOfKusChatMessageAdapter.toJson(writer, value.messages)
    writer.endObject()
  }

  /**
   * Fixed label identifying this adapter in Moshi's messages.
   */
  override fun toString(): String = "GeneratedJsonAdapter(KusAssistant)"

  /**
   * Key order must match the when indices in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
    "id",
    "rawJson",
    "name",
    "publicName",
    "avatarUrl",
    "messages",
  )

  private val stringAdapter: JsonAdapter<String> =
    moshi.adapter(String::class.java, emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> =
    moshi.adapter(String::class.java, emptySet(), "rawJson")

  /**
   * Built from a parameterized List<KusChatMessage> type, so each element is read through Moshi's
   * adapter for KusChatMessage.
   */
  private val listOfKusChatMessageAdapter: JsonAdapter<List<KusChatMessage>> =
    moshi.adapter(Types.newParameterizedType(List::class.java, KusChatMessage::class.java), emptySet(), "messages")
}
