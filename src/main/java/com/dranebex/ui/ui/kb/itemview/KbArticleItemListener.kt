/*
 * Defines the callback for clicks on a knowledge base article item.
 */
package com.dranebex.ui.ui.kb.itemview

import com.dranebex.core.models.kb.KusKbArticle

internal interface KbArticleItemListener {

    fun onClick(article: KusKbArticle)
}
