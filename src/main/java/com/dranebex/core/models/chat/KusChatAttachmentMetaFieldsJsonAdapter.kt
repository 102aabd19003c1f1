/*
 * Converts between KusChatAttachmentMetaFields and a JSON object holding a "provider" string and a
 * nested "upload" object. Reading goes through the object's names once: it matches each name by
 * index against the options table, hands the nested object to the upload adapter, and skips
 * unknown names. Both fields must be present and non-null, or reading throws. Writing always emits
 * both fields in a fixed order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusChatAttachmentMetaFieldsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusChatAttachmentMetaFields>() {

    /**
     * The order of names here fixes the indexes 0 and 1 that the when branches in fromJson rely
     * on, so reordering one without the other swaps the fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("provider", "upload")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "provider")

    private val kusChatAttachmentMetaUploadFieldsAdapter:
            JsonAdapter<KusChatAttachmentMetaUploadFields> =
            moshi.adapter(KusChatAttachmentMetaUploadFields::class.java, emptySet(), "upload")

    override fun fromJson(reader: JsonReader): KusChatAttachmentMetaFields {
        // Both locals start as null, so a null after the loop means the name never appeared; if a
        // name repeats, the last value wins.
        var providerValue: String? = null
        var uploadValue: KusChatAttachmentMetaUploadFields? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the option's index, or -1 for a name not in options, which the -1
            // branch consumes with its value.
            when (reader.selectName(options)) {
                0 -> providerValue = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "provider", "provider", reader)
                1 -> uploadValue = kusChatAttachmentMetaUploadFieldsAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("upload", "upload", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // For example, {"provider":"x"} with no "upload" key passes the loop and then fails here,
        // after the whole object has been consumed.
        return KusChatAttachmentMetaFields(providerValue ?: throw Util.missingProperty("provider",
                "provider", reader), uploadValue ?: throw Util.missingProperty("upload", "upload",
                reader))
    }

    override fun toJson(writer: JsonWriter, value: KusChatAttachmentMetaFields?) {
        if (value == null) {
            // A null value is rejected here rather than being written as JSON null.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("provider")
        stringAdapter.toJson(writer, value.provider)
        writer.name("upload")
        kusChatAttachmentMetaUploadFieldsAdapter.toJson(writer, value.upload)
        writer.endObject()
    }

    override fun toString(): String =
            "GeneratedJsonAdapter(" + "KusChatAttachmentMetaFields" + ")"
}
