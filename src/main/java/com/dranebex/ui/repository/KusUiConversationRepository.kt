/*
 * Declares the conversation operations the UI layer uses. The conversation list is read as
 * LiveData wrapped in KusResult, and a separate suspend call fetches it. Other suspend calls
 * change one conversation by id: its preview, last-message time, unread count or read state.
 * Merging takes both the source and the target conversation. Only clear and the observer are
 * non-suspending.
 */
package com.dranebex.ui.repository

import androidx.lifecycle.LiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser

internal interface KusUiConversationRepository {
    fun observeConversations(): LiveData<KusResult<List<KusConversation>>>
    suspend fun fetchConversations()
    suspend fun addOrReplace(conversation: KusConversation)
    suspend fun updatePreview(conversationId: String, preview: KusConversationPreview)
    suspend fun updateLastMessageAt(conversationId: String, lastMessageAt: Long)
    suspend fun updateUnreadCount(conversationId: String, unreadCount: Int)
    suspend fun markRead(conversationId: String)
    suspend fun onConversationMerged(source: KusConversation, target: KusConversation)
    /**
     * messageAction and lastDeflectionData default to null, but attachments has no default, so
     * callers must pass it, even as null; the result pairs the new conversation with its messages.
     */
    suspend fun createConversation(
        messages: List<String>,
        attachments: List<KusUploadAttachment>?,
        messageAction: KusMessageAction? = null,
        lastDeflectionData: KusKbLastDeflectionData? = null
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>>
    suspend fun addAgent(conversationId: String, agent: KusUser): KusResult<KusConversation>
    fun clear()
}
