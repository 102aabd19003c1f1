/*
 * A Moshi @FromJson method turns a wrapped JSON document into one KusKbCategory, with its child
 * categories and articles resolved from the included resources. It copies the full document to a
 * JSON string through a peeked reader, then parses the wrapper and decodes the main resource's
 * attributes. Included categories and articles are filtered and indexed by id. The category's
 * categoryPositions and positions lists then decide which entries become subcategories and
 * articles, and in what order. Documents without a data wrapper fall back to parsing the raw
 * string directly.
 */
package com.dranebex.core.adapters.moshi.kb

import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson

/**
 * This class implements the [FromJson] method for the [KusKbCategory] data class and helps
 * Moshi construct our [KusKbCategory]
 *
 */
class KusKbCategoryJsonAdapter {
    @com.squareup.moshi.FromJson
    fun fromJson(
        jsonReader: com.squareup.moshi.JsonReader,
        kusKbCategoryAdapter: com.squareup.moshi.JsonAdapter<com.dranebex.core.models.kb.KusKbCategory>,
        kusKbArticleJsonAdapter: com.squareup.moshi.JsonAdapter<com.dranebex.core.models.kb.KusKbArticle>,
        kusObjectBaseModelAdapter: com.squareup.moshi.JsonAdapter<com.dranebex.core.models.KusObjectBaseModel>,
        jsonObjectAdapter: com.squareup.moshi.JsonAdapter<Any>,
    ): KusKbCategory? {
        return jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue()).let { rawJson ->
            val kusObjectBaseModel: com.dranebex.core.models.KusObjectBaseModel? =
                kusObjectBaseModelAdapter.fromJson(jsonReader)
            // Without data, the raw string is decoded as an unwrapped category, and no included
            // resources are resolved.
            val data = kusObjectBaseModel?.data
                ?: return kusKbCategoryAdapter.fromJson(rawJson)
            val kusKbCategory: com.dranebex.core.models.kb.KusKbCategory? =
                if (data.type === com.dranebex.core.models.KusModelType.KB_CATEGORY) {
                    kusKbCategoryAdapter.fromJsonValue(data.attributes)?.apply {
                        id = data.id
                        this.rawJson = rawJson

                        val subcategories: MutableList<KusKbCategory> = mutableListOf()
                        val articles: MutableList<KusKbArticle> = mutableListOf()

                        val categoriesByCategoryId:
                            MutableMap<String, KusKbCategory> =
                            mutableMapOf()
                        val articlesByArticleId: MutableMap<String, KusKbArticle> =
                            mutableMapOf()
                        // When included is absent, both maps stay empty and the category gets
                        // empty subcategory and article lists.
                        kusObjectBaseModel.included?.forEach {
                            when (it.type) {
                                com.dranebex.core.models.KusModelType.KB_CATEGORY -> {
                                    val category: com.dranebex.core.models.kb.KusKbCategory? =
                                        kusKbCategoryAdapter.fromJsonValue(
                                            it.attributes
                                        )
                                    // Because the checks compare with false, a null disabled or
                                    // deleted value also excludes the category; it must be
                                    // published as well.
                                    if (category?.disabled == false &&
                                        category.deleted == false &&
                                        category.published
                                    ) {
                                        category.id = it.id
                                        // Categories are keyed by resource id, so a repeated id
                                        // keeps the last entry.
                                        categoriesByCategoryId.put(category.id, category)
                                    }
                                }

                                com.dranebex.core.models.KusModelType.KB_ARTICLE -> {
                                    val article: com.dranebex.core.models.kb.KusKbArticle? =
                                        kusKbArticleJsonAdapter.fromJsonValue(it.attributes)
                                    // Only published articles are kept, and an article without an
                                    // articleId is dropped even when published.
                                    if (article?.published == true) {
                                        article.id = it.id
                                        // Articles are keyed by articleId rather than by resource
                                        // id, because the positions list is matched against
                                        // articleId.
                                        article.articleId?.let { id ->
                                            articlesByArticleId.put(id, article)
                                        }
                                    }
                                }
                                // other included types are ignored
                                else -> {}
                            }
                        }

                        // The order follows categoryPositions; with positions [b, a, x] and kept
                        // categories a and b, subcategories becomes [b, a], and x is skipped.
                        categoryPositions.forEach { key ->
                            categoriesByCategoryId.get(key)?.let { category ->
                                subcategories.add(category)
                            }
                        }

                        // A key that appears twice in positions adds the same article object
                        // twice.
                        positions.forEach { key ->
                            articlesByArticleId.get(key)?.let { article ->
                                articles.add(article)
                            }
                        }
                        // These lists are assigned even when empty, replacing whatever the
                        // delegate adapter had decoded.
                        this.subcategories = subcategories
                        this.articles = articles
                    }
                } else {
                    // A main resource of another type returns null after logging.
                    KusLog.kusLogError(
                        "Error in conversion of KusKbCategory object. Expected Document type is: category. " +
                            "Returned Document type is: ${data.type}"
                    )
                    null
                }

            kusKbCategory
        }
    }
}
