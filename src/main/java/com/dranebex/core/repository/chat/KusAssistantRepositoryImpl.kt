/*
 * Talks to the chat assistant backend through KusClientChatApi: the assistant definition is
 * fetched once and kept, and each outgoing message is turned into a post body that carries the
 * assistant's setup fields only on the first message of a conversation. Network calls run on the
 * IO dispatcher, and their failures come back as KusResult.Error rather than being thrown; only
 * the input check at the start of sending throws. The stored assistant stays on the instance until
 * clear resets it, so later lookups reuse the first successful fetch.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.exception.KusConversationClosedException
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusAssistantInitNetworkPostBody
import com.dranebex.core.models.chat.KusAssistantMessageNetworkPostBody
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class KusAssistantRepositoryImpl(
    private val service: KusClientChatApi,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : KusAssistantRepository {
    /**
     * Only a successful fetch is stored here, so a failed lookup is tried again on the next call.
     */
    private var assistant: KusResult<KusAssistant>? = null

    /**
     * After this, the next getAssistant call goes back to the network.
     */
    override fun clear() {
        assistant = null
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun fetchAssistant(assistantId: String): KusResult<KusAssistant> =
        withContext(ioDispatcher) {
            // Return the cached value if it exists instead of performing a
            // second network call.
            assistant?.let { return@withContext it }
            try {
                KusLog.kusLogDebug("Fetching Chat Assistant from server")
                val body = KusAssistantInitNetworkPostBody(assistant = assistantId)
                // The Success is stored before it is returned, so later calls skip the request.
                KusResult.Success(service.getAssistant(body)).also {
                    assistant = it
                }
            } catch (exception: Exception) {
                KusLog.kusLogError("Error while fetching Chat Assistant from server", exception)
                KusResult.Error(exception)
            }
        }

    /**
     * Checks the stored value before switching dispatchers; fetchAssistant checks it again once on
     * the IO dispatcher.
     */
    override suspend fun getAssistant(assistantId: String): KusResult<KusAssistant> =
        assistant ?: fetchAssistant(assistantId)

    override suspend fun postAssistantMessage(
        body: String,
        messageAction: KusMessageAction?,
        conversationId: String,
        assistantId: String,
        isInitialMessage: Boolean,
        lastDeflectionData: KusKbLastDeflectionData?,
        attachments: List<KusChatAttachment>?
    ): KusResult<KusChatMessage> {
        // Throws only when both are missing at once: a blank body with conversationId "c1" goes
        // on, as does body "hi" with an empty conversationId.
        if (body.isBlank() && conversationId.isEmpty()) {
            throw KusApplicationException(
                "Error sending assistant message. ConversationId or Message cannot be null or empty"
            )
        }
        // A failed assistant lookup is turned into an Error that names the id, without throwing.
        val assistantResult = getAssistant(assistantId).dataOrNull
            ?: return KusResult.Error(
                KusApplicationException("Error while sending message to Assistant - Assitant with id $assistantId not found")
            )
        // When an action is given, its display text replaces the typed body and its value is sent
        // as the payload.
        val displayText = messageAction?.displayText ?: body
        val value = messageAction?.value
        // For any message after the first, the assistant id, dialog, node and initial messages are
        // all null, so the server gets only the session, text, deflection data, payload and
        // attachment ids.
        val assistantIdResult = if (isInitialMessage) assistantResult.id else null
        val dialog = if (isInitialMessage) assistantResult.dialog else null
        val node = if (isInitialMessage) assistantResult.node else null
        val initialMessages = if (isInitialMessage) assistantResult.initialMessages else null
        val attachmentIds = attachments?.map { it.id }

        val postBody = KusAssistantMessageNetworkPostBody(
            assistant = assistantIdResult,
            dialog = dialog,
            node = node,
            initialMessages = initialMessages,
            session = conversationId,
            body = displayText,
            lastDeflection = lastDeflectionData,
            payload = value,
            attachments = attachmentIds
        )

        return withContext(ioDispatcher) {
            try {
                // The request carries only attachment ids, so the caller's attachment objects are
                // set back onto the returned message.
                service.postAssistantMessage(body = postBody)
                    .apply { this.attachments = attachments }
                    .let { KusResult.Success(it) }
            } catch (exception: HttpException) {
                // 423 Locked: the conversation is already closed
                if (exception.code() == 423) {
                    KusLog.kusLogError("Error while sending message to Assistant, conversation is already closed", exception)
                    // The HttpException is replaced by KusConversationClosedException, so callers
                    // can tell a closed conversation apart from other HTTP errors.
                    KusResult.Error(KusConversationClosedException("Error while sending message to Assistant, conversation is already closed"))
                } else {
                    KusLog.kusLogError("Error while sending message to Assistant", exception)
                    KusResult.Error(exception)
                }
            } catch (exception: Exception) {
                KusLog.kusLogError("Error while sending message to Assistant", exception)
                KusResult.Error(exception)
            }
        }
    }
}
