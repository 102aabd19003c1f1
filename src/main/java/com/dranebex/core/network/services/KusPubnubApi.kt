/*
 * Declares the operations of a publish/subscribe messaging layer: push-token registration,
 * subscription setup, channel listing, message and history fetching, delivery and read receipts,
 * typing status, satisfaction ratings and presence. Return styles differ, so callers must handle
 * each one in its own way: some calls wrap results in KusResult, some return a plain Boolean or a
 * nullable value, and some return nothing.
 */
package com.dranebex.core.network.services

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.pubnub.KusPresenceEvent

internal interface KusPubnubApi {

    suspend fun deregisterDeviceForPushNotifications(): KusResult<Boolean>

    suspend fun registerDeviceToken(deviceToken: String): KusResult<Boolean>

    /**
     * Unlike the registration calls above, this reports its outcome as a plain Boolean rather than
     * a KusResult.
     */
    suspend fun initAndSubscribe(): Boolean

    suspend fun fetchUnreadCountMap(): Map<String, Int>?

    suspend fun fetchActiveChannelList(): KusResult<List<String>>

    suspend fun fetchAllChannelList(): KusResult<List<String>>

    /**
     * Null means nothing was returned.
     */
    suspend fun fetchMessagesWithoutDeliveryAction(channelName: String): Pair<String, List<KusChatMessage>>?

    suspend fun addSatisfactionRating(
        satisfaction: KusSatisfaction, channelName: String
    )

    suspend fun markAsDelivered(messageTimeToken: Long, channelName: String)

    suspend fun storeReadReceipt(channelName: String): KusResult<Boolean>

    suspend fun sendTypingStatus(typingStatus: KusTypingStatus, channelName: String): KusResult<Boolean>

    /**
     * The calls from here to resetPubnub do not suspend, so they can be made outside a coroutine.
     */
    fun subscribeChannel(name: String)

    fun channelIdFromChannelName(channelName: String): String

    fun sendPresenceActivity(presence: KusPresenceEvent)

    fun resetPubnub()

    /**
     * This suspends, unlike subscribeChannel, so any subscription work it does can wait on other
     * suspending calls.
     */
    suspend fun checkOrSubscribe()

    suspend fun getChatHistory(channelName: String): KusResult<List<Any>>

}
