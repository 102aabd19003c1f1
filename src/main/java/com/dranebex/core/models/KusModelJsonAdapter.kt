/*
 * Converts KusModel to and from a JSON object with the keys "type", "id", "attributes",
 * "relationships" and "links". fromJson gathers each key into a local and builds KusModel once the
 * object closes. "type", "id" and "attributes" must be present and non-null, while "relationships"
 * and "links" may be null or absent. toJson writes all five keys in a fixed order, delegating to
 * per-field adapters created once from the Moshi instance.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusModel>() {

    /**
     * Positions 0 to 4 pick the matching when branch in fromJson, so reordering this list without
     * the branches would send values to the wrong field.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "id", "attributes", "relationships", "links")
    private val kusModelTypeAdapter: JsonAdapter<KusModelType> = moshi.adapter(KusModelType::class.java, emptySet(), "type")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    /**
     * The Any adapter leaves "attributes" untyped, so the result is whatever Moshi's object
     * adapter yields, such as a Map for a JSON object.
     */
    private val anyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java, emptySet(), "attributes")
    private val nullableKusRelationshipsAdapter: JsonAdapter<KusRelationships?> = moshi.adapter(KusRelationships::class.java, emptySet(), "relationships")
    private val nullableKusLinksAdapter: JsonAdapter<KusLinks?> = moshi.adapter(KusLinks::class.java, emptySet(), "links")

    override fun toString(): String {
        return buildString(30) {
            append("GeneratedJsonAdapter(").append("KusModel").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): KusModel {
        var type: KusModelType? = null
        var id: String? = null
        var attributes: Any? = null
        var relationships: KusRelationships? = null
        var links: KusLinks? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Type strings are matched against the @Json names on KusModelType, so
                // "chat_settings" reads as CHAT_SETTINGS.
                0 -> type = kusModelTypeAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("type", "type", reader)
                1 -> id = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("id", "id", reader)
                2 -> attributes = anyAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("attributes", "attributes", reader)
                3 -> relationships = nullableKusRelationshipsAdapter.fromJson(reader)
                4 -> links = nullableKusLinksAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing required keys are checked in argument order, so with both "type" and "id" absent
        // the error names "type".
        return KusModel(
            type ?: throw Util.missingProperty("type", "type", reader),
            id ?: throw Util.missingProperty("id", "id", reader),
            attributes ?: throw Util.missingProperty("attributes", "attributes", reader),
            relationships,
            links
        )
    }

    override fun toJson(writer: JsonWriter, value: KusModel?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        kusModelTypeAdapter.toJson(writer, value.type)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("attributes")
        anyAdapter.toJson(writer, value.attributes)
        writer.name("relationships")
        nullableKusRelationshipsAdapter.toJson(writer, value.relationships)
        writer.name("links")
        nullableKusLinksAdapter.toJson(writer, value.links)
        writer.endObject()
    }
}
