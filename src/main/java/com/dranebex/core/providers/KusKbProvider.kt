/*
 * Declares the suspend calls for reading a knowledge base in a given Locale: the root category, a
 * category by id, one article and a paged search. Each result comes wrapped in KusResult.
 */
package com.dranebex.core.providers

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import java.util.Locale

interface KusKbProvider {
    suspend fun fetchRootCategory(locale: Locale): KusResult<KusKbCategory>
    suspend fun fetchCategoryById(categoryId: String, locale: Locale): KusResult<KusKbCategory>
    suspend fun getArticleById(articleId: String, locale: Locale, knowledgeBaseId: String?): KusResult<KusKbArticle>
    suspend fun searchArticles(term: String, page: Int, pageSize: Int, locale: Locale): KusResult<List<KusKbArticle>>
}
