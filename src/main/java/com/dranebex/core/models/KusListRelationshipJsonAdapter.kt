/*
 * Reads and writes KusListRelationship as a JSON object with an optional "links" object and a
 * required "data" array of KusRelationshipData. Nested values go through adapters looked up from
 * Moshi: the KusLinks adapter, and a List<KusRelationshipData> adapter built from a parameterized
 * type. Reading fails on an explicit null or an absent "data", while "links" may be null or
 * missing.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class KusListRelationshipJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusListRelationship>() {

    private val options: JsonReader.Options = JsonReader.Options.of("links", "data")
    private val nullableKusLinksAdapter: JsonAdapter<KusLinks?> = moshi.adapter(KusLinks::class.java, emptySet(), "links")
    /**
     * The parameterized List type makes Moshi supply a collection adapter that converts each
     * element with the KusRelationshipData adapter.
     */
    private val listOfKusRelationshipDataAdapter: JsonAdapter<List<KusRelationshipData>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, KusRelationshipData::class.java), emptySet(), "data")

    override fun toString(): String {
        return buildString(41) {
            append("GeneratedJsonAdapter(").append("KusListRelationship").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): KusListRelationship {
        var links: KusLinks? = null
        var data: List<KusRelationshipData>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> links = nullableKusLinksAdapter.fromJson(reader)
                1 -> data = listOfKusRelationshipDataAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("data", "data", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // missingProperty is reached only when "data" never appeared, because an explicit null was
        // already rejected inside the loop.
        return KusListRelationship(links, data ?: throw Util.missingProperty("data", "data", reader))
    }

    override fun toJson(writer: JsonWriter, value: KusListRelationship?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("links")
        nullableKusLinksAdapter.toJson(writer, value.links)
        writer.name("data")
        listOfKusRelationshipDataAdapter.toJson(writer, value.data)
        writer.endObject()
    }
}
