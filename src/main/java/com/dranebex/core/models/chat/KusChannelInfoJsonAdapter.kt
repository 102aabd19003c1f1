/*
 * Reads and writes KusChannelInfo as a JSON object with the single required key "data", whose
 * value is handed to the Moshi adapter for KusChannelDetails. Unknown keys are skipped. A null or
 * absent data value makes fromJson throw.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusChannelInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusChannelInfo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("data")
    private val kusChannelDetailsAdapter: JsonAdapter<KusChannelDetails> =
        moshi.adapter(KusChannelDetails::class.java, emptySet(), "data")

    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("KusChannelInfo").append(')')
        }

    override fun fromJson(reader: JsonReader): KusChannelInfo {
        var data: KusChannelDetails? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // If "data" appears more than once, each read overwrites the last, so the final
                // occurrence wins.
                0 -> data = this.kusChannelDetailsAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("data", "data", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The missing-key check runs only after endObject, once the whole object has been
        // consumed.
        return KusChannelInfo(
            data = data ?: throw Util.missingProperty("data", "data", reader)
        )
    }

    /**
     * A null info throws instead of writing JSON null; wrapping the adapter with nullSafe allows
     * null.
     */
    override fun toJson(writer: JsonWriter, info: KusChannelInfo?) {
        if (info == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        this.kusChannelDetailsAdapter.toJson(writer, info.data)
        writer.endObject()
    }
}
