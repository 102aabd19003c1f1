/*
 * Converts KusAssistantInitTemplateType to and from a JSON object with four optional members:
 * "id", "templateType", "body" and "actions". The first three are read as nullable strings.
 * "actions" goes through Moshi's adapter for Any, so it comes back as plain maps, lists, strings,
 * booleans or Doubles rather than typed objects. Nothing is required: a member that is absent and
 * one that is null both leave the property null. Unknown members are skipped.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class KusAssistantInitTemplateTypeJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<KusAssistantInitTemplateType>() {
    /**
     * The order here sets the indexes 0 to 3 that the branches in fromJson expect, so reordering
     * these names would send values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "templateType", "body",
        "actions")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "id")

    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
        "actions")

    public override fun toString(): String = buildString(50) {
        append("GeneratedJsonAdapter(").append("KusAssistantInitTemplateType").append(')')
    }

    public override fun fromJson(reader: JsonReader): KusAssistantInitTemplateType {
        var id: String? = null
        var templateType: String? = null
        var body: String? = null
        // Typed as Any? because "actions" may hold any JSON value; a JSON number inside it is read
        // as a Double.
        var actions: Any? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                }
                1 -> {
                    templateType = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    body = nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    actions = nullableAnyAdapter.fromJson(reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // No missing-property checks are made, so even an empty object {} yields an instance with
        // all four fields null.
        return KusAssistantInitTemplateType(
            id = id,
            templateType = templateType,
            body = body,
            actions = actions
        )
    }

    public override fun toJson(writer: JsonWriter, `value`: KusAssistantInitTemplateType?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All four names are written even when their values are null; Moshi's JsonWriter drops a
        // name with a null value unless serializeNulls is on.
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("templateType")
        nullableStringAdapter.toJson(writer, value.templateType)
        writer.name("body")
        nullableStringAdapter.toJson(writer, value.body)
        writer.name("actions")
        // The Any adapter writes the value according to its runtime type, such as a Map as an
        // object or a List as an array.
        nullableAnyAdapter.toJson(writer, value.actions)
        writer.endObject()
    }
}
