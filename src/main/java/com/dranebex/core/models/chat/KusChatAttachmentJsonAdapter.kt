/*
 * Converts a KusChatAttachment to and from a JSON object with seven keys. createdAt and updatedAt
 * pass through a Long adapter found with the @KusDate qualifier taken from this class's own field.
 * id and rawJson may be absent, and a bit mask records which of them were read. The object is then
 * built through Kotlin's synthetic defaults constructor, which applies default values for
 * parameters whose bits remain set. That constructor is looked up by reflection on first use and
 * cached.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusChatAttachmentJsonAdapter(moshi: Moshi) : JsonAdapter<KusChatAttachment>() {
  /**
   * The order of the keys gives the indices used by the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "rawJson", "name",
      "createdAt", "updatedAt", "contentType", "contentLength")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")
  /**
   * Unlike stringAdapter, this adapter lets rawJson hold JSON null without throwing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "rawJson")
  /**
   * Types.getFieldJsonQualifierAnnotations reads this annotation back by field name, so the string
   * passed below must stay equal to this property's name.
   */
  @field:KusDate
  private val longAtKusDateAdapter: JsonAdapter<Long> =
      moshi.adapter(Long::class.javaPrimitiveType,
      Types.getFieldJsonQualifierAnnotations(KusChatAttachmentJsonAdapter::class.java,
      "longAtKusDateAdapter"), "createdAt")
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "contentLength")

  /**
   * The field is volatile so a constructor cached by one thread is visible to others; concurrent
   * first calls may each look it up, and the last write is kept.
   */
  @Volatile
  private var constructorRef: Constructor<KusChatAttachment>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("KusChatAttachment").append(')') }

  override fun fromJson(reader: JsonReader): KusChatAttachment {
    var id: String? = null
    var rawJson: String? = null
    var name: String? = null
    var createdAt: Long? = null
    var updatedAt: Long? = null
    var contentType: String? = null
    var contentLength: Long? = null
    // All bits start set, meaning "use the default"; bit 0 is id and bit 1 is rawJson. For
    // example, if only id is read, -1 and 0xfffffffe gives -2, so only rawJson (and the eighth
    // parameter) take defaults.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = stringAdapter.fromJson(reader)
          if (id == null) {
            throw Util.unexpectedNull("id", "id", reader)
          }
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          // An explicit JSON null still clears bit 1, so null is passed instead of the default.
          rawJson = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffd.toInt()
        }
        // name and the later keys have no mask bit because they are required; their absence is
        // caught when the constructor is called.
        2 -> {
          name = stringAdapter.fromJson(reader)
          if (name == null) {
            throw Util.unexpectedNull("name", "name", reader)
          }
        }
        3 -> {
          createdAt = longAtKusDateAdapter.fromJson(reader)
          if (createdAt == null) {
            throw Util.unexpectedNull("createdAt", "createdAt", reader)
          }
        }
        4 -> {
          updatedAt = longAtKusDateAdapter.fromJson(reader)
          if (updatedAt == null) {
            throw Util.unexpectedNull("updatedAt", "updatedAt", reader)
          }
        }
        5 -> {
          contentType = stringAdapter.fromJson(reader)
          if (contentType == null) {
            throw Util.unexpectedNull("contentType", "contentType", reader)
          }
        }
        6 -> {
          contentLength = longAdapter.fromJson(reader)
          if (contentLength == null) {
            throw Util.unexpectedNull("contentLength", "contentLength", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The volatile field is read once into a local, so the check and its later use see the same
    // value.
    val localConstructor: Constructor<KusChatAttachment>? = constructorRef
    val constructor = if (localConstructor == null) {
      // The signature is the seven properties, an eighth String parameter, the int mask, and the
      // marker type; its bit is never cleared, so that parameter always takes its default.
      val constructor = KusChatAttachment::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Long::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = constructor
      constructor
    }
    else {
      localConstructor
    }
    // id may still be null here, but if it is absent bit 0 remains set, so the constructor uses
    // the default instead; required values throw missingProperty.
    return constructor.newInstance(
        id,
        rawJson,
        name ?: throw Util.missingProperty("name", "name", reader),
        createdAt ?: throw Util.missingProperty("createdAt", "createdAt", reader),
        updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt", reader),
        contentType ?: throw Util.missingProperty("contentType", "contentType", reader),
        contentLength ?: throw Util.missingProperty("contentLength", "contentLength", reader),
        null,
        mask,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: KusChatAttachment?): Unit = with(writer) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All seven keys are written but not the eighth constructor property; a null rawJson becomes
    // JSON null or is dropped, depending on the writer's serializeNulls setting.
    beginObject()
    name("id")
    stringAdapter.toJson(writer, value.id)
    name("rawJson")
    nullableStringAdapter.toJson(writer, value.rawJson)
    name("name")
    stringAdapter.toJson(writer, value.name)
    name("createdAt")
    longAtKusDateAdapter.toJson(writer, value.createdAt)
    name("updatedAt")
    longAtKusDateAdapter.toJson(writer, value.updatedAt)
    name("contentType")
    stringAdapter.toJson(writer, value.contentType)
    name("contentLength")
    longAdapter.toJson(writer, value.contentLength)
    endObject()
  }
}
