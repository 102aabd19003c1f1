/*
 * Converts KusKbLastDeflectionData to and from a JSON object whose only required key, articles,
 * holds an array. Each array element goes through whichever adapter Moshi resolves for
 * KusKbLastDeflectionArticleVisitedData, so the rules for elements are applied there. This class
 * only requires the array itself to be present and not null, and it skips any other key.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class KusKbLastDeflectionDataJsonAdapter(
        moshi: Moshi
) : JsonAdapter<KusKbLastDeflectionData>() {

    private val options: JsonReader.Options = JsonReader.Options.of("articles")
    /**
     * Passing the parameterized List type makes Moshi return a list adapter that hands each
     * element to the element adapter.
     */
    private val listOfKusKbLastDeflectionArticleVisitedDataAdapter:
            JsonAdapter<List<KusKbLastDeflectionArticleVisitedData>> = moshi.adapter(Types.newParameterizedType(
            List::class.java, KusKbLastDeflectionArticleVisitedData::class.java), emptySet(),
    "articles")

    /**
     * 45 = 21 for the prefix, 23 for the type name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("KusKbLastDeflectionData")
        append(')')
    }

    override fun fromJson(reader: JsonReader): KusKbLastDeflectionData {
        reader.beginObject()
        var articles: List<KusKbLastDeflectionArticleVisitedData>? = null
        while (reader.hasNext()) {
            // Example: {"articles":[]} gives an empty list and is accepted, {"articles":null}
            // throws here, and {} passes the loop but fails at missingProperty below.
            when (reader.selectName(options)) {
                0 -> {
                    articles = listOfKusKbLastDeflectionArticleVisitedDataAdapter.fromJson(reader)
                    if (articles == null) {
                        throw Util.unexpectedNull("articles",
                                "articles", reader)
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
        return KusKbLastDeflectionData(
                articles = articles ?: throw Util.missingProperty("articles", "articles",
                        reader)
        )
    }

    /**
     * Exactly one key is written; an empty articles list comes out as an empty JSON array.
     */
    override fun toJson(writer: JsonWriter, value: KusKbLastDeflectionData?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("articles")
        listOfKusKbLastDeflectionArticleVisitedDataAdapter.toJson(writer, value.articles)
        writer.endObject()
    }
}
