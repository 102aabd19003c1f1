/*
 * Converts a JSON object with optional string keys "self" and "related" to and from KusLinks,
 * using Moshi's streaming reader and writer. Both values go through one nullable String adapter
 * taken from the Moshi instance at construction, so a null or absent value becomes null rather
 * than an error.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class KusLinksJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusLinks>() {

    /**
     * The index order here must match the when branches in fromJson: "self" is 0 and "related" is
     * 1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("self", "related")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "self")

    override fun toString(): String {
        return buildString(30) {
            append("GeneratedJsonAdapter(").append("KusLinks").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): KusLinks {
        var self: String? = null
        var related: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> self = nullableStringAdapter.fromJson(reader)
                1 -> related = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // selectName returns -1 for an unknown key, so its name and value are both
                    // consumed to let the loop move on.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return KusLinks(self, related)
    }

    override fun toJson(writer: JsonWriter, value: KusLinks?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("self")
        nullableStringAdapter.toJson(writer, value.self)
        writer.name("related")
        nullableStringAdapter.toJson(writer, value.related)
        writer.endObject()
    }
}
