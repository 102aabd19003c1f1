/*
 * Converts KusAssistantInitialMessage to and from a JSON object through Moshi, handing each
 * property to a sub-adapter fetched from the Moshi instance when the adapter is built. fromJson
 * matches each key to an index in options, keeps the values in locals, then builds the object,
 * throwing when meta or direction is missing or null. toJson writes the six keys in a fixed order.
 * importedAt goes through an adapter looked up with the KusOptionalDate qualifier taken from its
 * field's annotation.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class KusAssistantInitialMessageJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KusAssistantInitialMessage>() {
  override fun toString(): String = buildString(48) {
    append("GeneratedJsonAdapter(").append("KusAssistantInitialMessage").append(')')
  }

  override fun fromJson(reader: JsonReader): KusAssistantInitialMessage {
    var meta: KusAssistantInitTemplate? = null
    var direction: KusChatMessageDirection? = null
    var directionType: String? = null
    var importedAt: Long? = null
    var lang: String? = null
    var trackingId: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's position in options, or -1 for a key not listed there; a
      // repeated key simply overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> meta = kusAssistantInitTemplateAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("meta", "meta", reader)
        1 -> direction = kusChatMessageDirectionAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("direction", "direction", reader)
        // For directionType, lang and trackingId, a JSON null and an absent key both leave the
        // property null.
        2 -> directionType = nullableStringAdapter.fromJson(reader)
        // The qualifier lookup uses the field name given as a string, so renaming that field
        // without updating the string loses the KusOptionalDate qualifier.
        3 -> importedAt = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
        4 -> lang = nullableStringAdapter.fromJson(reader)
        5 -> trackingId = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown keys are consumed along with their values, so extra JSON properties are
          // ignored rather than failing.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // missingProperty covers keys never seen, while unexpectedNull above covers keys present with
    // a null value.
    return KusAssistantInitialMessage(
      meta = meta ?: throw Util.missingProperty("meta", "meta", reader),
      direction = direction ?: throw Util.missingProperty("direction", "direction", reader),
      directionType = directionType,
      importedAt = importedAt,
      lang = lang,
      trackingId = trackingId,
    )
  }

  @Suppress("KotlinConstantConditions")
  override fun toJson(
    writer: JsonWriter,
    value: KusAssistantInitialMessage?,
  ) {
    // A null value is rejected here; callers writing nullable values must wrap this adapter with
    // nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Optional properties are always passed to the writer, and the writer's serializeNulls setting
    // decides whether null ones appear in the output.
    writer.beginObject()
    writer.name("meta")
    kusAssistantInitTemplateAdapter.toJson(writer, value.meta)
    writer.name("direction")
    kusChatMessageDirectionAdapter.toJson(writer, value.direction)
    writer.name("directionType")
    nullableStringAdapter.toJson(writer, value.directionType)
    writer.name("importedAt")
    nullableLongAtKusOptionalDateAdapter.toJson(writer, value.importedAt)
    writer.name("lang")
    nullableStringAdapter.toJson(writer, value.lang)
    writer.name("trackingId")
    nullableStringAdapter.toJson(writer, value.trackingId)
    writer.endObject()
  }

  /**
   * Key order must match the indices in fromJson's when branches, because selectName returns
   * positions in this list.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
    "meta",
    "direction",
    "directionType",
    "importedAt",
    "lang",
    "trackingId",
  )

  private val kusAssistantInitTemplateAdapter: JsonAdapter<KusAssistantInitTemplate> =
    moshi.adapter(KusAssistantInitTemplate::class.java, emptySet(), "meta")

  private val kusChatMessageDirectionAdapter: JsonAdapter<KusChatMessageDirection> =
    moshi.adapter(KusChatMessageDirection::class.java, emptySet(), "direction")

  /**
   * One nullable string adapter serves directionType, lang and trackingId.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
    moshi.adapter(String::class.java, emptySet(), "directionType")

  // Qualifiers are read from this field's own annotation.
  @field:KusOptionalDate
  private val nullableLongAtKusOptionalDateAdapter: JsonAdapter<Long?> =
    moshi.adapter(
      Long::class.javaObjectType,
      Types.getFieldJsonQualifierAnnotations(javaClass, "nullableLongAtKusOptionalDateAdapter"),
      "importedAt",
    )
}
