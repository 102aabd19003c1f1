/*
 * Converts KusConversationCSAT to and from a JSON object with id, status and submittedAt. None of
 * the three fields is required, so fromJson raises no missing-property error; unknown keys are
 * skipped. submittedAt goes through an adapter chosen by the KusOptionalDate qualifier. The object
 * is built through a constructor reference cached after the first read.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusConversationCSATJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KusConversationCSAT>() {
  /**
   * selectName indices follow this order: 0 id, 1 status, 2 submittedAt.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "status", "submittedAt")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  private val nullableKusSatisfactionStatusAdapter:
      JsonAdapter<KusSatisfactionStatus?> =
      moshi.adapter(KusSatisfactionStatus::class.java, emptySet(), "status")

  // The qualifier is read back from this field's own annotation
  @field:KusOptionalDate
  private val nullableLongAtKusOptionalDateAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType,
      Types.getFieldJsonQualifierAnnotations(KusConversationCSATJsonAdapter::class.java,
          "nullableLongAtKusOptionalDateAdapter"),
      "submittedAt")

  /**
   * Filled lazily by fromJson. Two first reads racing only repeat the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<KusConversationCSAT>? = null

  override fun toString(): String {
    // 41 is the exact length of the result: 21 for the prefix, 19 for the name and 1 for the
    // parenthesis.
    val localBuilder = StringBuilder(41)
    localBuilder.append("GeneratedJsonAdapter(").append("KusConversationCSAT").append(')')
    return localBuilder.toString()
  }

  override fun fromJson(reader: JsonReader): KusConversationCSAT {
    var constructorRef = this.constructorRef
    reader.beginObject()
    var id: String? = null
    var status: KusSatisfactionStatus? = null
    var submittedAt: Long? = null
    // A cleared bit tells the synthetic constructor that the parameter was read from JSON
    var mask0: Int = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> id = nullableStringAdapter.fromJson(reader)
        1 -> status = nullableKusSatisfactionStatusAdapter.fromJson(reader)
        2 -> {
          submittedAt = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
          // Clears bit 2 (value 4), giving 0xFFFFFFFB. Only submittedAt changes the mask here, so
          // the mask stays -1 when that key is missing from the JSON.
          mask0 = mask0 and 0XFFFFFFFBL.toInt()
        }
      }
    }
    reader.endObject()
    if (constructorRef == null) {
      // The parameter types must match the constructor's declared order exactly, or
      // getDeclaredConstructor throws NoSuchMethodException.
      constructorRef =
          KusConversationCSAT::class.java.getDeclaredConstructor(String::class.java,
              KusSatisfactionStatus::class.java, Long::class.javaObjectType,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = constructorRef
    }
    // The trailing null fills the marker parameter of the looked-up constructor.
    return constructorRef.newInstance(
        id,
        status,
        submittedAt,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: KusConversationCSAT?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.name("status")
    nullableKusSatisfactionStatusAdapter.toJson(writer, value.status)
    writer.name("submittedAt")
    // Emits whatever form the qualified adapter produces for the Long value, including null.
    nullableLongAtKusOptionalDateAdapter.toJson(writer, value.submittedAt)
    writer.endObject()
  }
}
