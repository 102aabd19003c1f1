/*
 * Converts the one-field JSON object {"delivered": ...} to and from KusDeliveredNetworkPostBody
 * using Moshi's boolean adapter. Reading records in a bitmask whether the field appeared. It then
 * builds the object through the Kotlin synthetic default-argument constructor, which is looked up
 * by reflection once and cached.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusDeliveredNetworkPostBodyJsonAdapter(moshi: Moshi) : JsonAdapter<KusDeliveredNetworkPostBody>() {

    private val options: JsonReader.Options = JsonReader.Options.of("delivered")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.java, emptySet(), "delivered")

    @Volatile
    private var constructorRef: Constructor<KusDeliveredNetworkPostBody>? = null

    override fun toString(): String = "GeneratedJsonAdapter(KusDeliveredNetworkPostBody)"

    override fun fromJson(reader: JsonReader): KusDeliveredNetworkPostBody {

        // The false start value is only a placeholder; if the key is absent, bit 0 of mask0 stays
        // set and the constructor's own default is used.
        var delivered: Boolean? = false
        // Each set bit tells the synthetic constructor to use the default for that parameter, so
        // -1 means all defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    delivered = booleanAdapter.fromJson(reader)
                    if (delivered == null) {
                        throw Util.unexpectedNull("delivered", "delivered", reader)
                    }

                    // Clearing bit 0 turns -1 into -2 (0xfffffffe), so the value read here is
                    // used.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Concurrent first calls may each look the constructor up, and the volatile write
        // publishes the result to other threads.
        val constructorRef =
                this.constructorRef ?: KusDeliveredNetworkPostBody::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { this.constructorRef = it }
        return constructorRef.newInstance(delivered, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: KusDeliveredNetworkPostBody?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("delivered")
        booleanAdapter.toJson(writer, value.delivered)
        writer.endObject()
    }
}
