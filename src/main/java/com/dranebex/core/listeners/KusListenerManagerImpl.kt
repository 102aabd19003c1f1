/*
 * Fans out chat events to every listener registered in the set, and is itself a KusChatListener,
 * so it can be handed anywhere a single listener is expected. The chatProvider callbacks forward
 * to the matching on* method. Each on* method copies the listener set under its lock, then calls
 * each listener outside the lock, in the set's iteration order. The set is the only shared state;
 * add, remove and clear change it under that same lock.
 */
package com.dranebex.core.listeners

import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser

/**
 * A set passed in is used directly as both the storage and the lock object. With the default, the
 * set starts empty.
 */
internal class KusListenerManagerImpl(
    private val _chatListeners: MutableSet<KusChatListener> = mutableSetOf(),
) : KusListenerManager, KusChatListener {

    // Thread safe getter to get a copy of the listener set
    private fun lockSafeChatListeners(): Set<KusChatListener> = synchronized(_chatListeners) {
        // Returning a copy lets a listener add or remove listeners during a callback without
        // disturbing the loop in progress, and no lock is held while listener code runs. A
        // listener removed after the copy is taken can still receive that one event.
        _chatListeners.toSet()
    }

    // region Chat provider callbacks

    override fun chatProviderConversationCreated(conversation: KusConversation) {
        onConversationCreated(conversation)
    }

    /**
     * The new customer id is delivered to listeners as the customerId argument of
     * onCustomerMerged.
     */
    override fun chatProviderCustomerMerged(newCustomerId: String) {
        onCustomerMerged(newCustomerId)
    }

    override fun chatProviderSatisfactionSubmitted(conversationId: String, satisfaction: KusSatisfaction) {
        onSatisfactionEventReceived(conversationId, satisfaction)
    }

    override fun chatProviderUnreadCountChange(conversationId: String, unreadCount: Int) {
        onUnreadCountChange(conversationId, unreadCount)
    }

    // endregion

    // region KusChatListener

    override fun addChatListener(listener: KusChatListener) {
        // Because storage is a set, adding an equal listener twice keeps one entry, so it is
        // notified once per event.
        synchronized(_chatListeners) { _chatListeners.add(element = listener) }
    }

    override fun onAssistantEnded(conversation: KusConversation) {
        // An exception thrown by one listener propagates out of forEach, and the listeners after
        // it in the copy are not called for that event.
        lockSafeChatListeners().forEach { it.onAssistantEnded(conversation) }
    }

    override fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) {
        lockSafeChatListeners().forEach { it.onChatMessageReceived(conversationId, chatMessage) }
    }

    override fun onConversationEnded(conversation: KusConversation) {
        lockSafeChatListeners().forEach { it.onConversationEnded(conversation) }
    }

    override fun onConversationMerged(source: KusConversation, target: KusConversation) {
        lockSafeChatListeners().forEach { it.onConversationMerged(source, target) }
    }

    override fun onConversationUnended(conversation: KusConversation) {
        lockSafeChatListeners().forEach { it.onConversationUnended(conversation) }
    }

    override fun onCustomerMerged(customerId: String) {
        lockSafeChatListeners().forEach { it.onCustomerMerged(customerId) }
    }

    override fun onAgentJoined(conversationId: String, agent: KusUser) {
        lockSafeChatListeners().forEach { it.onAgentJoined(conversationId, agent) }
    }

    override fun onConversationCreated(conversation: KusConversation) {
        lockSafeChatListeners().forEach { it.onConversationCreated(conversation) }
    }

    override fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator) {
        lockSafeChatListeners().forEach { it.onAgentIsTyping(conversationId, typingIndicator) }
    }

    override fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction) {
        lockSafeChatListeners().forEach { it.onSatisfactionEventReceived(conversationId, satisfaction) }
    }

    override fun onUnreadCountChange(conversationId: String, unreadCount: Int) {
        lockSafeChatListeners().forEach { it.onUnreadCountChange(conversationId, unreadCount) }
    }

    override fun onPreviewChanged(conversationId: String, preview: KusConversationPreview) {
        lockSafeChatListeners().forEach { it.onPreviewChanged(conversationId, preview) }
    }

    override fun onConversationLastMessageAtChanged(
        conversationId: String,
        lastMessageAt: Long
    ) {
        lockSafeChatListeners().forEach {
            it.onConversationLastMessageAtChanged(
                conversationId, lastMessageAt
            )
        }
    }

    override fun removeChatListener(listener: KusChatListener) {
        // Removing a listener that is not present leaves the set unchanged.
        synchronized(_chatListeners) { _chatListeners.remove(element = listener) }
    }

    override fun clear() {
        // Events whose listener copy was already taken are still delivered to the cleared
        // listeners.
        synchronized(_chatListeners) { _chatListeners.clear() }
    }

    // endregion
}
