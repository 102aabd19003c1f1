/*
 * Implements KusChatProvider on top of the repositories, the chat API and the realtime service.
 * Realtime events reach stateListener, which updates the cached conversation, the per-conversation
 * message lists, typing indicators, unread counts and active ids, and the observe methods expose
 * those caches as LiveData. init loads the tracking token and settings and, when chat is enabled,
 * subscribes and seeds unread counts and active ids. logIn clears the caches when the customer
 * changes, and logOut tears everything down.
 */
package com.dranebex.core.providers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.DranebexCore
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.listeners.KusListenerManager
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusIdentityPostBody
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.repository.chat.KusAssistantRepository
import com.dranebex.core.repository.chat.KusChatMessageRepository
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.repository.chat.KusUserRepository
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * The chat provider: each call goes to the repositories and the realtime service, and what it learns
 * (conversations, messages, typing, unread counts, active ids) is kept in LiveData for the screens.
 */
@Suppress("TooManyFunctions")
internal class KusChatProviderImpl(
    private val service: KusClientChatApi,
    private val trackingTokenRepository: KusTrackingTokenRepository,
    private val chatSettingRepository: KusChatSettingRepository,
    private val conversationRepository: KusConversationRepository,
    private val chatMessageRepository: KusChatMessageRepository,
    private val assistantRepository: KusAssistantRepository,
    private val userRepository: KusUserRepository,
    private val listenerManager: KusListenerManager,
    private val pubnubService: KusPubnubApi,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusChatProvider {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; only logOut launches work
     * on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    /**
     * Holds the latest conversation from a successful get or fetch, or from a change event.
     */
    private val conversation = MutableLiveData<KusResult<KusConversation>>()
    /**
     * Items are KusChatMessage or KusSatisfaction. addMessage rewrites a list while holding a lock
     * on this map.
     */
    private val messages = ConcurrentHashMap<String, List<Any>>()
    /**
     * One LiveData per conversation id, created on first use and kept so that producers and
     * observers share the same object.
     */
    private val messagesLiveData = ConcurrentHashMap<String, MutableLiveData<KusResult<List<Any>>>>()
    private val typingLiveData = ConcurrentHashMap<String, MutableLiveData<KusTypingIndicator?>>()
    /**
     * Per-conversation counts, whose sum unreadCount holds.
     */
    private val unreadCounts = ConcurrentHashMap<String, Int>()
    private val unreadCount = MutableLiveData(0)
    /**
     * Ids of conversations seen as active. activeConversationIds receives a copy after each
     * change, so observers never hold the mutable set.
     */
    private val activeIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val activeConversationIds = MutableLiveData<Set<String>>(emptySet())

    /**
     * Keeps the caches in step with events. Ending a conversation marks it inactive, while
     * unending or creating one marks it active, and ending the assistant leaves that state
     * unchanged. Messages and satisfaction events go into the message list; joins, previews,
     * customer merges and last-message times are ignored here. Registered in init and again after
     * removeAllListeners.
     */
    private val stateListener = object : KusChatListener {
        override fun onAssistantEnded(conversation: KusConversation) = conversationChanged(conversation)
        override fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) =
            addMessage(conversationId, chatMessage)
        override fun onConversationEnded(conversation: KusConversation) = conversationChanged(conversation, false)
        // The source is deactivated before the target is activated, so the target's state is the
        // one posted last.
        override fun onConversationMerged(source: KusConversation, target: KusConversation) {
            conversationChanged(source, false)
            conversationChanged(target, true)
        }
        override fun onConversationUnended(conversation: KusConversation) = conversationChanged(conversation, true)
        override fun onCustomerMerged(customerId: String) = Unit
        override fun onAgentJoined(conversationId: String, agent: KusUser) = Unit
        override fun onConversationCreated(conversation: KusConversation) = conversationChanged(conversation, true)
        override fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator) {
            typingLiveData(conversationId).postValue(typingIndicator)
        }
        override fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction) =
            addMessage(conversationId, satisfaction)
        override fun onUnreadCountChange(conversationId: String, unreadCount: Int) {
            unreadCounts[conversationId] = unreadCount
            // The total is recomputed from all stored counts: with {a: 2, b: 3}, setting b to 0
            // posts 2.
            this@KusChatProviderImpl.unreadCount.postValue(unreadCounts.values.sum())
        }
        override fun onPreviewChanged(conversationId: String, preview: KusConversationPreview) = Unit
        override fun onConversationLastMessageAtChanged(conversationId: String, lastMessageAt: Long) = Unit
    }

    init {
        listenerManager.addChatListener(stateListener)
    }

    override suspend fun init(): KusResult<Boolean> = withContext(ioDispatcher) {
        // A token is fetched only when none is stored. A customer id is still required afterwards,
        // and without one init fails.
        if (trackingTokenRepository.getToken() == null) trackingTokenRepository.fetchTT()
        trackingTokenRepository.getCustomerId()
            ?: return@withContext KusResult.Error(KusApplicationException("Error while fetching the tracking token"))
        // A settings result that is neither success nor error counts as not loaded and ends init
        // with an error.
        val settings = when (val result = chatSettingRepository.getChatSettings()) {
            is KusResult.Success -> result.data
            is KusResult.Error -> return@withContext result
            else -> return@withContext KusResult.Error(KusApplicationException("Chat settings not loaded"))
        }
        // Realtime setup runs only when chat is enabled and the subscription succeeds. Otherwise
        // init still reports success, with no unread counts or active ids seeded.
        if (settings.enabled && pubnubService.initAndSubscribe()) {
            pubnubService.fetchUnreadCountMap()?.forEach { (id, count) ->
                listenerManager.chatProviderUnreadCountChange(id, count)
            }
            // Active channel names are converted to conversation ids. A failed fetch leaves
            // activeIds as it was.
            pubnubService.fetchActiveChannelList().dataOrNull?.let { channels ->
                activeIds.addAll(channels.map(pubnubService::channelIdFromChannelName))
                activeConversationIds.postValue(activeIds.toSet())
            }
        }
        KusResult.Success(true)
    }

    override suspend fun createConversation(
        messages: List<String>?,
        attachments: List<KusUploadAttachment>?,
        messageAction: KusMessageAction?,
        lastDeflectionData: KusKbLastDeflectionData?
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>> {
        val settings = chatSettingRepository.getChatSettings().dataOrNull
            ?: return KusResult.Error(KusApplicationException("Error while creating conversation. Chat settings not found"))
        // The title is the action's display text, else the first message, else an empty string.
        val title = messageAction?.displayText ?: messages?.firstOrNull().orEmpty()
        // A brand id in the core options takes precedence over the one in the settings.
        val brandId = DranebexCore.dranebexOptions?.brandId ?: settings.brandId
        val conversation = when (val result = conversationRepository.createConversation(title, settings.assistantId(), brandId)) {
            is KusResult.Success -> result.data
            is KusResult.Error -> return result
            else -> return KusResult.Error(KusApplicationException("Error while creating conversation"))
        }
        // Subscribes to every channel of the new conversation before any message is sent, so its
        // realtime events reach this client.
        conversation.channelInfo.data.channels.forEach { pubnubService.subscribeChannel(it.name) }
        listenerManager.chatProviderConversationCreated(conversation)

        // With no messages, one send without a body is made when there are attachments or an
        // action. Otherwise nothing is sent and the returned list is empty.
        val bodies: List<String?> = messages.orEmpty()
            .ifEmpty { if (attachments.isNullOrEmpty() && messageAction == null) emptyList() else listOf(null) }
        // Only the first send carries the action, attachments, deflection data and the
        // first-message flag: for ["Hi", "Order 12"] with two attachments, "Hi" goes with both
        // attachments and "Order 12" goes alone. A return inside this inline lambda leaves
        // createConversation at the first failed send, while the conversation already created
        // stays in place.
        val sent = bodies.mapIndexed { index, body ->
            val first = index == 0
            when (val result = sendMessageWithAttachments(
                body,
                messageAction.takeIf { first },
                attachments.takeIf { first },
                conversation.id,
                isFirstMessage = first,
                lastDeflectionData = lastDeflectionData.takeIf { first }
            )) {
                is KusResult.Success -> result.data
                is KusResult.Error -> return result
                else -> return KusResult.Error(KusApplicationException("Error while sending first messages"))
            }
        }
        return KusResult.Success(conversation to sent)
    }

    /**
     * Both this method and fetchConversation post only successful results to the conversation
     * LiveData.
     */
    override suspend fun getConversation(conversationId: String): KusResult<KusConversation> =
        conversationRepository.getConversation(conversationId).also(::postConversation)

    override suspend fun fetchConversation(conversationId: String): KusResult<KusConversation> =
        conversationRepository.fetchConversation(conversationId).also(::postConversation)

    override suspend fun fetchConversations(page: Int, pageSize: Int): KusResult<List<KusConversation>> {
        val result = conversationRepository.fetchConversations(page, pageSize)
        // When the settings say noHistory, the page keeps only conversations in activeIds: [a, b,
        // c] with active {b} gives [b]. Failures, noHistory false and unavailable settings all
        // return the page unfiltered.
        if (result !is KusResult.Success || chatSettingRepository.getChatSettings().dataOrNull?.noHistory != true) {
            return result
        }
        return KusResult.Success(result.data.filter { it.id in activeIds })
    }

    /**
     * A successful page replaces the whole cached list for the conversation, and the result, error
     * or not, is posted to its LiveData.
     */
    override suspend fun fetchChatMessages(conversationId: String, page: Int, pageSize: Int): KusResult<List<Any>> =
        chatMessageRepository.fetchChatMessages(conversationId, page, pageSize).also { result ->
            if (result is KusResult.Success) messages[conversationId] = result.data
            messagesLiveData(conversationId).postValue(result)
        }

    override suspend fun getInitialMessages(): KusResult<List<KusChatMessage>> {
        // No assistant id, or settings that are neither success nor error, yield an empty success.
        // A settings error is returned as it is.
        val assistantId = when (val settings = chatSettingRepository.getChatSettings()) {
            is KusResult.Success -> settings.data.assistantId() ?: return KusResult.Success(emptyList())
            is KusResult.Error -> return settings
            else -> return KusResult.Success(emptyList())
        }
        return when (val assistant = assistantRepository.getAssistant(assistantId)) {
            is KusResult.Success -> KusResult.Success(assistant.data.messages)
            is KusResult.Error -> assistant
            else -> KusResult.Success(emptyList())
        }
    }

    override suspend fun sendMessageWithAttachments(
        body: String?,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>?,
        conversationId: String,
        isFirstMessage: Boolean,
        lastDeflectionData: KusKbLastDeflectionData?
    ): KusResult<KusChatMessage> {
        // Attachments are uploaded first, and a failed upload returns before anything is posted.
        // An upload result that is neither success nor error sends the message without
        // attachments.
        val uploaded: List<KusChatAttachment>? = if (attachments.isNullOrEmpty()) null else {
            when (val result = chatMessageRepository.uploadAttachments(attachments)) {
                is KusResult.Success -> result.data
                is KusResult.Error -> return result
                else -> null
            }
        }
        // The assistant path needs both a conversation in assistant mode and an assistant id in
        // the settings. Otherwise the message goes through the regular chat path.
        val inAssistantMode = conversationRepository.getConversation(conversationId).dataOrNull?.isInAssistantMode == true
        val assistantId = if (inAssistantMode) chatSettingRepository.getChatSettings().dataOrNull?.assistantId() else null
        val result = if (assistantId != null) {
            // A null body is sent as an empty string, and a successful post is transformed the
            // same way realtime messages are.
            when (val posted = assistantRepository.postAssistantMessage(
                body.orEmpty(), messageAction, conversationId, assistantId, isFirstMessage, lastDeflectionData, uploaded
            )) {
                is KusResult.Success -> chatMessageRepository.transformMessage(conversationId, posted.data)
                else -> posted
            }
        } else {
            // An action's display text replaces the body, and its value travels as the payload.
            chatMessageRepository.sendMessageWithAttachment(
                message = messageAction?.displayText ?: body,
                payload = messageAction?.value,
                attachments = uploaded,
                conversationId = conversationId
            )
        }
        // Adding the sent message replaces any item with the same id, so a later realtime copy
        // with that id replaces it instead of appearing twice.
        if (result is KusResult.Success) addMessage(conversationId, result.data)
        return result
    }

    override suspend fun describeCustomer(describeAttributes: KusCustomerDescribeAttributes): KusResult<Boolean> =
        withContext(ioDispatcher) {
            // Exceptions from the call are logged and become KusResult.Error.
            try {
                service.describeCustomer(describeAttributes)
                KusResult.Success(true)
            } catch (e: Exception) {
                KusLog.kusLogError("Error while describing customer", e)
                KusResult.Error(e)
            }
        }

    override suspend fun overrideBusinessSchedule(scheduleId: String): KusResult<KusSchedule> =
        chatSettingRepository.fetchBusinessSchedule(scheduleId)

    override suspend fun isChatAvailable(): KusResult<KusChatAvailability> = chatSettingRepository.isChatAvailable()

    override suspend fun describeConversation(
        conversationId: String,
        customAttributes: Map<String, Any>
    ): KusResult<Boolean> = conversationRepository.describeConversation(conversationId, customAttributes)

    override suspend fun submitSatisfactionForm(
        conversationSatisfactionId: String,
        response: KusSatisfactionNetworkPostBody,
        conversationId: String
    ): KusResult<KusSatisfaction> = withContext(ioDispatcher) {
        val satisfaction = try {
            service.submitSatisfactionResponse(conversationSatisfactionId, response)
        } catch (e: Exception) {
            KusLog.kusLogError("Error while submitting satisfaction response", e)
            return@withContext KusResult.Error(e)
        }
        // The rating is published only when the conversation channel is known; without the channel
        // the method still returns success.
        conversationChannel(conversationId)?.let { pubnubService.addSatisfactionRating(satisfaction, it) }
        listenerManager.chatProviderSatisfactionSubmitted(conversationId, satisfaction)
        KusResult.Success(satisfaction)
    }

    override suspend fun getChatSettings(): KusResult<KusChatSetting> = chatSettingRepository.getChatSettings()

    override suspend fun sendTypingStatus(conversationId: String, typingStatus: KusTypingStatus): KusResult<Boolean> =
        chatMessageRepository.sendTypingStatus(conversationId, typingStatus)

    override suspend fun markRead(conversationId: String) {
        val channel = conversationChannel(conversationId) ?: return
        // The receipt goes to the conversation channel's name with its first three characters
        // replaced by "ext-meta", so "abc-42" becomes "ext-meta-42". A name shorter than three
        // characters makes replaceRange throw.
        pubnubService.storeReadReceipt(channel.replaceRange(0, 3, "ext-meta").toString())
        listenerManager.chatProviderUnreadCountChange(conversationId, 0)
    }

    override fun observeUnreadCount(): LiveData<Int> = unreadCount

    override suspend fun logIn(jwtToken: String): KusResult<KusIdentifiedCustomer> = withContext(ioDispatcher) {
        // Read before identify so that a change of customer can be detected afterwards.
        val oldCustomerId = trackingTokenRepository.getCustomerId()
        // A failed identify returns at once, leaving the token and all cached state untouched.
        val customer = try {
            service.identify(KusIdentityPostBody(jwtToken))
        } catch (e: Exception) {
            KusLog.kusLogError("Error while logging in", e)
            return@withContext KusResult.Error(e)
        }
        // The tracking token is refreshed after every successful identify, before the new customer
        // id is stored.
        trackingTokenRepository.fetchTT()
        val customerId = customer.customerId
        if (customerId != null) {
            trackingTokenRepository.setCustomerId(customerId)
            // A different customer clears every cache and is reported as a merge, while the same
            // id keeps the state. A null id changes nothing here.
            if (customerId != oldCustomerId) {
                clearCustomerState()
                listenerManager.chatProviderCustomerMerged(customerId)
            }
        }
        // Realtime is set up again on every successful login, whatever the customer id, and its
        // result is not checked.
        pubnubService.initAndSubscribe()
        KusResult.Success(customer)
    }

    override fun logOut() {
        // Realtime teardown runs in the background, while the local clears below happen at once
        // without waiting for it.
        scope.launch {
            pubnubService.deregisterDeviceForPushNotifications()
            pubnubService.resetPubnub()
        }
        trackingTokenRepository.clear()
        chatSettingRepository.clear()
        clearCustomerState()
    }

    /**
     * Only a successful end marks the conversation inactive and posts it.
     */
    override suspend fun endConversation(conversationId: String): KusResult<KusConversation> =
        conversationRepository.endConversation(conversationId).also { result ->
            if (result is KusResult.Success) conversationChanged(result.data, false)
        }

    override fun addChatListener(listener: KusChatListener) = listenerManager.addChatListener(listener)

    override fun removeChatListener(listener: KusChatListener) = listenerManager.removeChatListener(listener)

    /**
     * The provider's own listener is added back after clearing so that its caches keep updating.
     */
    override fun removeAllListeners() {
        listenerManager.clear()
        listenerManager.addChatListener(stateListener)
    }

    override fun observeActiveConversationIds(): LiveData<Set<String>> = activeConversationIds

    override fun sendPresenceActivity(presence: KusPresenceEvent) = pubnubService.sendPresenceActivity(presence)

    override fun observeConversation(): LiveData<KusResult<KusConversation>> = conversation

    /**
     * Without an id, a new unattached LiveData is returned, and it never receives a value.
     */
    override fun observeChatMessages(conversationId: String?): LiveData<KusResult<List<Any>>> =
        conversationId?.let(::messagesLiveData) ?: MutableLiveData()

    override fun observeTypingIndicator(conversationId: String?): LiveData<KusTypingIndicator?> =
        conversationId?.let(::typingLiveData) ?: MutableLiveData()

    private fun messagesLiveData(conversationId: String) =
        messagesLiveData.getOrPut(conversationId) { MutableLiveData() }

    private fun typingLiveData(conversationId: String) =
        typingLiveData.getOrPut(conversationId) { MutableLiveData() }

    /**
     * Returns the name of the first channel whose type is the conversation type, or null when the
     * conversation is unknown or has no such channel.
     */
    private suspend fun conversationChannel(conversationId: String): String? =
        conversationRepository.getConversation(conversationId).dataOrNull
            ?.channelInfo?.data?.channels?.firstOrNull { it.type == KusChannelType.CONVERSATION.value }?.name

    private fun postConversation(result: KusResult<KusConversation>) {
        if (result is KusResult.Success) conversation.postValue(result)
    }

    /**
     * The repository and the conversation LiveData are always updated. A null active skips the
     * active-id set and its post.
     */
    private fun conversationChanged(changed: KusConversation, active: Boolean? = null) {
        conversationRepository.addOrReplace(changed)
        conversation.postValue(KusResult.Success(changed))
        when (active) {
            true -> activeIds.add(changed.id)
            false -> activeIds.remove(changed.id)
            null -> return
        }
        activeConversationIds.postValue(activeIds.toSet())
    }

    /**
     * Adds a message, or the satisfaction form, to the conversation's list; an item with a known id
     * replaces the old one.
     */
    private fun addMessage(conversationId: String, item: Any) {
        // The read, filter and write happen under one lock, so two items added at the same time
        // cannot drop each other. The LiveData post happens after the lock is released.
        val list = synchronized(messages) {
            val old = messages[conversationId].orEmpty()
            // A satisfaction removes every earlier satisfaction in the list, and the new item
            // always goes at the end: [m1, s, m2] plus s2 gives [m1, m2, s2].
            val kept = when (item) {
                is KusChatMessage -> old.filterNot { it is KusChatMessage && it.id == item.id }
                else -> old.filterNot { it is KusSatisfaction }
            }
            (kept + item).also { messages[conversationId] = it }
        }
        messagesLiveData(conversationId).postValue(KusResult.Success(list))
    }

    /**
     * Empties the repositories and local maps and resets both counters. The per-conversation
     * message and typing LiveData objects stay in place, so existing observers remain attached.
     */
    private fun clearCustomerState() {
        assistantRepository.clear()
        chatMessageRepository.clear()
        conversationRepository.clear()
        userRepository.clear()
        messages.clear()
        unreadCounts.clear()
        activeIds.clear()
        unreadCount.postValue(0)
        activeConversationIds.postValue(emptySet())
    }
}
