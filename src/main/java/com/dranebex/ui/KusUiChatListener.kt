/*
 * Receives the core's chat events as a single listener object and passes each one to the UI
 * conversation or message repository. Most events are handed to a separate coroutine on
 * Dispatchers.Default, so their handlers can run in parallel and are not ordered by arrival.
 * Message merging and typing updates run directly on the caller's thread. Four conversation-state
 * events share updateConversation.
 */
package com.dranebex.ui

import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Hands the core's chat events on to the UI repositories that the screens observe.
 */
internal object KusUiChatListener : KusChatListener {

    /**
     * SupervisorJob keeps one failed handler from cancelling the scope, so later events still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * These getters look up the repositories on every use, so events after a locator reset reach
     * the new instances.
     */
    private val conversations get() = KusUiServiceLocator.provideConversationRepository()
    private val messages get() = KusUiServiceLocator.provideChatMessageRepository()

    override fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) {
        scope.launch { messages.addOrIgnoreChatMessage(conversationId, chatMessage) }
    }

    override fun onConversationCreated(conversation: KusConversation) = updateConversation(conversation)

    override fun onConversationEnded(conversation: KusConversation) = updateConversation(conversation)

    override fun onConversationUnended(conversation: KusConversation) = updateConversation(conversation)

    override fun onAssistantEnded(conversation: KusConversation) = updateConversation(conversation)

    private fun updateConversation(conversation: KusConversation) {
        scope.launch {
            // Both steps run in order inside one coroutine, so the list entry is replaced before
            // the message side checks the conversation.
            conversations.addOrReplace(conversation)
            messages.updateIfCurrentConversation(conversation)
        }
    }

    override fun onConversationMerged(source: KusConversation, target: KusConversation) {
        // Messages are updated synchronously, before the conversation-list update is launched.
        messages.onConversationMerged(source, target)
        scope.launch { conversations.onConversationMerged(source, target) }
    }

    override fun onCustomerMerged(customerId: String) {
        // The customerId is not passed on. The whole conversation list is reloaded instead.
        scope.launch { conversations.fetchConversations() }
    }

    override fun onAgentJoined(conversationId: String, agent: KusUser) {
        scope.launch { conversations.addAgent(conversationId, agent) }
    }

    override fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator) {
        // Runs on the caller's thread with no coroutine, unlike the other per-conversation
        // updates.
        messages.updateAgentTyping(conversationId, typingIndicator)
    }

    override fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction) {
        scope.launch { messages.onSatisfactionReceived(conversationId, satisfaction) }
    }

    override fun onUnreadCountChange(conversationId: String, unreadCount: Int) {
        scope.launch { conversations.updateUnreadCount(conversationId, unreadCount) }
    }

    override fun onPreviewChanged(conversationId: String, preview: KusConversationPreview) {
        scope.launch { conversations.updatePreview(conversationId, preview) }
    }

    override fun onConversationLastMessageAtChanged(conversationId: String, lastMessageAt: Long) {
        scope.launch { conversations.updateLastMessageAt(conversationId, lastMessageAt) }
    }
}
