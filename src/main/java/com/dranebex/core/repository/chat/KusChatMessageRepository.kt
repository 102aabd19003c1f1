/*
 * Declares the chat-message calls for one conversation: paged fetch, sending text, payload and
 * attachments, typing status, delivery marks and message transforms. uploadAttachments turns
 * KusUploadAttachment items into the KusChatAttachment list that sendMessageWithAttachment takes.
 * Every suspend call except markNewAgentMessagesDelivered returns a KusResult.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment

internal interface KusChatMessageRepository {
    fun clear()
    /**
     * The list is typed Any, so callers must check each element's type before use.
     */
    suspend fun fetchChatMessages(conversationId: String, page: Int, pageSize: Int): KusResult<List<Any>>
    suspend fun markAsDelivered(conversationId: String, messages: List<KusChatMessage>): KusResult<Boolean>
    suspend fun markNewAgentMessagesDelivered()
    suspend fun sendMessageWithAttachment(
        message: String?,
        payload: String?,
        attachments: List<KusChatAttachment>?,
        conversationId: String
    ): KusResult<KusChatMessage>
    suspend fun sendTypingStatus(conversationId: String, typingStatus: KusTypingStatus): KusResult<Boolean>
    suspend fun transformMessage(conversationId: String, chatMessage: KusChatMessage): KusResult<KusChatMessage>
    suspend fun uploadAttachments(attachments: List<KusUploadAttachment>?): KusResult<List<KusChatAttachment>>
}
