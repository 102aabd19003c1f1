/*
 * Receives PubNub callbacks for the customer's channels and turns them into listener calls and
 * repository updates. message decodes the event, derives the conversation id from the channel name
 * and dispatches on the event type. signal turns typing signals from other users into typing
 * indicators. messageReceived follows each new chat message with last-message time and preview
 * updates, and with join and delivery handling for agent messages.
 */
package com.dranebex.core.network.services

import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.chat.AttachmentPreview
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.TextPreview
import com.dranebex.core.models.pubnub.KusPubnubMessageEventType
import com.dranebex.core.models.pubnub.asChatMessage
import com.dranebex.core.models.pubnub.asConversation
import com.dranebex.core.models.pubnub.asKusConversationMergeData
import com.dranebex.core.models.pubnub.asSatisfaction
import com.dranebex.core.models.pubnub.asTypingStatus
import com.dranebex.core.models.pubnub.getMessageEvent
import com.dranebex.core.repository.chat.KusChatMessageRepository
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns the realtime events of the customer's channels into chat listener calls. Events are handled
 * one at a time, in the order they arrive.
 */
internal class KusPubnubListener(
    private val pubnubService: KusPubnubApi,
    private val listenerManager: KusChatListener,
    private val chatMessageRepository: KusChatMessageRepository,
    private val conversationRepository: KusConversationRepository,
) : SubscribeCallback() {

    /**
     * Keys are "conversationId/sentById", so onAgentJoined fires once per agent per conversation
     * for the life of this listener. The concurrent set allows add from several callback threads.
     */
    private val agentsSeen: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Only error statuses are logged, with the category and every affected channel and channel
     * group. No other action is taken.
     */
    override fun status(pubnub: PubNub, pnStatus: PNStatus) {
        if (pnStatus.error) {
            KusLog.kusLogPubnub("Pubnub status ${pnStatus.category} on ${pnStatus.affectedChannels + pnStatus.affectedChannelGroups}")
        }
    }

    override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
        // A message whose event cannot be read is dropped.
        val event = pnMessageResult.getMessageEvent() ?: return
        val conversationId = pubnubService.channelIdFromChannelName(pnMessageResult.channel)
        // runBlocking holds the PubNub callback thread until the suspending repository calls below
        // return.
        runBlocking {
            when (event.name) {
                KusPubnubMessageEventType.USER_MESSAGE_RECEIVED,
                KusPubnubMessageEventType.AGENT_MESSAGE_RECEIVED -> pnMessageResult.asChatMessage()?.let {
                    // If the repository cannot transform the raw message, the untransformed
                    // message is passed on instead.
                    messageReceived(conversationId, chatMessageRepository.transformMessage(conversationId, it).dataOrNull ?: it)
                }
                // The event's own content is not read. The counts of all conversations are fetched
                // again and each one is reported; a null map reports nothing.
                KusPubnubMessageEventType.UNREAD_TIMESTAMP -> pubnubService.fetchUnreadCountMap()?.forEach { (id, count) ->
                    listenerManager.onUnreadCountChange(id, count)
                }
                KusPubnubMessageEventType.CONVERSATION_ENDED -> pnMessageResult.asConversation()?.let {
                    conversationRepository.addOrReplace(it)
                    listenerManager.onConversationEnded(it)
                }
                // The repository is updated for every session update, but listeners hear of it
                // only when the conversation is not closed.
                KusPubnubMessageEventType.SESSION_UPDATE -> pnMessageResult.asConversation()?.let {
                    conversationRepository.addOrReplace(it)
                    if (!it.isConversationClosed()) listenerManager.onConversationUnended(it)
                }
                KusPubnubMessageEventType.ASSISTANT_ENDED -> pnMessageResult.asConversation()?.let {
                    conversationRepository.addOrReplace(it)
                    listenerManager.onAssistantEnded(it)
                }
                KusPubnubMessageEventType.CSAT -> pnMessageResult.asSatisfaction()?.let {
                    listenerManager.onSatisfactionEventReceived(conversationId, it)
                }
                // Both conversations are fetched from the service. If either id is missing or
                // either fetch fails, no merge is reported.
                KusPubnubMessageEventType.CONVERSATION_MERGED -> pnMessageResult.asKusConversationMergeData()?.relationships?.let {
                    val source = it.source?.data?.id?.let { id -> conversationRepository.fetchConversation(id).dataOrNull }
                    val target = it.target?.data?.id?.let { id -> conversationRepository.fetchConversation(id).dataOrNull }
                    if (source != null && target != null) listenerManager.onConversationMerged(source, target)
                }
            }
        }
    }

    override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
        // Signals without a publisher, and those this client sent itself (matched by its PubNub
        // uuid), are ignored.
        val publisher = pnSignalResult.publisher ?: return
        if (publisher == pubnub.configuration.uuid) return
        val conversationId = pubnubService.channelIdFromChannelName(pnSignalResult.channel)
        // Every remaining signal is reported through onAgentIsTyping, whatever status it decodes
        // to.
        listenerManager.onAgentIsTyping(
            conversationId,
            KusTypingIndicator(conversationId = conversationId, userId = publisher, status = pnSignalResult.asTypingStatus()),
        )
    }

    private suspend fun messageReceived(conversationId: String, message: KusChatMessage) {
        listenerManager.onChatMessageReceived(conversationId, message)
        listenerManager.onConversationLastMessageAtChanged(conversationId, message.createdAt)
        // A non-blank body gives a text preview; otherwise any attachment ids give an attachment
        // preview. For example, body "  " with one attachment id yields AttachmentPreview, and a
        // message with neither leaves the preview unchanged.
        val preview = message.body?.takeIf { it.isNotBlank() }?.let(::TextPreview)
            ?: AttachmentPreview(message.direction).takeIf { !message.attachmentIds.isNullOrEmpty() }
        preview?.let { listenerManager.onPreviewChanged(conversationId, it) }
        // Customer messages stop here; only agent messages reach the join check and the delivery
        // receipt.
        if (message.direction != KusChatMessageDirection.AGENT) return
        val agent = message.sentByUser
        // add is called only when the agent is known and returns false for a repeated key, so a
        // second message from the same agent triggers no new join.
        if (agent != null && agentsSeen.add("$conversationId/${message.sentById}")) {
            listenerManager.onAgentJoined(conversationId, agent)
        }
        chatMessageRepository.markAsDelivered(conversationId, listOf(message))
    }
}
