/*
 * Declares the chat contract as three groups of members: suspend functions that carry out one-shot
 * operations and return a KusResult, non-suspending functions that return LiveData streams, and
 * methods that register and remove KusChatListener instances. Callers run the suspend operations,
 * such as createConversation or sendMessageWithAttachments, from a coroutine. The observe methods
 * hand back LiveData that UI code can watch with its lifecycle.
 */
package com.dranebex.core.providers

import androidx.lifecycle.LiveData
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.pubnub.KusPresenceEvent

interface KusChatProvider {
    suspend fun init(): KusResult<Boolean>
    /**
     * Both lists are nullable and the last two parameters default to null, so a caller can pass
     * only messages or only attachments. The result pairs the conversation with a list of chat
     * messages.
     */
    suspend fun createConversation(messages: List<String>?, attachments: List<KusUploadAttachment>?, messageAction: KusMessageAction? = null, lastDeflectionData: KusKbLastDeflectionData? = null): KusResult<Pair<KusConversation, List<KusChatMessage>>>
    suspend fun getConversation(conversationId: String): KusResult<KusConversation>
    suspend fun fetchConversation(conversationId: String): KusResult<KusConversation>
    suspend fun fetchConversations(page: Int, pageSize: Int): KusResult<List<KusConversation>>
    /**
     * The element type is Any, unlike getInitialMessages, so callers must type-check each item
     * rather than assume it is a KusChatMessage.
     */
    suspend fun fetchChatMessages(conversationId: String, page: Int, pageSize: Int): KusResult<List<Any>>
    suspend fun getInitialMessages(): KusResult<List<KusChatMessage>>
    /**
     * body is nullable and isFirstMessage defaults to false, so a follow-up message needs no flag.
     */
    suspend fun sendMessageWithAttachments(
        body: String?,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>?,
        conversationId: String,
        isFirstMessage: Boolean = false,
        lastDeflectionData: KusKbLastDeflectionData? = null
    ): KusResult<KusChatMessage>
    suspend fun describeCustomer(describeAttributes: KusCustomerDescribeAttributes): KusResult<Boolean>
    suspend fun overrideBusinessSchedule(scheduleId: String): KusResult<KusSchedule>
    suspend fun isChatAvailable(): KusResult<KusChatAvailability>
    suspend fun describeConversation(conversationId: String, customAttributes: Map<String, Any>): KusResult<Boolean>
    /**
     * Takes two separate ids, the satisfaction record's and the conversation's, together with the
     * response body.
     */
    suspend fun submitSatisfactionForm(
        conversationSatisfactionId: String,
        response: KusSatisfactionNetworkPostBody,
        conversationId: String
    ): KusResult<KusSatisfaction>
    suspend fun getChatSettings(): KusResult<KusChatSetting>
    suspend fun sendTypingStatus(conversationId: String, typingStatus: KusTypingStatus): KusResult<Boolean>
    /**
     * Returns Unit rather than a KusResult, so callers get no result to inspect from this call.
     */
    suspend fun markRead(conversationId: String)
    fun observeUnreadCount(): LiveData<Int>
    suspend fun logIn(jwtToken: String): KusResult<KusIdentifiedCustomer>
    /**
     * Not a suspend function, unlike logIn, so it can be called outside a coroutine.
     */
    fun logOut()
    suspend fun endConversation(conversationId: String): KusResult<KusConversation>
    /**
     * A listener added here is removed either on its own through removeChatListener or together
     * with the rest through removeAllListeners.
     */
    fun addChatListener(listener: KusChatListener)
    fun removeChatListener(listener: KusChatListener)
    fun removeAllListeners()
    fun observeActiveConversationIds(): LiveData<Set<String>>
    fun sendPresenceActivity(presence: KusPresenceEvent)
    fun observeConversation(): LiveData<KusResult<KusConversation>>
    /**
     * conversationId is nullable here and in observeTypingIndicator. Items are typed Any, as in
     * fetchChatMessages.
     */
    fun observeChatMessages(conversationId: String?): LiveData<KusResult<List<Any>>>
    /**
     * The LiveData value itself is nullable, so observers must handle a null indicator.
     */
    fun observeTypingIndicator(conversationId: String?): LiveData<KusTypingIndicator?>
}
