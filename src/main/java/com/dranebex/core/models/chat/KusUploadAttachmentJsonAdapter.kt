/*
 * Converts an upload attachment to and from JSON with name, contentType, contentLength, fileBytes
 * and localFileUri. The first four are required and non-null. Reading fails on an explicit null
 * during the scan, or on an absent required name after the object ends. localFileUri may be absent
 * or null. Each field uses the adapter for its type, and byte content goes through whatever
 * adapter the Moshi instance supplies for byte arrays.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusUploadAttachmentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusUploadAttachment>() {

    private val options: JsonReader.Options =
            JsonReader.Options.of("name", "contentType", "contentLength", "fileBytes",
            "localFileUri")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "contentLength")

    private val byteArrayAdapter: JsonAdapter<ByteArray> =
            moshi.adapter(ByteArray::class.java, emptySet(), "fileBytes")

    /**
     * Same lookup as stringAdapter and only the declared nullability differs, so a JSON null for
     * localFileUri is kept rather than raising unexpectedNull.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "localFileUri")

    /**
     * 41 = 21 prefix characters + 19 for the type name + 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(41) {
            append("GeneratedJsonAdapter(").append("KusUploadAttachment").append(')') }

    override fun fromJson(reader: JsonReader): KusUploadAttachment {
        reader.beginObject()
        var name: String? = null
        var contentType: String? = null
        var contentLength: Int? = null
        var fileBytes: ByteArray? = null
        var localFileUri: String? = null
        while (reader.hasNext()) {
            // A repeated name overwrites the earlier value, so the last occurrence wins.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                1 -> contentType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "contentType", "contentType", reader)
                2 -> contentLength = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("contentLength", "contentLength", reader)
                3 -> fileBytes = byteArrayAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("fileBytes", "fileBytes", reader)
                // There is no null check here, so an absent or explicit null both leave
                // localFileUri null.
                4 -> localFileUri = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
            // Required names are checked in argument order, so the first absent one among name,
            // contentType, contentLength and fileBytes is the one reported.
            return KusUploadAttachment(
                name = name ?: throw Util.missingProperty("name", "name", reader),
                contentType = contentType ?: throw Util.missingProperty("contentType",
                        "contentType", reader),
                contentLength = contentLength ?: throw Util.missingProperty("contentLength",
                        "contentLength", reader),
                fileBytes = fileBytes ?: throw Util.missingProperty("fileBytes", "fileBytes",
                        reader),
                localFileUri = localFileUri
            )
    }

    override fun toJson(writer: JsonWriter, value: KusUploadAttachment?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("contentType")
        stringAdapter.toJson(writer, value.contentType)
        writer.name("contentLength")
        intAdapter.toJson(writer, value.contentLength)
        writer.name("fileBytes")
        byteArrayAdapter.toJson(writer, value.fileBytes)
        // The name is written even for a null URI; whether the pair appears in the output then
        // depends on the writer's serializeNulls setting.
        writer.name("localFileUri")
        nullableStringAdapter.toJson(writer, value.localFileUri)
        writer.endObject()
    }
}
