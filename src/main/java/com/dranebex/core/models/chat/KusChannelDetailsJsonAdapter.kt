/*
 * Converts KusChannelDetails to and from a JSON object with the keys channelGroup and channels,
 * both required and non-null. fromJson accepts the keys in any order, skips unknown ones, and
 * calls the constructor once the object is closed. toJson writes both keys in a fixed order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class KusChannelDetailsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusChannelDetails>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("channelGroup", "channels")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "channelGroup")

    /**
     * Each list element is decoded by whatever adapter Moshi supplies for KusChannel.
     */
    private val listOfKusChannelAdapter: JsonAdapter<List<KusChannel>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, KusChannel::class.java),
            emptySet(), "channels")

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("KusChannelDetails").append(')')
    }

    override fun fromJson(reader: JsonReader): KusChannelDetails {
        var channelGroup: String? = null
        var channels: List<KusChannel>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A key present with a null value fails here with unexpectedNull. An absent key
                // fails later with missingProperty, so the two cases produce different messages.
                0 -> channelGroup = this.stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("channelGroup", "channelGroup", reader)
                1 -> channels = this.listOfKusChannelAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("channels", "channels", reader)
                -1 -> {
                    // Unknown keys are skipped along with their values.
                    reader.skipName()
                    reader.skipValue() }
            }
        }
        reader.endObject()
        // If both keys are missing, channelGroup is reported because the named arguments are
        // evaluated in the order written.
        return KusChannelDetails(
            channelGroup = channelGroup ?: throw Util.missingProperty("channelGroup",
                "channelGroup", reader),
            channels = channels ?: throw Util.missingProperty("channels", "channels", reader)
        )
    }

    /**
     * A null argument throws instead of writing JSON null; callers that need null output wrap the
     * adapter with nullSafe.
     */
    override fun toJson(writer: JsonWriter, details: KusChannelDetails?) {
        if (details == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("channelGroup")
        this.stringAdapter.toJson(writer, details.channelGroup)
        writer.name("channels")
        this.listOfKusChannelAdapter.toJson(writer, details.channels)
        writer.endObject()
    }
}
