/*
 * Carries one quick-reply row: its template type and optional lists of actions, KB articles,
 * children or list actions, any of which may be null.
 */
package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.core.models.kb.KusKbArticle

data class KusQuickReply(
    val type: KusMessageTemplateType,
    val actions: List<KusMessageAction>? = null,
    val articles: List<KusKbArticle>? = null,
    val children: List<KusMLLChild>? = null,
    val listActions: List<KusKObjectAction>? = null
)
