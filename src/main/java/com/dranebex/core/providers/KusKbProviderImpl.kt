package com.dranebex.core.providers

import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.repository.kb.KusKbRepository
import java.util.Locale

/**
 * Minimum length of the trimmed search term. Shorter terms never reach the repository.
 */
private const val MINIMUM_KB_SEARCH_QUERY_SIZE = 3

/**
 * Resolves which knowledge base to use for each request and delegates the actual calls to
 * kbRepository.
 */
internal class KusKbProviderImpl(
    private val kbRepository: KusKbRepository,
    private val chatSettingsRepository: KusChatSettingRepository,
) : KusKbProvider {

    /**
     * Gets the root category from the Knowledge Base.
     */
    override suspend fun fetchRootCategory(locale: Locale): KusResult<KusKbCategory> {
        // An explicit knowledge base id in the options wins. Chat settings are only fetched when
        // it is absent, and a failed settings fetch yields a null id rather than an error.
        val kbId = DranebexCore.dranebexOptions?.knowledgeBaseId
            ?: chatSettingsRepository.getChatSettings().dataOrNull?.kbId

        return kbRepository.fetchRootCategory(
            locale = locale,
            knowledgeBaseId = kbId
        )
    }

    /**
     * Gets a category from the Knowledge Base.
     */
    override suspend fun fetchCategoryById(
        categoryId: String,
        locale: Locale
    ): KusResult<KusKbCategory> {
        val kbId = DranebexCore.dranebexOptions?.knowledgeBaseId
            ?: chatSettingsRepository.getChatSettings().dataOrNull?.kbId

        return kbRepository.fetchCategoryById(
            categoryId = categoryId,
            locale = locale,
            knowledgeBaseId = kbId
        )
    }

    /**
     * Gets an article from the given Knowledge Base.
     */
    override suspend fun getArticleById(
        articleId: String,
        locale: Locale,
        knowledgeBaseId: String?
    ): KusResult<KusKbArticle> {
        // Unlike the other fetches, the caller's knowledgeBaseId is passed through as given, with
        // no fallback to options or chat settings.
        return kbRepository.getArticleById(
            articleId = articleId,
            locale = locale,
            knowledgeBaseId = knowledgeBaseId
        )
    }

    /**
     * Searches in the Knowledge Base for the given search term.
     * The result is paginated.
     *
     * [term] the term to lookup for in the Knowledge Base's articles
     *
     * [page] the page number to find
     *
     * [pageSize] the number of results that a page should have
     *
     * [locale] the language that the result articles should be located into
     *
     * **IMPORTANT**: The search term needs to be at least [MINIMUM_KB_SEARCH_QUERY_SIZE]
     * characters long. If it's lower than that, the method will return empty.
     */
    override suspend fun searchArticles(
        term: String,
        page: Int,
        pageSize: Int,
        locale: Locale
    ): KusResult<List<KusKbArticle>> {
        // Length is checked after trimming, so "  ab  " counts as 2 characters and returns an
        // empty success without calling the repository. The trimmed term is also what gets sent
        // below.
        if (term.trim().length < MINIMUM_KB_SEARCH_QUERY_SIZE) {
            return KusResult.Success(emptyList())
        }

        val kbId = DranebexCore.dranebexOptions?.knowledgeBaseId
            ?: chatSettingsRepository.getChatSettings().dataOrNull?.kbId

        return kbRepository.searchArticles(
            term = term.trim(),
            locale = locale,
            knowledgeBaseId = kbId,
            page = page,
            pageSize = pageSize
        )
    }
}
