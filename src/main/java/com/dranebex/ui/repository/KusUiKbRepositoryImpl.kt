/*
 * Keeps a set of the article ids passed to addKbDeflectArticle and builds deflection data from it.
 * For each article in a given list, the data marks it 1 if its id is in the set and 0 if not. The
 * set lives across calls, so what was added before getKbLastDeflectionData, and not yet removed by
 * clear, sets the flags.
 */
package com.dranebex.ui.repository

import com.dranebex.core.models.chat.KusKbLastDeflectionArticleVisitedData
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.kb.KusKbArticle
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class KusUiKbRepositoryImpl(
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val kbDeflectArticles: MutableSet<String> = mutableSetOf()
) : KusUiKbRepository {
    override fun addKbDeflectArticle(article: KusKbArticle) {
        kbDeflectArticles.add(article.articleId.orEmpty())
    }

    override fun clear() {
        kbDeflectArticles.clear()
    }

    /**
     * Runs on defaultDispatcher; a null articles list gives data with an empty mutable list.
     */
    override suspend fun getKbLastDeflectionData(articles: List<KusKbArticle>?): KusKbLastDeflectionData = withContext(defaultDispatcher) {
        KusKbLastDeflectionData(
            articles?.map {
                KusKbLastDeflectionArticleVisitedData(
                    if (kbDeflectArticles.contains(it.articleId)) 1 else 0,
                    it.articleId.orEmpty(), it.id, it.lang, it.title, "${it.kbUrl}/${it.lang}/${it.slug}-${it.hash}"
                )
            }?.toMutableList() ?: mutableListOf()
        )
    }
}
