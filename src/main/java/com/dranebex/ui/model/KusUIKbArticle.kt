package com.dranebex.ui.model

data class KusUIKbArticle(val title: String, val htmlBody: String?, val updatedAt: Long?)
