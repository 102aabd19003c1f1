/*
 * Callback that receives the knowledge-base article a user tapped in a deflection message.
 */
package com.dranebex.ui.ui.chat.itemview

import com.dranebex.core.models.kb.KusKbArticle

internal interface KbDeflectClickListener {
    fun kbDeflectArticleClicked(data: KusKbArticle)
}
