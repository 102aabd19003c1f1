package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusUser

data class KusUIConversation(
    val id: String,
    val title: String?,
    val preview: KusConversationPreview?,
    val createdAt: Long,
    val isLocked: Boolean,
    val timeStamp: Long,
    val formattedTimestamp: String?,
    val unreadCount: Int,
    val user: KusUser?
)
