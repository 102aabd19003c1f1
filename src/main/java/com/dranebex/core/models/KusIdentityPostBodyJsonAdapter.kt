/*
 * Converts KusIdentityPostBody to and from a one-key JSON object with Moshi. externalToken is
 * required as a non-null string when reading and is written back under the same name.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusIdentityPostBodyJsonAdapter(moshi: Moshi) : JsonAdapter<KusIdentityPostBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("externalToken")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "externalToken")

    override fun fromJson(reader: JsonReader): KusIdentityPostBody {
        reader.beginObject()
        var externalToken: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null fails here with the field named. A key that is missing
                    // entirely fails after the loop instead.
                    externalToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "externalToken",
                        "externalToken",
                        reader
                    )
                }

                -1 -> {
                    // Other keys are skipped together with their values, so extra fields in a
                    // payload are ignored.
                    reader.skipName()
                    reader.skipValue()
                }

            }
        }
        reader.endObject()
        return KusIdentityPostBody(
            externalToken = externalToken ?: throw Util.missingProperty("externalToken", "externalToken", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusIdentityPostBody?) {
        // Null values are rejected; wrap this adapter with nullSafe() to allow them.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("externalToken")
        stringAdapter.toJson(writer, value.externalToken)
        writer.endObject()
    }

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("KusIdentityPostBody").append(')')
    }
}
