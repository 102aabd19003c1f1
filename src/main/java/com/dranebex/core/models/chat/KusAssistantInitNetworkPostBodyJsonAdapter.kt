/*
 * Converts KusAssistantInitNetworkPostBody to and from a JSON object with one required string
 * member, "assistant", using the String adapter Moshi supplies for the value. Reading fails on an
 * explicit null and on a missing member, while any unknown member is skipped.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class KusAssistantInitNetworkPostBodyJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<KusAssistantInitNetworkPostBody>() {
    /**
     * selectName returns 0 for "assistant" and -1 for any other name, and the when in fromJson
     * branches on exactly those two results.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("assistant")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "assistant")

    public override fun toString(): String = buildString(53) {
        append("GeneratedJsonAdapter(").append("KusAssistantInitNetworkPostBody").append(')')
    }

    public override fun fromJson(reader: JsonReader): KusAssistantInitNetworkPostBody {
        var assistantId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null fails here at once; if the member appears twice, the
                    // later value wins.
                    assistantId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assistant", "assistant", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName alone would leave the unknown member's value unread, so both calls
                    // are needed to keep the reader aligned on the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reaching here with assistantId still null means the member never appeared, which is
        // reported as missing rather than as null.
        return KusAssistantInitNetworkPostBody(
            assistantId ?: throw Util.missingProperty("assistant", "assistant", reader)
        )
    }

    public override fun toJson(writer: JsonWriter, value: KusAssistantInitNetworkPostBody?) {
        if (value == null) {
            // This adapter never writes JSON null itself; callers that need it must wrap the
            // adapter with nullSafe().
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("assistant")
        stringAdapter.toJson(writer, value.assistant)
        writer.endObject()
    }
}
