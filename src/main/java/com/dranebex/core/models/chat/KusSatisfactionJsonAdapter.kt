/*
 * Converts KusSatisfaction to and from a JSON object with the keys "id" and "rawJson", using
 * Moshi's String and Any adapters. fromJson gathers the values into locals and then builds the
 * object through Kotlin's synthetic default-argument constructor, which it looks up once and
 * caches in constructorRef. A bitmask tells that constructor which parameters should take their
 * defaults. toJson writes only these two keys, so the class's other constructor parameters are
 * never serialized.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusSatisfactionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusSatisfaction>() {

    private val options: JsonReader.Options = JsonReader.Options.of("id", "rawJson")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val nullableAnyAdapter: JsonAdapter<Any?> =
        moshi.adapter(Any::class.java, emptySet(), "rawJson")

    @Volatile
    private var constructorRef: Constructor<KusSatisfaction>? = null

    override fun toString(): String {
        return buildString(37) {
            append("GeneratedJsonAdapter(").append("KusSatisfaction").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): KusSatisfaction {
        var id: String? = null
        var rawJson: Any? = null
        // Every bit starts set, and a set bit tells the default-argument constructor to use that
        // parameter's default. Only bit 1 (rawJson) is ever cleared here, so the other defaulted
        // parameters always keep their defaults.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        // An explicit JSON null for "id" fails here. An absent "id" is caught only
                        // after the loop, when the constructor is called.
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
                1 -> {
                    rawJson = nullableAnyAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, so an explicit
                    // "rawJson": null overrides the default. For example, -1 and 0xfffffffd gives
                    // 0xfffffffd, with only bit 1 clear.
                    mask = mask and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown keys are consumed and ignored, so extra fields do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Two threads may both find this null and look the constructor up. Both get the same
        // constructor, so the race only repeats work.
        val localConstructor: Constructor<KusSatisfaction>? = constructorRef
        return if (localConstructor == null) {
            // The signature is the seven declared parameters, then the int mask and the marker.
            // The 0L and the nulls passed for parameters three to six are placeholders that are
            // replaced by defaults, because their mask bits stay set.
            val constructor = KusSatisfaction::class.java.getDeclaredConstructor(
                String::class.java, Any::class.java,
                Long::class.javaPrimitiveType,
                KusSatisfactionResponse::class.java,
                KusSatisfactionForm::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            this.constructorRef = constructor
            constructor
        } else {
            localConstructor
        }.newInstance(id ?: throw Util.missingProperty("id", "id", reader), rawJson, 0L, null, null, null, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: KusSatisfaction?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("rawJson")
        nullableAnyAdapter.toJson(writer, value.rawJson)
        writer.endObject()
    }
}
