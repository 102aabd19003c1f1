/*
 * Converts a text message template to and from a JSON object with a single string field, body.
 * Reading requires body to be present and non-null and ignores every other name. Writing emits
 * only body, so unknown input fields are lost on a round trip.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusTextMessageTemplateJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusTextMessageTemplate>() {

    private val options: JsonReader.Options = JsonReader.Options.of("body")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "body")

    /**
     * Capacity 44 is the exact result length: 21 characters of prefix, 22 of the type name and the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("KusTextMessageTemplate").append(')')
    }

    override fun fromJson(reader: JsonReader): KusTextMessageTemplate {
        reader.beginObject()
        var body: String? = null
        while (reader.hasNext()) {
            // selectName returns 0 for body and -1 for any other name, whose value is then skipped
            // whole.
            val index = reader.selectName(options)
            if (index == -1) {
                reader.skipName()
                reader.skipValue()
                continue
            }
            when (index) {
                0 -> body = this.stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "body",
                        "body",
                        reader
                    )
            }
        }
        reader.endObject()
        // An absent body is reported only after the whole object is read; an explicit null was
        // already rejected inside the loop.
        return KusTextMessageTemplate(
            body = body ?: throw Util.missingProperty(
                "body",
                "body",
                reader
            )
        )
    }

    override fun toJson(writer: JsonWriter, value: KusTextMessageTemplate?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("body")
        this.stringAdapter.toJson(writer, value.body)
        writer.endObject()
    }
}
