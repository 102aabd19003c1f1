/*
 * Builds KusArticleViewModel from an article id, the knowledge-base provider and an optional
 * knowledge-base id.
 */
package com.dranebex.ui.ui.kb.articles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusKbProvider

internal class KusArticleViewModelFactory(
    private val articleId: String,
    private val kbProvider: KusKbProvider,
    private val knowledgeBaseId: String?
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The requested class is never checked, so this factory serves only KusArticleViewModel;
        // asking it for another type fails where the result is used.
        @Suppress("UNCHECKED_CAST")
        return KusArticleViewModel(articleId, kbProvider, knowledgeBaseId) as T
    }
}
