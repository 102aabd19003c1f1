/*
 * Converts a JSON object with a single "relationships" key to a KusConversationMergeData and back.
 * Any other key is skipped, and a missing or null "relationships" yields a null property.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.models.KusRelationships
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class KusConversationMergeDataJsonAdapter(moshi: Moshi) : JsonAdapter<KusConversationMergeData>() {
    private val options: JsonReader.Options = JsonReader.Options.of("relationships")

    private val nullableKusRelationshipsAdapter: JsonAdapter<KusRelationships?> =
        moshi.adapter(
            KusRelationships::class.java,
            emptySet(), "relationships",
        )

    override fun toString(): String {
        // The capacity 46 is the exact length of the result: 21 for "GeneratedJsonAdapter(", 24
        // for "KusConversationMergeData" and 1 for ")".
        return StringBuilder(46)
            .append("GeneratedJsonAdapter(")
            .append("KusConversationMergeData")
            .append(')')
            .toString()
    }

    override fun fromJson(reader: JsonReader): KusConversationMergeData {
        var relationships: KusRelationships? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If the key appears twice, the last value read wins.
                0 -> relationships = nullableKusRelationshipsAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return KusConversationMergeData(
            relationships = relationships,
        )
    }

    /**
     * Refuses a null value, then always writes the "relationships" key, even when its value is
     * null.
     */
    override fun toJson(writer: JsonWriter, value: KusConversationMergeData?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values.",
            )
        }
        writer.beginObject()
        writer.name("relationships")
        nullableKusRelationshipsAdapter.toJson(writer, value.relationships)
        writer.endObject()
    }
}
