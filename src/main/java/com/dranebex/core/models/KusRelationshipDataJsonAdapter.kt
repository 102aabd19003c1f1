/*
 * Reads and writes KusRelationshipData as a JSON object holding two required strings, "type" and
 * "id". One String adapter from the supplied Moshi serves both fields. The object is built after
 * the closing brace only if both fields were seen.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusRelationshipDataJsonAdapter(moshi: Moshi) :
    JsonAdapter<KusRelationshipData>() {
    private val options: JsonReader.Options = JsonReader.Options.of("type", "id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "type")

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("KusRelationshipData").append(')')
    }

    override fun fromJson(reader: JsonReader): KusRelationshipData {
        reader.beginObject()
        var type: String? = null
        var id: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for either field throws unexpectedNull at that point, and a repeated
                // key keeps the last value.
                0 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
                    reader)
                1 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are checked in order, so an object lacking both reports "type" first.
        return KusRelationshipData(
            type ?: throw Util.missingProperty("type", "type", reader),
            id ?: throw Util.missingProperty("id", "id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusRelationshipData?) {
        // Nulls are rejected here rather than written, and callers that need null output wrap the
        // adapter with nullSafe.
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Output always holds "type" then "id", matching the order in options.
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.endObject()
    }
}
