/*
 * Converts between KusChatAttachmentMeta and a JSON object whose only known key is "meta", passing
 * that value to the adapter for KusChatAttachmentMetaFields. Unknown keys are skipped. A missing
 * or null "meta" makes reading throw. Writing emits just that one key.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusChatAttachmentMetaJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusChatAttachmentMeta>() {

    /**
     * Index 0 of this table is the only case fromJson maps to a field.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("meta")

    private val kusChatAttachmentMetaFieldsAdapter: JsonAdapter<KusChatAttachmentMetaFields> =
            moshi.adapter(KusChatAttachmentMetaFields::class.java, emptySet(), "meta")

    override fun fromJson(reader: JsonReader): KusChatAttachmentMeta {
        var metaValue: KusChatAttachmentMetaFields? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for "meta" throws at once here, whereas an absent key
                // throws only after endObject.
                0 -> metaValue = kusChatAttachmentMetaFieldsAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("meta", "meta", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // For example, {"other":1} is skipped entirely in the loop, leaves metaValue null, and
        // fails here.
        return KusChatAttachmentMeta(metaValue ?: throw Util.missingProperty("meta", "meta",
                reader))
    }

    override fun toJson(writer: JsonWriter, value: KusChatAttachmentMeta?) {
        // A null value is rejected here, so nullable writes need the nullSafe wrapper.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("meta")
        kusChatAttachmentMetaFieldsAdapter.toJson(writer, value.meta)
        writer.endObject()
    }

    override fun toString(): String =
            "GeneratedJsonAdapter(" + "KusChatAttachmentMeta" + ")"
}
