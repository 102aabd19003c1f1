package com.dranebex.core.models.kb

import com.dranebex.core.adapters.moshi.KusDate
import com.squareup.moshi.JsonClass

/**
 * A knowledge-base category; [positions] orders its articles (by article id) and
 * [categoryPositions] its sub-categories.
 */
@JsonClass(generateAdapter = true)
data class KusKbCategory(
    var id: String = "",
    val title: String?,
    val description: String?,
    val disabled: Boolean? = null,
    val positions: List<String>,
    val categoryPositions: List<String>,
    val parent: String?,
    @KusDate val createdAt: Long,
    @KusDate val updatedAt: Long,
    val published: Boolean,
    val deleted: Boolean? = null,
    @Transient var subcategories: List<KusKbCategory>? = null,
    @Transient var articles: List<KusKbArticle>? = null,
    var rawJson: Any? = null
)
