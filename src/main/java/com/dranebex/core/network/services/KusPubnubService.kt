package com.dranebex.core.network.services

import android.content.Context
import android.util.Log
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.DranebexCore
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusReadReceipt
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.models.pubnub.asChatMessage
import com.dranebex.core.models.pubnub.asList
import com.dranebex.core.models.pubnub.asListOfClosedConversation
import com.dranebex.core.models.pubnub.asMapOfChannelWithTimeToken
import com.dranebex.core.network.api.KusPubNubAuthBody
import com.dranebex.core.network.api.KusPubnubDranebexApi
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.utils.helpers.KusSharedPreferences
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.Endpoint
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.enums.PNLogVerbosity
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.enums.PNReconnectionPolicy
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.models.consumer.PNBoundedPage
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.message_actions.PNMessageAction
import com.squareup.moshi.Moshi
import java.util.Calendar
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * UUID used for system-originated PubNub identity.
 */
internal const val KUS_PUBNUB_SYSTEM_UUID = "system"

internal class KusPubnubService(
    private val context: Context,
    private val moshi: Moshi,
    private val trackingTokenRepository: KusTrackingTokenRepository,
    private val chatSettingRepository: KusChatSettingRepository,
    private val service: KusPubnubDranebexApi,
    internal val sharedPreferences: KusSharedPreferences,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusPubnubApi {

    private var _orgId: String? = null
    private var _customerId: String? = null
    private lateinit var _pubnub: PubNub
    internal lateinit var _pushNotificationPubnub: List<PubNub>

    private var isSubscribedToPresenceChannel = false
    private var isInitialised = false
    private var uuid = KUS_PUBNUB_SYSTEM_UUID

    private fun channelGroupName() = "ext-convo-group-$_orgId.cust-$_customerId"

    private fun presenceChannelName() = "shrd-cust-$_orgId.cust-$_customerId"

    internal fun pushChannelName() = "ext-push-$_orgId.cust-$_customerId"

    // Public APIs

    override suspend fun addSatisfactionRating(satisfaction: KusSatisfaction, channelName: String) {
        withContext(ioDispatcher) {
            try {
                val adapter = moshi.adapter(Any::class.java)
                val data = adapter.toJsonValue(satisfaction.rawJson)
                if (data != null) {
                    KusLog.kusLogDebug("Publishing csat rating to pubnub $satisfaction")
                    val endpoint = _pubnub.publish(message = data, channel = channelName)
                    endpoint.await()
                } else {
                    KusLog.kusLogError("Error while posting satisfaction to pubnub. Error serializing satisfaction json")
                }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while posting satisfaction to pubnub", e)
            }
        }
    }

    override fun channelIdFromChannelName(channelName: String) = channelName.substringAfter(".convo-")

    override suspend fun checkOrSubscribe() {
        if (!isInitialised) {
            initAndSubscribe()
        }
    }

    override suspend fun deregisterDeviceForPushNotifications(): KusResult<Boolean> {
        val isPushNotificationEnabled = when (val chatSetting = chatSettingRepository.getChatSettings()) {
            is KusResult.Success -> chatSetting.data.isPushNotificationEnabled
            else -> false
        }
        if (isPushNotificationEnabled) {
            return if (::_pushNotificationPubnub.isInitialized) {
                sharedPreferences.currentDeviceToken?.let { deviceToken ->
                    withContext(ioDispatcher) {
                        try {
                            _pushNotificationPubnub.forEach { pubnub ->
                                pubnub.removePushNotificationsFromChannels(
                                    pushType = PNPushType.FCM,
                                    channels = listOf(pushChannelName()),
                                    deviceId = deviceToken,
                                ).await()
                            }
                            KusResult.Success(true)
                        } catch (e: Exception) {
                            KusLog.kusLogError("Error while deregistering device for push notifications", e)
                            KusResult.Error(e)
                        }
                    }
                } ?: KusResult.Error(KusApplicationException("Device token not found"))
            } else {
                KusResult.Error(KusApplicationException("Device deregistration will complete once Pubnub is initialised"))
            }
        }
        return KusResult.Error(KusApplicationException("Push notification is not enabled in org"))
    }

    override suspend fun fetchActiveChannelList(): KusResult<List<String>> = withContext(ioDispatcher) {
        val finalChannelList = mutableListOf<String>()
        try {
            val conversationChannelList = fetchAllChannelList()
            if (conversationChannelList is KusResult.Success) {
                finalChannelList.addAll(conversationChannelList.data)
            }

            val metaTypeHistoryEndpoint = _pubnub.history(customerMetaChannelName())
            val result = metaTypeHistoryEndpoint.await()
            val closedConversations = result?.asListOfClosedConversation()
            val closedChannelList = mutableListOf<String>()
            closedConversations?.forEach { kusConversation ->
                val conversationChannelName = kusConversation.channelInfo.data.channels.firstOrNull { channel -> channel.type == KusChannelType.CONVERSATION.value }?.name
                conversationChannelName?.let { closedChannelList.add(it) }
            }
            finalChannelList.removeAll(closedChannelList)
            if (finalChannelList.isNotEmpty()) {
                KusResult.Success(finalChannelList)
            } else {
                KusResult.Error(KusApplicationException("Error while fetching active channel list from pubnub"))
            }
        } catch (e: Exception) {
            KusLog.kusLogError("Error while fetching active channel list from pubnub", e)
            KusResult.Error(KusApplicationException("Error while fetching active channel list from pubnub"))
        }
    }

    override suspend fun fetchAllChannelList(): KusResult<List<String>> = withContext(ioDispatcher) {
        try {
            val endpoint = _pubnub.listChannelsForChannelGroup(channelGroupName())
            val result = endpoint.await() ?: return@withContext KusResult.Error(KusApplicationException("Error while fetching channel list from pubnub"))
            KusResult.Success(result.channels)
        } catch (e: Exception) {
            KusLog.kusLogError("Error while fetching channel list from pubnub", e)
            KusResult.Error(KusApplicationException("Error while fetching channel list from pubnub"))
        }
    }

    override suspend fun fetchMessagesWithoutDeliveryAction(channelName: String): Pair<String, List<KusChatMessage>>? {
        return withContext(ioDispatcher) {
            try {
                val endpoint = _pubnub.fetchMessages(channels = listOf(channelName), includeMessageActions = true)
                val result = endpoint.await() ?: return@withContext null
                val messages = result.channels.entries.firstOrNull()?.value?.filter {
                    it.actions.isNullOrEmpty()
                }?.map {
                    it.asChatMessage()
                } ?: return@withContext null

                val channelId = channelIdFromChannelName(channelName)
                // return only messages which have not receive delivery receipts (aka agent messages)
                return@withContext Pair(channelId, messages.filterNotNull().filter { it.direction == KusChatMessageDirection.AGENT })
            } catch (e: Exception) {
                KusLog.kusLogError("Error while marking message as delivered in pubnub", e)
                null
            }
        }
    }

    override suspend fun fetchUnreadCountMap(): Map<String, Int>? {
        return withContext(ioDispatcher) {
            if (!isInitialised) return@withContext null

            try {
                KusLog.kusLogPubnub("Fetching unread count")
                val channelList = mutableListOf<String>()
                val chatSetting = chatSettingRepository.getChatSettings()
                if (chatSetting.dataOrNull?.noHistory == true) {
                    fetchActiveChannelList().dataOrNull?.let { channelList.addAll(it) }
                } else {
                    fetchAllChannelList().dataOrNull?.let { channelList.addAll(it) }
                }
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.MONTH, -1)
                val startTimeToken = calendar.timeInMillis * 10_000

                val relevantMessagesEndpoint = _pubnub.fetchMessages(channels = channelList.map { metaChannelNameFromChannelName(it) }, page = PNBoundedPage(end = startTimeToken, limit = 3))
                val result = relevantMessagesEndpoint.await()
                val channelTimeTokenMap = result?.asMapOfChannelWithTimeToken(_customerId!!) ?: return@withContext null

                if (channelTimeTokenMap.isNotEmpty()) {
                    val unreadCountEndPoint = _pubnub.messageCounts(channelTimeTokenMap.keys.toList(), channelTimeTokenMap.values.toList())
                    val response = unreadCountEndPoint.await()
                    return@withContext response?.channels?.map {
                        val channelId = channelIdFromChannelName(it.key)
                        channelId to it.value.toInt()
                    }?.toMap()
                } else return@withContext null
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching unread message counts", e)
                null
            }
        }
    }

    override suspend fun getChatHistory(channelName: String): KusResult<List<Any>> {
        return withContext(ioDispatcher) {
            try {
                val endpoint = _pubnub.history(channel = channelName, includeTimetoken = true)
                val result = endpoint.await()
                var data = emptyList<Any>()
                result?.let {
                    data = it.asList()
                }
                return@withContext KusResult.Success(data)
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching chat history", e)
                return@withContext KusResult.Error(e)
            }
        }
    }

    override suspend fun initAndSubscribe(): Boolean {
        return withContext(ioDispatcher) {
            resetPubnub()
            val chatSetting = chatSettingRepository.getChatSettings().dataOrNull ?: return@withContext false
            if (!shouldInitialisePubnub(chatSetting)) {
                return@withContext false
            }
            initializePubnub(chatSetting)
        }
    }

    override suspend fun markAsDelivered(messageTimeToken: Long, channelName: String) {
        withContext(ioDispatcher) {
            try {
                val messageAction = PNMessageAction(
                    type = "delivery",
                    value = "success",
                    messageTimetoken = messageTimeToken,
                )
                val endpoint = _pubnub.addMessageAction(channel = channelName, messageAction = messageAction)
                endpoint.await()
            } catch (e: Exception) {
                KusLog.kusLogError("Error while marking message as delivered in pubnub", e)
            }
        }
    }

    override suspend fun registerDeviceToken(deviceToken: String): KusResult<Boolean> {
        val isPushNotificationEnabled = when (val chatSetting = chatSettingRepository.getChatSettings()) {
            is KusResult.Success -> chatSetting.data.isPushNotificationEnabled
            else -> false
        }
        if (isPushNotificationEnabled) {
            return if (::_pushNotificationPubnub.isInitialized) {
                withContext(ioDispatcher) {
                    registerDeviceTokenOnPubnub(deviceToken)
                }
            } else {
                KusResult.Error(KusApplicationException("Device registration will complete once Pubnub is initialised"))
            }
        }
        return KusResult.Error(KusApplicationException("Push notification is not enabled in org"))
    }

    override fun resetPubnub() {
        if (::_pubnub.isInitialized) {
            _pubnub.unsubscribeAll()
        }
        _orgId = null
        _customerId = null
        isInitialised = false
        isSubscribedToPresenceChannel = false
        uuid = KUS_PUBNUB_SYSTEM_UUID
    }

    override fun sendPresenceActivity(presence: KusPresenceEvent) {
        if (!::_pubnub.isInitialized) return
        if (presence == KusPresenceEvent.ONLINE && !isSubscribedToPresenceChannel) {
            _pubnub.subscribe(channels = listOf(presenceChannelName()), withPresence = true)
            isSubscribedToPresenceChannel = true
        } else if (presence == KusPresenceEvent.OFFLINE) {
            _pubnub.unsubscribe(
                channels = listOf(presenceChannelName()),
            )
            isSubscribedToPresenceChannel = false
        }
    }

    /**
     * Sends the typing status as a Pubnub signal on the given channel.
     */
    override suspend fun sendTypingStatus(typingStatus: KusTypingStatus, channelName: String): KusResult<Boolean> {
        return withContext(ioDispatcher) {
            if (_customerId == null) {
                return@withContext KusResult.Error(KusApplicationException("Error while sending typing status. Customer id is null"))
            }

            try {
                val adapter = moshi.adapter(KusTypingStatus::class.java)
                val data = adapter.toJsonValue(typingStatus) ?: return@withContext KusResult.Error(KusApplicationException("Error while sending typing status. Typing status is null"))

                val endpoint = _pubnub.signal(message = data, channel = channelName)
                val result = endpoint.await()
                if (result != null) {
                    KusResult.Success(true)
                } else {
                    KusResult.Error(KusApplicationException("Error while sending typing status. Response is $result"))
                }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while sending typing status", e)
                return@withContext KusResult.Error(e)
            }
        }
    }

    override suspend fun storeReadReceipt(channelName: String): KusResult<Boolean> {
        return withContext(ioDispatcher) {
            try {
                val adapter = moshi.adapter(KusReadReceipt::class.java)
                val data = adapter.toJsonValue(KusReadReceipt())
                    ?: KusResult.Error(KusApplicationException("Error while storing read receipt. Error serializing read receipt"))

                val endpoint = _pubnub.publish(message = data, channel = channelName, shouldStore = true)
                endpoint.await()

                KusResult.Success(true)
            } catch (e: Exception) {
                KusLog.kusLogError("Error while storing read receipt", e)
                return@withContext KusResult.Error(KusApplicationException("Error while storing read receipt"))
            }
        }
    }

    override fun subscribeChannel(name: String) {
        if (::_pubnub.isInitialized) {
            _pubnub.subscribe(channels = listOf(name))
        }
    }

    fun overrideCustomerIdForTests(mock: String) {
        _customerId = mock
    }

    fun overrideIsIntializedForTests(mock: Boolean) {
        isInitialised = mock
    }

    fun overridePubnubInstanceForTests(mock: PubNub) {
        _pubnub = mock
    }

    fun overridePushNotificationPubnubInstanceForTests(mock: PubNub) {
        _pushNotificationPubnub = listOf(mock)
    }

    // Internal APIs

    private fun createPNConfiguration(pubNubKeySet: KusChatSetting.PubNubKeySet): PNConfiguration {
        val pnConfiguration = PNConfiguration()
        pnConfiguration.publishKey = pubNubKeySet.publishKey
        pnConfiguration.subscribeKey = pubNubKeySet.subscribeKey
        pnConfiguration.uuid = uuid
        pnConfiguration.authKey = trackingTokenRepository.getToken()?.token ?: ""
        pnConfiguration.secure = true
        pnConfiguration.logVerbosity = if (DranebexCore.logLevel() == Log.WARN) PNLogVerbosity.BODY else PNLogVerbosity.NONE
        pnConfiguration.reconnectionPolicy = PNReconnectionPolicy.LINEAR
        pnConfiguration.maximumReconnectionRetries = 20
        return pnConfiguration
    }

    private fun createPNInstances(chatSetting: KusChatSetting) {
        val defaultPubNubConfiguration = createPNConfiguration(chatSetting.sharedPubNubKeySet)
        _pubnub = PubNub(defaultPubNubConfiguration)
        val pushNotificationPubnubList = mutableListOf<PubNub>()
        chatSetting.orgPubNubKeysets?.forEach {
            val pubNubConfiguration = createPNConfiguration(it)
            val pubNub = PubNub(pubNubConfiguration)
            pushNotificationPubnubList.add(pubNub)
        }
        if (pushNotificationPubnubList.isNotEmpty()) {
            _pushNotificationPubnub = pushNotificationPubnubList
        }
    }

    private fun customerMetaChannelName() = "ext-meta-cust-$_orgId.cust-$_customerId"

    internal fun logError(status: PNStatus) {
        when (status.category) {
            PNStatusCategory.PNTimeoutCategory -> {
                KusLog.kusLogPubnub("Pubnub Error : No response received before the specified timeout")
            }
            PNStatusCategory.PNUnknownCategory -> {
                KusLog.kusLogPubnub("Pubnub Error : Non-200 HTTP response code received from the server")
            }
            else -> {
                KusLog.kusLogDebug("Pubnub Error: Status Category: ${status.category}")
            }
        }
        KusLog.kusLogError("Pubnub Error: Information : ", status.exception)
    }

    private fun metaChannelName(
        channelId: String,
    ) = "ext-meta-convo-$_orgId.cust-$_customerId.convo-$channelId"

    private fun metaChannelNameFromChannelName(channelName: String) = channelName.replaceRange(0, 3, "ext-meta")

    private fun sharedChannelNameFromChannelName(channelName: String) = channelName.replaceRange(0, 3, "shrd")

    @Suppress("UNCHECKED_CAST")
    internal suspend fun <Input, Output> Endpoint<Input, Output>.await(): Output? = suspendCancellableCoroutine<Any?> { continuation ->
        async(AwaitStatusListener(continuation, this@KusPubnubService, this))
    } as Output?

    internal suspend fun initializePubnub(chatSetting: KusChatSetting): Boolean {
        return withContext(ioDispatcher) {
            return@withContext try {
                // Push notification enabled
                service.postPubnubAuth(
                    KusPubNubAuthBody(true),
                )

                createPNInstances(chatSetting)
                _pubnub.addListener(KusServiceLocator.providePubNubListener(context))
                isInitialised = subscribePubnub(chatSetting)
                KusLog.kusLogDebug("Pubnub is initialised")
                isInitialised
            } catch (e: Exception) {
                isInitialised = false
                KusLog.kusLogDebug("Pubnub is not initialised ${e.localizedMessage}")
                isInitialised
            }
        }
    }

    internal suspend fun shouldInitialisePubnub(chatSetting: KusChatSetting): Boolean {
        return withContext(ioDispatcher) {
            if (chatSetting.enabled) {
                val trackingToken = trackingTokenRepository.getToken()
                _customerId = trackingTokenRepository.getCustomerId()
                _orgId = DranebexCore.orgId
                uuid = _customerId ?: KUS_PUBNUB_SYSTEM_UUID
                return@withContext ((trackingToken != null) && !_customerId.isNullOrBlank() && _orgId != null)
            } else {
                return@withContext false
            }
        }
    }

    internal suspend fun subscribePubnub(chatSetting: KusChatSetting): Boolean {
        return withContext(ioDispatcher) {
            try {
                KusLog.kusLogPubnub("Subscribing to pubnub channel group ${channelGroupName()} & meta customer channel ${customerMetaChannelName()}")
                _pubnub.subscribe(
                    channels = listOf(customerMetaChannelName()),
                    channelGroups = listOf(channelGroupName()),
                )

                if (chatSetting.showTypingIndicatorCustomerWeb) {
                    KusLog.kusLogPubnub("Subscribing to pubnub shared conversation channels ${customerMetaChannelName()}")
                    val endpoint = _pubnub.listChannelsForChannelGroup(channelGroupName())
                    val result = endpoint.await()
                    result?.let {
                        _pubnub.subscribe(result.channels.map { sharedChannelNameFromChannelName(it) })
                    }
                }

                chatSetting.orgPubNubKeysets?.let {
                    if (it.isNotEmpty()) {
                        KusLog.kusLogPubnub("Push notification org keysets exists for Pubnub")
                        sharedPreferences.newDeviceToken?.trim()?.let { token ->
                            if (token.isNotBlank()) {
                                registerDeviceToken(token)
                            }
                        }
                    }
                }
                return@withContext true
            } catch (e: Exception) {
                isInitialised = false
                KusLog.kusLogDebug("Pubnub is not initialised ${e.localizedMessage}")
                return@withContext false
            }
        }
    }
}
