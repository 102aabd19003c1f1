/*
 * Converts KusAssistantInitTemplate to and from a JSON object with one required member,
 * "template". The member's value is passed whole to the adapter Moshi supplies for
 * KusAssistantInitTemplateType, so its inner shape is decided there. An explicit null and a
 * missing member both fail the read, each with its own error, and unknown members are skipped.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class KusAssistantInitTemplateJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<KusAssistantInitTemplate>() {
    /**
     * Index 0 of these options is "template"; any other name gives -1 from selectName.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("template")

    private val kusAssistantInitTemplateTypeAdapter: JsonAdapter<KusAssistantInitTemplateType> =
        moshi.adapter(KusAssistantInitTemplateType::class.java, emptySet(), "template")

    public override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("KusAssistantInitTemplate").append(')')
    }

    public override fun fromJson(reader: JsonReader): KusAssistantInitTemplate {
        var template: KusAssistantInitTemplateType? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // The nested adapter reads the entire value, so a nested object is consumed
                    // here before the loop asks for the next name.
                    template = kusAssistantInitTemplateTypeAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("template", "template", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value must be skipped along with the name, or the next hasNext and
                    // selectName would start inside it.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A template that was never seen leaves the variable null, which is reported as a missing
        // property.
        return KusAssistantInitTemplate(
            template  = template ?: throw Util.missingProperty("template", "template", reader)
        )
    }

    public override fun toJson(writer: JsonWriter, `value`: KusAssistantInitTemplate?) {
        if (value == null) {
            // A null value is refused here; callers wrap the adapter with nullSafe() to write JSON
            // null.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("template")
        kusAssistantInitTemplateTypeAdapter.toJson(writer, value.template)
        writer.endObject()
    }
}
