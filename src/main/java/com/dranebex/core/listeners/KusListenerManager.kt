/*
 * Internal contract for adding, removing and clearing chat listeners. It also declares entry
 * points, named for chat-provider events, through which conversation creation, customer merges,
 * submitted satisfaction and unread-count changes are reported.
 */
package com.dranebex.core.listeners

import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction

internal interface KusListenerManager {
    fun addChatListener(listener: KusChatListener)
    fun removeChatListener(listener: KusChatListener)
    fun clear()
    fun chatProviderConversationCreated(conversation: KusConversation)
    fun chatProviderCustomerMerged(newCustomerId: String)
    fun chatProviderSatisfactionSubmitted(conversationId: String, satisfaction: KusSatisfaction)
    fun chatProviderUnreadCountChange(conversationId: String, unreadCount: Int)
}
