/*
 * Converts KusChatMessage to and from JSON with Moshi, reading twelve known keys and skipping any
 * others. Each key gets a delegate adapter built once from the Moshi instance, and createdAt and
 * importedAt get adapters selected by the qualifier annotations on their fields. fromJson collects
 * values into locals and records in a bit mask which defaultable parameters were present. It then
 * calls the class's synthetic defaults constructor through reflection, so absent values take the
 * class's own defaults. toJson writes every key back in a fixed order.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusDate
import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusChatMessageJsonAdapter(moshi: Moshi) : JsonAdapter<KusChatMessage>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "trackingId", "body",
      "direction", "directionType", "createdAt", "truncated", "importedAt", "attachmentIds",
      "rawJson", "template", "lang")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "trackingId")

  private val kusChatMessageDirectionAdapter: JsonAdapter<KusChatMessageDirection> =
      moshi.adapter(KusChatMessageDirection::class.java, emptySet(), "direction")

  /**
   * The qualifier is looked up by this field's name through getFieldJsonQualifierAnnotations, so
   * renaming the field without changing the string breaks that lookup.
   */
  @field:KusDate
  private val longAtKusDateAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      Types.getFieldJsonQualifierAnnotations(javaClass, "longAtKusDateAdapter"), "createdAt")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "truncated")

  @field:KusOptionalDate
  private val nullableLongAtKusOptionalDateAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType,
      Types.getFieldJsonQualifierAnnotations(javaClass, "nullableLongAtKusOptionalDateAdapter"),
      "importedAt")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "attachmentIds")

  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "rawJson")

  private val nullableKusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate?> =
      moshi.adapter(KusMessageTemplate::class.java, emptySet(), "template")

  /**
   * Caches the reflective constructor lookup. The field is volatile but unlocked, so concurrent
   * first calls may each look it up, and either stored result works.
   */
  @Volatile
  private var constructorRef: Constructor<KusChatMessage>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("KusChatMessage").append(')') }

  override fun fromJson(reader: JsonReader): KusChatMessage {
    var id: String? = null
    var trackingId: String? = null
    var body: String? = null
    var direction: KusChatMessageDirection? = null
    var directionType: String? = null
    var createdAt: Long = 0L
    var truncated: Boolean? = null
    var importedAt: Long? = null
    var attachmentIds: List<String>? = null
    var rawJson: Any? = null
    var template: KusMessageTemplate? = null
    var lang: String? = null
    // Starts with all bits set. Each branch below clears the bit at the parameter's constructor
    // position, e.g. id clears bit 0 (0xfffffffe) and createdAt clears bit 5 (0xffffffdf).
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit null for id throws, but a missing id leaves bit 0 set so the constructor's
          // default for that position applies.
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          trackingId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> body = nullableStringAdapter.fromJson(reader)
        3 -> {
          // direction is the only key that must appear; its absence is reported by missingProperty
          // while the constructor arguments are built.
          direction = kusChatMessageDirectionAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("direction", "direction", reader)

        }
        4 -> directionType = nullableStringAdapter.fromJson(reader)
        5 -> {
          // The initial 0L is passed only when the key is absent, and then bit 5 stays set so the
          // constructor substitutes its own default.
          createdAt = longAtKusDateAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("createdAt", "createdAt", reader)

          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          truncated = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          importedAt = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          attachmentIds = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        9 -> {
          rawJson = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        10 -> template = nullableKusMessageTemplateAdapter.fromJson(reader)
        11 -> lang = nullableStringAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // Synthetic defaults constructor: cleared bits in mask0 mark the parameters that were read.
    val localConstructor: Constructor<KusChatMessage>? = constructorRef
    // Arguments follow the constructor's full parameter order, including positions 8 to 11, 13 and
    // 15, which no JSON key fills; those get null and keep their mask bits set. Example: JSON
    // holding only id, direction and createdAt gives mask0 = 0xffffffde, so among the masked
    // positions only 0 and 5 count as supplied, and defaults are used wherever the others have
    // one.
    return (if (localConstructor == null) {
      val constructor = KusChatMessage::class.java.getDeclaredConstructor(
          String::class.java, String::class.java, String::class.java,
          KusChatMessageDirection::class.java, String::class.java, Long::class.javaPrimitiveType,
          Boolean::class.javaObjectType, Long::class.javaObjectType, String::class.java,
          String::class.java, KusUser::class.java, String::class.java,
          List::class.java, List::class.java, Any::class.java,
          Long::class.javaObjectType, KusMessageTemplate::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = constructor
      constructor
    } else {
      localConstructor
    }).newInstance(
        id,
        trackingId,
        body,
        direction ?: throw Util.missingProperty("direction", "direction", reader),
        directionType,
        createdAt,
        truncated,
        importedAt,
        null,
        null,
        null,
        null,
        attachmentIds,
        null,
        rawJson,
        null,
        template,
        lang,
        mask0,
         /*DefaultConstructorMarker*/null
    )
  }

  override fun toJson(writer: JsonWriter, value: KusChatMessage?) {
    // Null values are rejected rather than written; wrap the adapter in nullSafe for nullable
    // output.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes the same twelve keys that fromJson reads, in options-table order, so this adapter can
    // read back a message it has written.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("trackingId")
    nullableStringAdapter.toJson(writer, value.trackingId)
    writer.name("body")
    nullableStringAdapter.toJson(writer, value.body)
    writer.name("direction")
    kusChatMessageDirectionAdapter.toJson(writer, value.direction)
    writer.name("directionType")
    nullableStringAdapter.toJson(writer, value.directionType)
    writer.name("createdAt")
    longAtKusDateAdapter.toJson(writer, value.createdAt)
    writer.name("truncated")
    nullableBooleanAdapter.toJson(writer, value.truncated)
    writer.name("importedAt")
    nullableLongAtKusOptionalDateAdapter.toJson(writer, value.importedAt)
    writer.name("attachmentIds")
    nullableListOfStringAdapter.toJson(writer, value.attachmentIds)
    writer.name("rawJson")
    nullableAnyAdapter.toJson(writer, value.rawJson)
    writer.name("template")
    nullableKusMessageTemplateAdapter.toJson(writer, value.template)
    writer.name("lang")
    nullableStringAdapter.toJson(writer, value.lang)
    writer.endObject()
  }
}
