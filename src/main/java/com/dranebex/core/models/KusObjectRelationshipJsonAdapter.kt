/*
 * Reads and writes KusObjectRelationship as a JSON object with an optional "links" value and a
 * required "data" value, each handled by an adapter for its type from the supplied Moshi. Unknown
 * keys are skipped while reading. The object is built only after the closing brace, once "data" is
 * known to exist.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusObjectRelationshipJsonAdapter(moshi: Moshi) :
    JsonAdapter<KusObjectRelationship>() {
    private val options: JsonReader.Options = JsonReader.Options.of("links", "data")
    private val nullableKusLinksAdapter: JsonAdapter<KusLinks?> = moshi.adapter(KusLinks::class.java,
        emptySet(), "links")
    private val kusRelationshipDataAdapter: JsonAdapter<KusRelationshipData> =
        moshi.adapter(KusRelationshipData::class.java, emptySet(), "data")

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("KusObjectRelationship").append(')')
    }

    override fun fromJson(reader: JsonReader): KusObjectRelationship {
        reader.beginObject()
        var links: KusLinks? = null
        var data: KusRelationshipData? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> links = nullableKusLinksAdapter.fromJson(reader)
                // An explicit null for "data" fails at once with unexpectedNull, before the rest
                // of the object is read.
                1 -> data =
                    kusRelationshipDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data",
                        "data", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If "data" never appeared this throws missingProperty, while a missing or null "links"
        // just stays null.
        return KusObjectRelationship(links, data ?: throw Util.missingProperty("data", "data", reader))
    }

    override fun toJson(writer: JsonWriter, value: KusObjectRelationship?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Both keys are written every time, and null handling for links is left to its adapter.
        writer.name("links")
        nullableKusLinksAdapter.toJson(writer, value.links)
        writer.name("data")
        kusRelationshipDataAdapter.toJson(writer, value.data)
        writer.endObject()
    }
}
