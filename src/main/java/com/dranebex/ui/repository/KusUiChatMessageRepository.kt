/*
 * Declares the data layer the chat UI uses. Suspending calls fetch, send, create and rate
 * conversations and messages. Non-suspending getters expose per-conversation LiveData for message
 * lists, typing indicators and the current conversation.
 */
package com.dranebex.ui.repository

import androidx.lifecycle.LiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.ui.model.KusSplitChatMessage

interface KusUiChatMessageRepository {
    fun updateAgentTyping(conversationId: String, typingIndicator: KusTypingIndicator)
    /**
     * In the implementation, the list mixes split message parts with a trailing KusSatisfaction
     * entry, which is why its element type is Any.
     */
    suspend fun observeChatMessages(conversationId: String): LiveData<KusResult<List<Any>>>
    suspend fun fetchChatMessages(conversationId: String)
    suspend fun getInitialMessages(): List<KusSplitChatMessage>
    /**
     * messageAction and lastDeflectionData default to null. In the implementation, a successful
     * send is also added to the held list, so observers see it without a refetch.
     */
    suspend fun sendMessageWithAttachment(message: String?, messageAction: KusMessageAction? = null, attachments: List<KusUploadAttachment>?, conversationId: String, lastDeflectionData: KusKbLastDeflectionData? = null): KusResult<KusChatMessage>
    suspend fun submitSatisfactionRating(conversationSatisfactionId: String, rating: Int, conversationId: String): KusResult<KusSatisfaction>
    suspend fun setCurrentConversationFromId(conversationId: String)
    /**
     * The implementation accepts any non-blank id.
     */
    fun isValidConversationId(id: String): Boolean
    fun onConversationMerged(source: KusConversation, target: KusConversation)
    fun getCurrentConversationLiveData(): LiveData<KusResult<KusConversation>>
    /**
     * Returns whether the message was new; a message whose id is already held is ignored and
     * returns false.
     */
    suspend fun addOrIgnoreChatMessage(conversationId: String, chatMessage: KusChatMessage): Boolean
    suspend fun createConversation(messages: List<String>, attachments: List<KusUploadAttachment>?, messageAction: KusMessageAction? = null, lastDeflectionData: KusKbLastDeflectionData? = null): KusResult<Pair<KusConversation, List<KusChatMessage>>>
    suspend fun updateIfCurrentConversation(conversation: KusConversation)
    suspend fun onSatisfactionReceived(conversationId: String, satisfaction: KusSatisfaction): Boolean
    fun observeAgentTypingIndicator(conversationId: String): LiveData<KusTypingIndicator>
    /**
     * The implementation drops state only for conversations with no observers, sparing one that
     * setCurrentConversationFromId has just named.
     */
    fun clear()
    suspend fun fetchCurrentConversation(conversationId: String): KusResult<KusConversation>
    suspend fun getOrgAsUser(): KusUser?
}
