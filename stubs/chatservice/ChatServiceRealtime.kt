// Stand-in for the chat service's realtime side: what it publishes to the realtime hub (messages and
// events on the channels the library reads, typing signals), the customer's channel group, and the
// access grants behind the tracking token.
package stubs.chatservice

import com.pubnub.api.hub.HubMessage
import com.pubnub.api.hub.PubNubHub

class Realtime internal constructor(private val service: ChatService) {
    private val org = service.orgId
    private val observer: (HubMessage) -> Unit = ::observe

    init {
        PubNubHub.requireGrants(
            "ext-convo-$org.*", "ext-convo-group-$org.*", "ext-meta-convo-$org.*", "ext-meta-cust-$org.*",
            "shrd-convo-$org.*", "shrd-cust-$org.*", "ext-push-$org.*",
        )
        PubNubHub.addObserver(observer)
    }

    internal fun close() = PubNubHub.removeObserver(observer)

    fun publish(channel: String, message: Map<String, Any?>, store: Boolean = true): Long =
        PubNubHub.publishJson(channel, Json.write(message), KUS_SYSTEM, store)

    fun signal(channel: String, message: String, publisher: String): Long = PubNubHub.signal(channel, message, publisher)

    fun addToGroup(group: String, channel: String) = PubNubHub.addChannelsToGroup(group, channel)

    /** What postPubnubAuth does: the token (the client's authKey) may use its customer's channels, and only those. */
    fun authorize(token: TrackingToken): Map<String, Any?> {
        val cust = "$org.cust-${token.customerId}"
        val channels = listOf(
            "ext-convo-$cust.*", "ext-meta-convo-$cust.*", "shrd-convo-$cust.*",
            "ext-meta-cust-$cust", "shrd-cust-$cust", "ext-push-$cust",
        )
        val groups = listOf("ext-convo-group-$cust")
        PubNubHub.revoke(token.token)
        PubNubHub.grant(token.token, channels, groups)
        return mapOf("authKey" to token.token, "channels" to channels, "channelGroups" to groups)
    }

    fun revoke(token: String) = PubNubHub.revoke(token)

    /** The last typing status the customer signalled in [c], if any. */
    fun customerTyping(c: Conversation): String? =
        PubNubHub.signals(service.sharedChannel(c)).lastOrNull { it.publisher == c.customerId }?.message?.asString

    private fun observe(m: HubMessage) {
        if (m.isSignal || !m.channel.startsWith("ext-meta-convo-$org.")) return
        val read = m.message.takeIf { it.isJsonObject }?.asJsonObject?.get("eventType")?.takeIf { it.isJsonPrimitive }?.asString == "read"
        val customerId = m.channel.substringAfter(".cust-").substringBefore(".convo-")
        if (read) publish(service.customerMetaChannel(customerId), mapOf("name" to ChatService.UNREAD_TIMESTAMP), store = false)
    }

    private companion object {
        const val KUS_SYSTEM = "system"
    }
}
