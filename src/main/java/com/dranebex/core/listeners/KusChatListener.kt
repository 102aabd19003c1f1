/*
 * Declares the chat events a UI can receive: incoming messages, conversations being created,
 * ended, unended or merged, assistant endings, customer merges, agents joining and typing,
 * satisfaction events, and changes to a conversation's unread count, preview and last-message
 * time. None of the thirteen functions has a default body, so an implementer must override all of
 * them, even the events it ignores.
 */
package com.dranebex.core.listeners

import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser

/**
 * Chat events, told to every listener added with KusChatProvider.addChatListener.
 */
interface KusChatListener {
    fun onAssistantEnded(conversation: KusConversation)
    fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage)
    fun onConversationEnded(conversation: KusConversation)
    fun onConversationMerged(source: KusConversation, target: KusConversation)
    fun onConversationUnended(conversation: KusConversation)
    fun onCustomerMerged(customerId: String)
    fun onAgentJoined(conversationId: String, agent: KusUser)
    fun onConversationCreated(conversation: KusConversation)
    fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator)
    fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction)
    fun onUnreadCountChange(conversationId: String, unreadCount: Int)
    fun onPreviewChanged(conversationId: String, preview: KusConversationPreview)
    fun onConversationLastMessageAtChanged(conversationId: String, lastMessageAt: Long)
}
