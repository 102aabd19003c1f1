/*
 * Flattens a core KusConversation into a display model with non-null times and a lock flag, adding
 * the user and title that the caller supplies.
 */
package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusUser
import com.dranebex.ui.utils.extensions.getConversationTimestamp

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

fun KusConversation.toUIConversation(user: KusUser?, title: String? = ""): KusUIConversation {
    return KusUIConversation(
        id = id,
        title = title,
        preview = preview,
        createdAt = createdAt ?: 0L,
        isLocked = (lockedAt ?: 0L) > 0L,
        timeStamp = lastMessageAt ?: 0L,
        formattedTimestamp = lastMessageAt?.getConversationTimestamp(),
        unreadCount = unreadMessageCount,
        user = user,
    )
}
