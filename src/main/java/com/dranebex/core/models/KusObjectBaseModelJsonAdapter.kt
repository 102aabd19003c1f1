/*
 * Converts KusObjectBaseModel to and from a JSON object with the keys "data" and "included". Each
 * value goes through an adapter from the supplied Moshi, one for KusModel and one for a list of
 * KusModel. Reading collects both values and records in a bit mask whether "included" appeared. It
 * then builds the model through a reflected constructor that takes that mask, so an absent
 * "included" gets the class's default. Writing always emits both keys.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusObjectBaseModelJsonAdapter(moshi: Moshi) : JsonAdapter<KusObjectBaseModel>() {
    /**
     * selectName returns the index in this list, so 0 means "data" and 1 means "included".
     */
    private val options: JsonReader.Options = JsonReader.Options.of("data", "included")
    private val nullableKusModelAdapter: JsonAdapter<KusModel?> =
        moshi.adapter(KusModel::class.java, emptySet(), "data")
    private val nullableListOfKusModelAdapter: JsonAdapter<List<KusModel>?> =
        moshi.adapter<List<KusModel>?>(
            Types.newParameterizedType(MutableList::class.java, KusModel::class.java),
            emptySet(),
            "included"
        )

    @Volatile
    private var constructorRef: Constructor<KusObjectBaseModel>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("KusObjectBaseModel").append(')')
    }

    override fun fromJson(reader: JsonReader): KusObjectBaseModel {
        reader.beginObject()
        var data: KusModel? = null
        var included: List<KusModel>? = null
        // Bit 1 cleared means "included" was present; otherwise the constructor default applies.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> data = nullableKusModelAdapter.fromJson(reader)
                1 -> {
                    included = nullableListOfKusModelAdapter.fromJson(reader)
                    // Example: -1 (all bits set) and 0xfffffffd gives -3, so a body with
                    // "included" passes -3 and a body without it passes -1.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val localConstructor: Constructor<KusObjectBaseModel> = this.constructorRef
            ?: KusObjectBaseModel::class.java.getDeclaredConstructor(
                KusModel::class.java,
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // A repeated key overwrites the earlier value, and the trailing null fills the
        // constructor's marker parameter.
        return localConstructor.newInstance(data, included, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: KusObjectBaseModel?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        nullableKusModelAdapter.toJson(writer, value.data)
        writer.name("included")
        nullableListOfKusModelAdapter.toJson(writer, value.included)
        writer.endObject()
    }
}
