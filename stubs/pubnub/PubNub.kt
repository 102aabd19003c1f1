// Stand-in for PubNub's Kotlin client API (client, configuration, endpoints), replaced by an in-process hub.
package com.pubnub.api

import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNLogVerbosity
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.enums.PNReconnectionPolicy
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.hub.HubException
import com.pubnub.api.hub.HubMessage
import com.pubnub.api.hub.PubNubHub
import com.pubnub.api.models.consumer.PNBoundedPage
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.channel_group.PNChannelGroupsAllChannelsResult
import com.pubnub.api.models.consumer.history.PNFetchMessageItem
import com.pubnub.api.models.consumer.history.PNFetchMessagesResult
import com.pubnub.api.models.consumer.history.PNHistoryItem
import com.pubnub.api.models.consumer.history.PNHistoryResult
import com.pubnub.api.models.consumer.history.PNMessageCountResult
import com.pubnub.api.models.consumer.message_actions.PNAddMessageActionResult
import com.pubnub.api.models.consumer.message_actions.PNMessageAction
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult
import com.pubnub.api.models.consumer.push.PNPushRemoveAllChannelsResult
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class PNConfiguration {
    var publishKey: String = ""
    var subscribeKey: String = ""
    var uuid: String = "pn-${UUID.randomUUID()}"
    var authKey: String = ""
    /**
     * secure, reconnectionPolicy and maximumReconnectionRetries are only stored here: no request
     * reads them, while PubNub uses them for TLS and for reconnecting after a lost connection.
     */
    var secure: Boolean = true
    var logVerbosity: PNLogVerbosity = PNLogVerbosity.NONE
    var reconnectionPolicy: PNReconnectionPolicy = PNReconnectionPolicy.NONE
    var maximumReconnectionRetries: Int = -1
}

class PubNubException(val errorMessage: String?, val statusCode: Int = 0) : Exception(errorMessage)

class Endpoint<Input, Output> internal constructor(
    private val pubnub: PubNub,
    private val operation: String,
    private val request: () -> Input,
    private val convert: (Input) -> Output,
) {
    /**
     * Unlike PubNub's async, which sends the request in the background and calls back later on
     * another thread, this runs the request on the caller's thread and calls the callback before
     * returning.
     */
    fun async(callback: (result: Output?, status: PNStatus) -> Unit) {
        val output: Output
        try {
            output = convert(request())
        } catch (e: HubException) {
            val category = when (e.statusCode) {
                400 -> PNStatusCategory.PNBadRequestCategory
                403 -> PNStatusCategory.PNAccessDeniedCategory
                else -> PNStatusCategory.PNUnknownCategory
            }
            log("$operation failed: ${e.statusCode} ${e.message}")
            callback(null, PNStatus(category, true, e.statusCode, PubNubException(e.message, e.statusCode), e.channels, e.channelGroups))
            return
        }
        log("$operation: $output")
        callback(output, PNStatus(PNStatusCategory.PNAcknowledgmentCategory, false, 200))
    }

    private fun log(line: String) {
        if (pubnub.configuration.logVerbosity == PNLogVerbosity.BODY) println("PubNub ${pubnub.configuration.uuid} $line")
    }
}

class PubNub(val configuration: PNConfiguration) {
    internal val listeners = CopyOnWriteArrayList<SubscribeCallback>()
    internal val channels = LinkedHashSet<String>()
    internal val channelGroups = LinkedHashSet<String>()

    fun addListener(listener: SubscribeCallback) {
        listeners.add(listener)
    }

    /**
     * withPresence is ignored, so no presence events ever arrive; PubNub, given withPresence true,
     * also subscribes to each channel's presence channel.
     */
    @Suppress("UNUSED_PARAMETER")
    fun subscribe(channels: List<String> = emptyList(), channelGroups: List<String> = emptyList(), withPresence: Boolean = false) {
        PubNubHub.subscribe(this, channels, channelGroups)
    }

    fun unsubscribe(channels: List<String> = emptyList(), channelGroups: List<String> = emptyList()) {
        PubNubHub.unsubscribe(this, channels, channelGroups)
    }

    fun unsubscribeAll() {
        PubNubHub.unsubscribeAll(this)
    }

