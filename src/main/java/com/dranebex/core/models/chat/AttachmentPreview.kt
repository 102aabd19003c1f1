/*
 * Holds a conversation preview for an attachment, recording only which direction its message went.
 */
package com.dranebex.core.models.chat

data class AttachmentPreview(
    val direction: KusChatMessageDirection
) : KusConversationPreview()
