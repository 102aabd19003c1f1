/*
 * Loads one knowledge base article by id for the device's default locale and exposes it to the UI
 * as LiveData.
 */
package com.dranebex.ui.ui.kb.articles

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.model.KusUIKbArticle
import com.dranebex.ui.model.asUIModel
import java.util.Locale

internal class KusArticleViewModel(private val articleId: String, private val kbProvider: KusKbProvider, private val knowledgeBaseId: String?) :
    ViewModel() {

    val article: LiveData<KusUIKbArticle> = liveData {
        // The lookup starts once an observer becomes active; any non-success result is ignored, so
        // observers then never receive a value.
        when (val result = kbProvider.getArticleById(articleId, Locale.getDefault(), knowledgeBaseId = knowledgeBaseId)) {
            is KusResult.Success<KusKbArticle> -> {
                emit(result.data.asUIModel())
            }
            else -> {}
        }
    }
}
