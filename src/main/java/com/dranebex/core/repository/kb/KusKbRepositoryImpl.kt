/*
 * Loads knowledge base categories and articles from the remote API on the IO dispatcher and keeps
 * them in two in-memory caches. fetchRootCategory asks the API for the root's id, then goes
 * through fetchCategoryById. fetchCategoryById pages through a category: it requests entries
 * starting after those already cached and appends the new ones. Categories are keyed by id in
 * categoriesMap, while articles from category fetches and searches are gathered in one set that
 * getArticleById checks before calling the API. All four methods catch exceptions, log them and
 * return KusResult.Error instead of throwing.
 */
package com.dranebex.core.repository.kb

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.network.api.KusPublicKbApi
import com.dranebex.core.utils.extensions.formattedLanguage
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The caches are mutable and shared by all calls on this instance, so results from one call shape
 * the offsets and lookups of later ones.
 */
internal class KusKbRepositoryImpl(
    private val service: KusPublicKbApi,
    private var categoriesMap: MutableMap<String, KusKbCategory> = mutableMapOf(),
    private var articles: MutableSet<KusKbArticle> = mutableSetOf(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusKbRepository {

    override suspend fun fetchCategoryById(
        categoryId: String,
        locale: Locale,
        knowledgeBaseId: String?,
    ): KusResult<KusKbCategory> = withContext(ioDispatcher) {
        return@withContext try {
            // Number of entries already loaded for this category, 0 if not cached yet
            val cached = categoriesMap[categoryId]
            // For example, a cached category holding 2 subcategories and 5 articles gives offset
            // 7, so the next call asks the server for the entries after those 7.
            val offset = cached?.let { it.subcategories.orEmpty().size + it.articles.orEmpty().size } ?: 0
            val category = service.getCategory(
                categoryId = categoryId,
                offset = offset,
                locale = locale.formattedLanguage(),
                teamId = knowledgeBaseId,
            )

            // The entries after offset are added to those already loaded.
            if (cached != null && offset > 0) {
                // With offset 7 and 3 new articles, the stored category ends up with the 2 old
                // subcategories and 8 articles, which makes the next offset 10.
                category.subcategories = cached.subcategories.orEmpty() + category.subcategories.orEmpty()
                category.articles = cached.articles.orEmpty() + category.articles.orEmpty()
            }
            // This replaces any earlier entry, so the merged lists become the new basis for
            // paging.
            categoriesMap[category.id] = category
            // Subcategories are cached too, without their entries until they are fetched.
            category.subcategories?.forEach { categoriesMap[it.id] = it }
            // Collecting articles here lets getArticleById answer later requests without a network
            // call.
            category.articles?.let(articles::addAll)

            KusResult.Success(category)
        } catch (e: Exception) {
            KusLog.kusLogError("Error while fetching KB Category by Id from server", e)
            KusResult.Error(e)
        }
    }

    override suspend fun fetchRootCategory(
        locale: Locale,
        knowledgeBaseId: String?,
    ): KusResult<KusKbCategory> = withContext(ioDispatcher) {
        return@withContext try {
            // Only the id of this response is used; the full content and paging come from
            // fetchCategoryById.
            val rootCategoryPlaceholder = service.getRootCategory(
                locale = locale.formattedLanguage(),
                teamId = knowledgeBaseId,
            )

            val rootCategoryResult = fetchCategoryById(
                categoryId = rootCategoryPlaceholder.id,
                locale = locale,
                knowledgeBaseId = knowledgeBaseId,
            )

            if (rootCategoryResult is KusResult.Success) {
                categoriesMap[rootCategoryResult.data.id] = rootCategoryResult.data
            }

            rootCategoryResult

        } catch (e: Exception) {
            KusLog.kusLogError("Error while fetching Root KB Category from server", e)
            KusResult.Error(e)
        }
    }

    override suspend fun getArticleById(
        articleId: String,
        locale: Locale,
        knowledgeBaseId: String?,
    ): KusResult<KusKbArticle> = withContext(ioDispatcher) {
        // A blank id returns an error before any cache lookup or request.
        if (articleId.isBlank()) {
            return@withContext KusResult.Error(KusApplicationException("Cannot fetch article with blank id"))
        }

        return@withContext try {

            // The cache is searched first and the first article with a matching id wins; the API
            // is called only when none is cached.
            val article = articles.firstOrNull { article -> article.id == articleId }
                ?: service.getArticle(
                    articleId = articleId,
                    locale = locale.formattedLanguage(),
                    teamId = knowledgeBaseId
                )

            KusResult.Success(article)

        } catch (e: Exception) {
            KusLog.kusLogError("Error while getting KB Article with id", e)
            // Whatever the failure was, the caller gets a not-found error naming the id, and the
            // original exception is only logged.
            KusResult.Error(KusApplicationException("Article with id $articleId not found"))
        }
    }

    override suspend fun searchArticles(
        term: String,
        locale: Locale,
        knowledgeBaseId: String?,
        page: Int?,
        pageSize: Int?,
    ): KusResult<List<KusKbArticle>> = withContext(ioDispatcher) {
        return@withContext try {

            val fetchedArticles = service.searchArticles(
                query = term,
                locale = locale.formattedLanguage(),
                teamId = knowledgeBaseId,
                page = page,
                pageSize = pageSize
            )
            // Search results feed the same article cache, so a result can later be opened by id
            // without refetching.
            articles.addAll(fetchedArticles)

            KusResult.Success(fetchedArticles)

        } catch (e: Exception) {
            KusLog.kusLogError("Error while searching KB Articles from server", e)
            KusResult.Error(e)
        }
    }
}
