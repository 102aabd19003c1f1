/*
 * Moshi @FromJson overloads build KusKbArticle objects from wrapped JSON documents, either as a
 * list or as a single article, depending on the requested type. Both overloads decode each
 * KB_ARTICLE resource's attributes with the delegate article adapter, copy the resource id onto
 * it, and attach the whole document. The list overload reads the document once into an in-memory
 * value and parses the wrapper from that value. The single overload peeks to keep a JSON string
 * and then parses the wrapper from the reader.
 */
package com.dranebex.core.adapters.moshi.kb

import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson

/**
 * This class implements the [FromJson] methods for the [KusKbArticle], and List<KusKbArticle>
 * data classes helps Moshi construct our [KusKbArticle] object during JSON parsing.
 *
 * @constructor Create empty [KusKbArticle] json adapter
 */
class KusKbArticleJsonAdapter {

    @com.squareup.moshi.FromJson
    fun fromJson(
        jsonReader: com.squareup.moshi.JsonReader,
        kusKbArticleAdapter: com.squareup.moshi.JsonAdapter<com.dranebex.core.models.kb.KusKbArticle>,
        kusArrayBaseModelAdapter: com.squareup.moshi.JsonAdapter<com.dranebex.core.models.KusArrayBaseModel>,
    ): List<KusKbArticle>? {

        // This consumes the document, so everything after it works from the in-memory value and
        // not from the reader.
        val rawJson = jsonReader.readJsonValue()
        // fromJsonValue re-reads the value already in memory, so no second pass over the reader is
        // needed.
        val kusArrayBaseModelMaybe: com.dranebex.core.models.KusArrayBaseModel? =
            kusArrayBaseModelAdapter.fromJsonValue(rawJson)

        val kusKbArticles: MutableList<com.dranebex.core.models.kb.KusKbArticle>? =
            kusArrayBaseModelMaybe?.data?.let { models ->
                mutableListOf<com.dranebex.core.models.kb.KusKbArticle>().apply {
                    models.forEach {
                        // Resources of any other type are ignored without logging.
                        if (it.type === com.dranebex.core.models.KusModelType.KB_ARTICLE) {
                            // A failure in one article is logged and skipped, so the other
                            // articles are still returned.
                            try {
                                kusKbArticleAdapter.fromJsonValue(it.attributes)?.apply {
                                    id = it.id
                                    this.rawJson = rawJson
                                }?.apply {
                                    add(this)
                                }
                            } catch (ex: Exception) {
                                KusLog.kusLogError(
                                    "Error in conversion of kb article object",
                                    ex
                                )
                            }
                        }
                    }
                }
            } ?: run {
                // Null comes back only when the wrapper or its data is absent; an empty data array
                // gives an empty list.
                KusLog.kusLogError("Error in conversion of List of KusKbArticle")
                null
            }

        return kusKbArticles
    }

    @com.squareup.moshi.FromJson
    fun fromJson(
        jsonReader: com.squareup.moshi.JsonReader,
        kusKbArticleAdapter: com.squareup.moshi.JsonAdapter<com.dranebex.core.models.kb.KusKbArticle>,
        kusObjectBaseModelAdapter: com.squareup.moshi.JsonAdapter<com.dranebex.core.models.KusObjectBaseModel>,
        jsonObjectAdapter: com.squareup.moshi.JsonAdapter<Any>,
    ): KusKbArticle? {
        // Peeking keeps the reader in place for the wrapper adapter that follows.
        return jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue()).let { rawJson ->
            val data = kusObjectBaseModelAdapter.fromJson(jsonReader)?.data
                ?: return kusKbArticleAdapter.fromJson(rawJson)
            // This point is reached only when data exists; otherwise the raw string is parsed as a
            // bare article.
            val kusKbArticle: com.dranebex.core.models.kb.KusKbArticle? =
                if (data.type === com.dranebex.core.models.KusModelType.KB_ARTICLE) {
                    kusKbArticleAdapter.fromJsonValue(data.attributes)?.apply {
                        id = data.id
                        this.rawJson = rawJson
                    }
                } else {
                    // A resource of another type yields null, and this overload does not catch
                    // delegate exceptions.
                    KusLog.kusLogError(
                        "Error in conversion of KusKbArticle object. Expected Document type is: article. " +
                            "Returned Document type is: ${data.type}"
                    )
                    null
                }

            kusKbArticle
        }
    }
}
