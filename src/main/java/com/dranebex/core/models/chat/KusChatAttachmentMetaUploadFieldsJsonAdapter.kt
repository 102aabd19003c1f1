/*
 * Converts between KusChatAttachmentMetaUploadFields and a JSON object holding a "url" string and
 * a "fields" object of string pairs. Reading matches names by their index in the options table,
 * decodes "fields" through a Map adapter, and skips unknown names. Both keys must appear with
 * non-null values. Writing emits url and then fields.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class KusChatAttachmentMetaUploadFieldsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusChatAttachmentMetaUploadFields>() {

    /**
     * Index 0 maps to url and index 1 maps to fields in fromJson, so this order must match the
     * when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("url", "fields")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "url")

    /**
     * The parameterized type Map<String, String> makes Moshi decode "fields" as a JSON object with
     * string keys and string values.
     */
    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
                    String::class.java), emptySet(), "fields")

    override fun fromJson(reader: JsonReader): KusChatAttachmentMetaUploadFields {
        var urlValue: String? = null
        var fieldsValue: Map<String, String>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> urlValue = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url",
                        "url", reader)
                // An explicit JSON null for "fields" throws here, while an empty object {} gives
                // an empty map and is accepted.
                1 -> fieldsValue = mapOfStringStringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("fields", "fields", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // For example, {"url":"u"} alone throws missingProperty for "fields" here, after the
        // reader has passed the closing brace.
        return KusChatAttachmentMetaUploadFields(urlValue ?: throw Util.missingProperty("url",
                "url", reader), fieldsValue ?: throw Util.missingProperty("fields", "fields",
                reader))
    }

    override fun toJson(writer: JsonWriter, value: KusChatAttachmentMetaUploadFields?) {
        // A null value is rejected here rather than being written as JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.name("fields")
        mapOfStringStringAdapter.toJson(writer, value.fields)
        writer.endObject()
    }

    override fun toString(): String =
            "GeneratedJsonAdapter(" + "KusChatAttachmentMetaUploadFields" + ")"
}
