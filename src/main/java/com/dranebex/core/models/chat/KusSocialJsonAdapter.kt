/*
 * Converts KusSocial to and from a JSON object with two required keys, username and type, each
 * read through a delegate adapter from Moshi. Reading throws when either value is null or absent
 * and skips any other key. Writing emits username and then type.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusSocialJsonAdapter(
        moshi: Moshi
) : JsonAdapter<KusSocial>() {

    /**
     * selectName returns 0 for username and 1 for type, so the order here must match the branches
     * in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("username",
            "type")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "username")

    private val kusSocialTypeAdapter: JsonAdapter<KusSocialType> =
            moshi.adapter(KusSocialType::class.java, emptySet(), "type")

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("KusSocial").append(')') }

    override fun fromJson(reader: JsonReader): KusSocial {
        var username: String? = null
        var type: KusSocialType? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A JSON null throws here, before the object has been read to its end, and a
                // repeated key keeps its last value.
                0 -> username = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
                        "username", reader)
                1 -> type = this.kusSocialTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                        "type", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For an object holding only "type", username is still null here, so missingProperty
        // reports username even though type was read.
        return KusSocial(
            username = username ?: throw Util.missingProperty("username", "username", reader),
                    type = type ?: throw Util.missingProperty("type",
                            "type", reader)
                )
    }

    override fun toJson(writer: JsonWriter, value: KusSocial?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("username")
        this.stringAdapter.toJson(writer, value.username)
        writer.name("type")
        this.kusSocialTypeAdapter.toJson(writer, value.type)
        writer.endObject()
    }
}
