/*
 * Holds the chat state that the fragment turns into list rows, plus mappers that derive events and
 * flags from fetch results and connectivity.
 */
package com.dranebex.ui.ui.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.utils.KusNetworkMonitor

internal data class ChatUiData(
    val messages: List<KusUIChatMessage> = emptyList(),
    val localMessages: List<KusUIChatMessage.SelfChatMessage> = emptyList(),
    val satisfaction: KusUIChatSatisfaction? = null,
    val typingIndicator: KusTypingIndicator? = null,
    val quickReply: KusQuickReply? = null,
    val conversationClosed: Boolean = false,
    val mergedTo: String? = null
)

/**
 * Wraps each result in a new event that is true only for KusResult.Error, so one failed fetch
 * shows a single toast even if it is observed again.
 */
internal val errorFetchingMessagesMapper: (KusResult<List<Any>>) -> KusEvent<Boolean> = {
    KusEvent(it is KusResult.Error)
}

/**
 * The waiting text stays up until an agent has joined or the conversation is closed.
 */
internal val shouldHideWaitingLabelMapper: (KusResult<KusConversation>) -> Boolean = {
    it is KusResult.Success && (it.data.isConversationClosed() || !it.data.users.isNullOrEmpty())
}

/**
 * Emits true once the connection comes back after it was lost.
 */
internal fun tryReconnectMapper(networkMonitor: KusNetworkMonitor): (Boolean) -> KusEvent<Boolean> {
    // The flag lives in the closure, so each call to tryReconnectMapper keeps its own history;
    // inputs true, false, true yield events false, false, true.
    var wasOffline = false
    return { connected ->
        KusEvent(connected && wasOffline).also { wasOffline = !connected }
    }
}
