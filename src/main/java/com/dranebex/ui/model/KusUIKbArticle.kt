/*
 * Copies a core article's title, HTML body and update time into a UI model.
 */
package com.dranebex.ui.model

import com.dranebex.core.models.kb.KusKbArticle

data class KusUIKbArticle(val title: String, val htmlBody: String?, val updatedAt: Long?)

fun KusKbArticle.asUIModel(): KusUIKbArticle = KusUIKbArticle(
    title,
    htmlBody,
    updatedAt
)
