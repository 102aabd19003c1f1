/*
 * Converts KusSatisfactionNetworkPostBody to and from JSON with the keys "answers", "rating" and
 * "submittedAt", each of which may be null or absent. "submittedAt" goes through whatever Long
 * adapter Moshi resolves for the KusOptionalDate qualifier on the field below. fromJson records
 * which keys appeared in a bitmask and passes it to the synthetic default-argument constructor,
 * which is cached in constructorRef after the first lookup. toJson writes all three names, and
 * whether nulls survive depends on the writer's serializeNulls setting.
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

internal class KusSatisfactionNetworkPostBodyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusSatisfactionNetworkPostBody>() {

  /**
   * The order here fixes the indices that selectName returns: 0, 1 and 2 in the branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("answers", "rating",
      "submittedAt")

  private val nullableListOfKusSatisfactionAnswerAdapter: JsonAdapter<List<KusSatisfactionAnswer>?>
      = moshi.adapter(Types.newParameterizedType(List::class.java, KusSatisfactionAnswer::class.java),
      emptySet(), "answers")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "rating")

  // The qualifier annotations are read back from this field by name.
  @field:KusOptionalDate
  private val nullableLongAtKusOptionalDateAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType,
      Types.getFieldJsonQualifierAnnotations(KusSatisfactionNetworkPostBodyJsonAdapter::class.java,
      "nullableLongAtKusOptionalDateAdapter"), "submittedAt")

  @Volatile
  private var constructorRef: Constructor<KusSatisfactionNetworkPostBody>? = null

  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("KusSatisfactionNetworkPostBody").append(')')
  }

  override fun fromJson(reader: JsonReader): KusSatisfactionNetworkPostBody? {
    var answers: List<KusSatisfactionAnswer>? = null
    var rating: Int? = null
    var submittedAt: Long? = null
    // Bits 0, 1 and 2 stand for answers, rating and submittedAt. For example, {"rating":5} clears
    // only bit 1, giving 0xfffffffd, so answers and submittedAt take their defaults while rating
    // is 5.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          answers = nullableListOfKusSatisfactionAnswerAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          rating = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // Clearing the bit after a null read means an explicit null replaces the default, unlike
          // an absent key.
          submittedAt = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The Elvis operator with also both reads and fills the cache. The lookup happens again only
    // if the cache is still empty.
    val localConstructor: Constructor<KusSatisfactionNetworkPostBody> =
        constructorRef ?:
          KusSatisfactionNetworkPostBody::class.java.getDeclaredConstructor(List::class.java,
          Int::class.javaObjectType, Long::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
    // The trailing null fills the constructor-marker slot.
    return localConstructor.newInstance(answers, rating, submittedAt, mask0, null)
  }

  override fun toJson(writer: JsonWriter, value: KusSatisfactionNetworkPostBody?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("answers")
    nullableListOfKusSatisfactionAnswerAdapter.toJson(writer, value.answers)
    writer.name("rating")
    nullableIntAdapter.toJson(writer, value.rating)
    writer.name("submittedAt")
    nullableLongAtKusOptionalDateAdapter.toJson(writer, value.submittedAt)
    writer.endObject()
  }
}