    fun publish(message: Any, channel: String, shouldStore: Boolean? = null): Endpoint<Long, PNPublishResult> =
        Endpoint(this, "publish $channel", { PubNubHub.publish(this, channel, message, shouldStore != false, false) }, ::PNPublishResult)

    fun signal(message: Any, channel: String): Endpoint<Long, PNPublishResult> =
        Endpoint(this, "signal $channel", { PubNubHub.publish(this, channel, message, false, true) }, ::PNPublishResult)

    fun history(
        channel: String,
        start: Long? = null,
        end: Long? = null,
        count: Int = 100,
        includeTimetoken: Boolean = false,
    ): Endpoint<List<HubMessage>, PNHistoryResult> =
        Endpoint(this, "history $channel", {
            PubNubHub.fetch(this, listOf(channel), start, end, count.coerceIn(1, 100), false).getValue(channel)
        }) { messages ->
            PNHistoryResult(messages.map { PNHistoryItem(it.message, if (includeTimetoken) it.timetoken else null) })
        }

    fun fetchMessages(
        channels: List<String>,
        page: PNBoundedPage = PNBoundedPage(),
        includeMessageActions: Boolean = false,
    ): Endpoint<Map<String, List<HubMessage>>, PNFetchMessagesResult> =
        Endpoint(this, "fetchMessages $channels", {
            val most = if (channels.size > 1 || includeMessageActions) 25 else 100
            PubNubHub.fetch(this, channels, page.start, page.end, page.limit?.coerceIn(1, most) ?: most, includeMessageActions)
        }) { found ->
            PNFetchMessagesResult(found.filterValues { it.isNotEmpty() }.mapValues { (channel, messages) ->
                val actions = if (includeMessageActions) PubNubHub.messageActions(channel).groupBy { it.messageTimetoken } else null
                messages.map { m ->
                    PNFetchMessageItem(m.publisher, m.message, m.timetoken, actions?.let { byMessage ->
                        (byMessage[m.timetoken] ?: emptyList()).groupBy { it.type }.mapValues { (_, ofType) ->
                            ofType.groupBy { it.value }.mapValues { (_, ofValue) ->
                                ofValue.map { PNFetchMessageItem.Action(it.uuid ?: "", it.actionTimetoken ?: 0L) }
                            }
                        }
                    })
                }
            })
        }

    fun messageCounts(channels: List<String>, channelsTimetoken: List<Long>): Endpoint<Map<String, Long>, PNMessageCountResult> =
        Endpoint(this, "messageCounts $channels", { PubNubHub.messageCounts(this, channels, channelsTimetoken) }, ::PNMessageCountResult)

    fun listChannelsForChannelGroup(channelGroup: String): Endpoint<List<String>, PNChannelGroupsAllChannelsResult> =
        Endpoint(this, "listChannelsForChannelGroup $channelGroup", { PubNubHub.channelsOfGroup(this, channelGroup) }, ::PNChannelGroupsAllChannelsResult)

    fun addMessageAction(channel: String, messageAction: PNMessageAction): Endpoint<PNMessageAction, PNAddMessageActionResult> =
        Endpoint(this, "addMessageAction $channel", { PubNubHub.addMessageAction(this, channel, messageAction) }, ::PNAddMessageActionResult)

    fun addPushNotificationsOnChannels(pushType: PNPushType, channels: List<String>, deviceId: String): Endpoint<Unit, PNPushAddChannelResult> =
        Endpoint(this, "addPushNotificationsOnChannels $channels", { PubNubHub.changePush(this, pushType, deviceId, channels, true) }) { PNPushAddChannelResult() }

    fun removePushNotificationsFromChannels(pushType: PNPushType, channels: List<String>, deviceId: String): Endpoint<Unit, PNPushRemoveChannelResult> =
        Endpoint(this, "removePushNotificationsFromChannels $channels", { PubNubHub.changePush(this, pushType, deviceId, channels, false) }) { PNPushRemoveChannelResult() }

    fun removeAllPushNotificationsFromDeviceWithPushToken(pushType: PNPushType, deviceId: String): Endpoint<Unit, PNPushRemoveAllChannelsResult> =
        Endpoint(this, "removeAllPushNotificationsFromDeviceWithPushToken", { PubNubHub.changePush(this, pushType, deviceId, null, false) }) { PNPushRemoveAllChannelsResult() }
}
