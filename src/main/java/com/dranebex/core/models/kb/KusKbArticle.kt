/*
 * A knowledge-base article as returned by article fetches and searches. The JSON "article" key
 * fills articleId, while id is @Transient, never read from JSON, and starts empty. When
 * "published" or "scope" is missing, the article defaults to false and PUBLIC.
 */
package com.dranebex.core.models.kb

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusKbArticle(
    @Transient var id: String = "",
    @Json(name = "article") val articleId: String?,
    val title: String,
    val metaDescription: String?,
    val htmlBody: String?,
    val lang: String,
    val published: Boolean = false,
    val scope: KBArticleScope = KBArticleScope.PUBLIC,
    @KusOptionalDate val updatedAt: Long?,
    val version: Long,
    val kbUrl: String?,
    val knowledgeBaseId: String?,
    val slug: String,
    val hash: String,
    var rawJson: Any? = null
) {
    @JsonClass(generateAdapter = false)
    enum class KBArticleScope {
        @Json(name = "public") PUBLIC,
        @Json(name = "private") PRIVATE
    }
}
