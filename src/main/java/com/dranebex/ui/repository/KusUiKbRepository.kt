/*
 * Internal contract to add deflection articles, clear them, and suspend-build last-deflection data
 * from a nullable article list.
 */
package com.dranebex.ui.repository

import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.kb.KusKbArticle

internal interface KusUiKbRepository {
    fun addKbDeflectArticle(article: KusKbArticle)
    fun clear()
    suspend fun getKbLastDeflectionData(articles: List<KusKbArticle>?): KusKbLastDeflectionData
}
