package com.dranebex.ui.model

import com.dranebex.core.models.kb.KusKbArticle

/**
 * Arguments are positional, so their order must match the KusUIKbArticle constructor parameters.
 */
fun KusKbArticle.asUIModel(): KusUIKbArticle = KusUIKbArticle(
    title,
    htmlBody,
    updatedAt
)
