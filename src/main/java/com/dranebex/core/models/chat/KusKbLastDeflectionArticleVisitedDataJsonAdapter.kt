/*
 * Converts KusKbLastDeflectionArticleVisitedData to and from a JSON object with six required keys:
 * the Int visited and the strings id, version, lang, title and url. fromJson accepts the keys in
 * any order, stores each in a nullable local and skips names it does not know. It then calls the
 * primary constructor with named arguments, so every key must be present and not null. toJson
 * writes all six keys in the same order as options.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusKbLastDeflectionArticleVisitedDataJsonAdapter(
        moshi: Moshi
) : JsonAdapter<KusKbLastDeflectionArticleVisitedData>() {

    /**
     * selectName returns the index of a name in this list, which selects branches 0 to 5. Changing
     * the order here without also changing the branches would put values into the wrong locals.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("visited",
            "id", "version", "lang", "title", "url")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "visited")


    /**
     * This one String adapter decodes all five string fields; "id" only names the first of them.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")


    /**
     * 59 = 21 for the prefix with its parenthesis, 37 for the type name and 1 for the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(59) {
        append("GeneratedJsonAdapter(").append("KusKbLastDeflectionArticleVisitedData")
        append(')')
    }

    override fun fromJson(reader: JsonReader): KusKbLastDeflectionArticleVisitedData {
        reader.beginObject()
        var visited: Int? = null
        var id: String? = null
        var version: String? = null
        var lang: String? = null
        var title: String? = null
        var url: String? = null
        while (reader.hasNext()) {
            // Example: in {"visited":1,"extra":{"a":[2]},"id":"x"}, "extra" yields -1, so its name
            // and its whole nested value are skipped and the reader stays positioned at "id"; a
            // repeated key keeps its last value.
            when (reader.selectName(options)) {
                0 -> {
                    visited = intAdapter.fromJson(reader)
                    if (visited == null) {
                        throw Util.unexpectedNull("visited", "visited", reader)
                    }
                }
                1 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
                2 -> {
                    version = stringAdapter.fromJson(reader)
                    if (version == null) {
                        throw Util.unexpectedNull("version", "version", reader)
                    }
                }
                3 -> {
                    lang = stringAdapter.fromJson(reader)
                    if (lang == null) {
                        throw Util.unexpectedNull("lang", "lang", reader)
                    }
                }
                4 -> {
                    title = stringAdapter.fromJson(reader)
                    if (title == null) {
                        throw Util.unexpectedNull("title", "title", reader)
                    }
                }
                5 -> {
                    url = stringAdapter.fromJson(reader)
                    if (url == null) {
                        throw Util.unexpectedNull("url", "url", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Named arguments make this call independent of the parameter order. The elvis checks run
        // top to bottom, so an object that lacks both lang and url is reported as missing lang.
        return KusKbLastDeflectionArticleVisitedData(
                visited = visited ?: throw Util.missingProperty("visited", "visited", reader),
                id = id ?: throw Util.missingProperty("id", "id", reader),
                version = version ?: throw Util.missingProperty("version", "version", reader),
                lang = lang ?: throw Util.missingProperty("lang", "lang", reader),
                title = title ?: throw Util.missingProperty("title", "title", reader),
                url = url ?: throw Util.missingProperty("url", "url", reader)
        )
    }

    /**
     * Each name call must come before its value, because JsonWriter pairs them in that order. The
     * keys come out as visited, id, version, lang, title, url.
     */
    override fun toJson(writer: JsonWriter, value: KusKbLastDeflectionArticleVisitedData?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("visited")
        intAdapter.toJson(writer, value.visited)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("version")
        stringAdapter.toJson(writer, value.version)
        writer.name("lang")
        stringAdapter.toJson(writer, value.lang)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.endObject()
    }
}
