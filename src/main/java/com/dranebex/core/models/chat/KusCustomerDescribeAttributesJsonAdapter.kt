/*
 * Reads and writes KusCustomerDescribeAttributes as a JSON object with four optional keys, emails,
 * phones, socials and custom, each delegated to a nullable list or map adapter fetched from Moshi
 * once at construction. fromJson records which keys appeared in a bit mask. It passes the values
 * and that mask to the class's default-arguments constructor, which is found by reflection and
 * cached in constructorRef, so absent keys take the class's defaults. toJson writes all four keys
 * in a fixed order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusCustomerDescribeAttributesJsonAdapter(moshi: Moshi) :
  JsonAdapter<KusCustomerDescribeAttributes>() {
  private val options: JsonReader.Options = JsonReader.Options.of("emails", "phones", "socials",
      "custom")

  private val nullableListOfKusEmailAdapter: JsonAdapter<List<KusEmail>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, KusEmail::class.java), emptySet(),
          "emails")

  private val nullableListOfKusPhoneAdapter: JsonAdapter<List<KusPhone>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, KusPhone::class.java), emptySet(),
          "phones")

  private val nullableListOfKusSocialAdapter: JsonAdapter<List<KusSocial>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, KusSocial::class.java),
          emptySet(), "socials")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
          emptySet(), "custom")

  @Volatile
  private var constructorRef: Constructor<KusCustomerDescribeAttributes>? = null

  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("KusCustomerDescribeAttributes").append(')')
  }

  override fun fromJson(reader: JsonReader): KusCustomerDescribeAttributes {
      var emails: List<KusEmail>? = null
      var phones: List<KusPhone>? = null
      var socials: List<KusSocial>? = null
      var custom: Map<String, Any>? = null
      // Starts with every bit set, meaning every property uses its default; each key found clears
      // its own bit: emails bit 0, phones bit 1, socials bit 2, custom bit 3. For {"phones":[]}
      // the mask ends as 0xfffffffd, so only phones comes from the JSON.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  emails = nullableListOfKusEmailAdapter.fromJson(reader)
                  // The bit is cleared even when the JSON value is null, so an explicit null
                  // yields a null property rather than its default.
                  mask0 = mask0 and 0xfffffffe.toInt()
              }
              1 -> {
                  phones = nullableListOfKusPhoneAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffffd.toInt()
              }
              2 -> {
                  socials = nullableListOfKusSocialAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffffb.toInt()
              }
              3 -> {
                  custom = nullableMapOfStringAnyAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffff7.toInt()
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      // The parameter types must match the default-arguments constructor exactly: the four values,
      // then the Int mask, then the marker type; any mismatch throws NoSuchMethodException on the
      // first read.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<KusCustomerDescribeAttributes> =
          this.constructorRef
          ?: KusCustomerDescribeAttributes::class.java.getDeclaredConstructor(MutableList::class.java,
              MutableList::class.java, MutableList::class.java, MutableMap::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      // The trailing null fills the marker parameter, which exists only to give this constructor a
      // distinct signature.
      return localConstructor.newInstance(
          emails,
          phones,
          socials,
          custom,
          mask0,
          null
      )
  }

  override fun toJson(writer: JsonWriter, value: KusCustomerDescribeAttributes?) {
      if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      writer.beginObject()
      // Keys go out in the same order as the options table, with no check against defaults, so
      // defaulted values are serialized like any other.
      writer.name("emails")
      nullableListOfKusEmailAdapter.toJson(writer, value.emails)
      writer.name("phones")
      nullableListOfKusPhoneAdapter.toJson(writer, value.phones)
      writer.name("socials")
      nullableListOfKusSocialAdapter.toJson(writer, value.socials)
      writer.name("custom")
      nullableMapOfStringAnyAdapter.toJson(writer, value.custom)
      writer.endObject()
  }
}
