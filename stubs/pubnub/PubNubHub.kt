// Stands in for PubNub's network behind its Kotlin client: an in-process realtime hub shared by every PubNub instance.
package com.pubnub.api.hub

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.pubnub.api.PubNub
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.PubNubException
import com.pubnub.api.models.consumer.message_actions.PNMessageAction
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** A message or signal as the hub holds it; [timetoken] is in PubNub's units (100 ns since the epoch). */
data class HubMessage(
    val channel: String,
    val timetoken: Long,
    val message: JsonElement,
    val publisher: String?,
    val isSignal: Boolean,
)

data class PushRegistration(
    val subscribeKey: String,
    val pushType: PNPushType,
    val deviceId: String,
    val channel: String,
)

internal class HubException(
    val statusCode: Int,
    message: String,
    val channels: List<String> = emptyList(),
    val channelGroups: List<String> = emptyList(),
) : Exception(message)

object PubNubHub {
    private const val THREAD_NAME = "pubnub-hub"

    private val lock = Any()
    private val gson = Gson()
    private var lastTimetoken = 0L
    private val stored = HashMap<String, MutableList<HubMessage>>()
    private val signalLog = HashMap<String, MutableList<HubMessage>>()
    private val actions = HashMap<String, MutableList<PNMessageAction>>()
    private val groups = HashMap<String, LinkedHashSet<String>>()
    private val protectedPatterns = LinkedHashSet<String>()
    private val channelGrants = HashMap<String, MutableSet<String>>()
    private val groupGrants = HashMap<String, MutableSet<String>>()
    private val push = LinkedHashSet<PushRegistration>()
    private val subscribers = LinkedHashSet<PubNub>()
    private val observers = CopyOnWriteArrayList<(HubMessage) -> Unit>()

    private val idle = Object()
    private var pending = 0
    private val dispatcher = Executors.newSingleThreadExecutor { Thread(it, THREAD_NAME).apply { isDaemon = true } }

    // Service side: the server holds the secret key, so none of these calls is checked against grants.

    /** Drops every message, action, group, grant, push registration, subscription and observer. */
    fun reset() {
        awaitIdle()
        synchronized(lock) {
            subscribers.forEach { it.channels.clear(); it.channelGroups.clear() }
            listOf(stored, signalLog, actions, groups, channelGrants, groupGrants).forEach { it.clear() }
            protectedPatterns.clear()
            push.clear()
            subscribers.clear()
        }
        observers.clear()
    }

    /** A new timetoken, later than every one handed out before. */
    fun nextTimetoken(): Long = synchronized(lock) {
        // Timetokens come from the millisecond clock times 10_000, so they lack PubNub's
        // sub-millisecond part; two calls in the same millisecond give T and T + 1.
        lastTimetoken = maxOf(System.currentTimeMillis() * 10_000, lastTimetoken + 1)
        lastTimetoken
    }

    /** Publishes [message] (a JsonElement, or anything Gson turns into JSON: Map, List, String, Number) and returns its timetoken. */
    fun publish(channel: String, message: Any, publisher: String? = null, store: Boolean = true): Long =
        synchronized(lock) { deliver(channel, toJson(message), publisher, store, false) }

    /** Publishes the JSON text [json] as it is parsed. */
    fun publishJson(channel: String, json: String, publisher: String? = null, store: Boolean = true): Long =
        publish(channel, JsonParser.parseString(json), publisher, store)

    fun signal(channel: String, message: Any, publisher: String? = null): Long =
        synchronized(lock) { deliver(channel, toJson(message), publisher, false, true) }

    fun addChannelsToGroup(group: String, vararg channels: String) {
        synchronized(lock) { groups.getOrPut(group) { LinkedHashSet() }.addAll(channels) }
    }

    fun removeChannelsFromGroup(group: String, vararg channels: String) {
        synchronized(lock) { groups[group]?.removeAll(channels.toSet()) }
    }

    fun channelsOfGroup(group: String): List<String> = synchronized(lock) { groups[group]?.toList() ?: emptyList() }

    /**
     * From now on a client needs a grant for each channel or group whose name matches one of
     * [patterns] (a name, or a prefix ending in `*`); a request without one is answered 403.
     */
    fun requireGrants(vararg patterns: String) {
        synchronized(lock) { protectedPatterns.addAll(patterns) }
    }

    /** Grants the clients configured with [authKey] access to [channels] and [channelGroups] (names or `prefix*`). */
    fun grant(authKey: String, channels: Collection<String> = emptyList(), channelGroups: Collection<String> = emptyList()) {
        synchronized(lock) {
            channelGrants.getOrPut(authKey) { HashSet() }.addAll(channels)
            groupGrants.getOrPut(authKey) { HashSet() }.addAll(channelGroups)
        }
    }

    /** Withdraws every grant of [authKey]; its clients lose their protected subscriptions with a 403 status. */
    fun revoke(authKey: String) {
        synchronized(lock) {
            channelGrants.remove(authKey)
            groupGrants.remove(authKey)
            subscribers.filter { it.configuration.authKey == authKey }.forEach { pubnub ->
                val lostChannels = pubnub.channels.filter { !allowed(authKey, it, channelGrants) }
                val lostGroups = pubnub.channelGroups.filter { !allowed(authKey, it, groupGrants) }
                if (lostChannels.isEmpty() && lostGroups.isEmpty()) return@forEach
                pubnub.channels.removeAll(lostChannels.toSet())
                pubnub.channelGroups.removeAll(lostGroups.toSet())
                if (pubnub.channels.isEmpty() && pubnub.channelGroups.isEmpty()) subscribers.remove(pubnub)
                postStatus(pubnub, denied(lostChannels, lostGroups))
            }
        }
    }

    /** Stored messages of [channel], oldest first. */
    fun messages(channel: String): List<HubMessage> = synchronized(lock) { stored[channel]?.toList() ?: emptyList() }

    /** Signals sent on [channel], oldest first (PubNub keeps no history of them; this log is for tests). */
    fun signals(channel: String): List<HubMessage> = synchronized(lock) { signalLog[channel]?.toList() ?: emptyList() }

    /** Message actions added on [channel], in the order they were added. */
    fun messageActions(channel: String): List<PNMessageAction> = synchronized(lock) { actions[channel]?.toList() ?: emptyList() }

    fun pushRegistrations(): List<PushRegistration> = synchronized(lock) { push.toList() }

    fun pushChannels(deviceId: String): Set<String> =
        synchronized(lock) { push.filter { it.deviceId == deviceId }.map { it.channel }.toSet() }

    /** The uuids of the clients subscribed to [channel], directly or through a channel group. */
    fun occupants(channel: String): Set<String> = synchronized(lock) {
        subscribers.filter { routeOf(it, channel) != null }.map { it.configuration.uuid }.toSet()
    }

    /** [observer] sees every message and signal published from now on, on the hub's thread. */
    fun addObserver(observer: (HubMessage) -> Unit) {
        observers.add(observer)
    }

    fun removeObserver(observer: (HubMessage) -> Unit) {
        observers.remove(observer)
    }

    /** Waits until every delivery queued so far (and any it queued) has run; false on timeout. */
    fun awaitIdle(timeoutMillis: Long = 5_000): Boolean {
        if (Thread.currentThread().name == THREAD_NAME) return false
        val deadline = System.currentTimeMillis() + timeoutMillis
        synchronized(idle) {
            while (pending > 0) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return false
                idle.wait(left)
            }
        }
        return true
    }

    // Client side: the requests of PubNub instances, checked against their keys and grants.

    internal fun subscribe(pubnub: PubNub, channels: List<String>, channelGroups: List<String>) {
        synchronized(lock) {
            try {
                requireKeys(pubnub, false)
                checkAccess(pubnub, channels, channelGroups)
            } catch (e: HubException) {
                postStatus(pubnub, failed(e, channels, channelGroups))
                return
            }
            pubnub.channels.addAll(channels)
            pubnub.channelGroups.addAll(channelGroups)
            if (pubnub.channels.isNotEmpty() || pubnub.channelGroups.isNotEmpty()) subscribers.add(pubnub)
            postStatus(pubnub, PNStatus(PNStatusCategory.PNConnectedCategory, false, 200, null, channels, channelGroups))
        }
    }

    internal fun unsubscribe(pubnub: PubNub, channels: List<String>, channelGroups: List<String>) {
        synchronized(lock) {
            pubnub.channels.removeAll(channels.toSet())
            pubnub.channelGroups.removeAll(channelGroups.toSet())
            if (pubnub.channels.isEmpty() && pubnub.channelGroups.isEmpty()) subscribers.remove(pubnub)
        }
    }

    internal fun unsubscribeAll(pubnub: PubNub) {
        synchronized(lock) { unsubscribe(pubnub, pubnub.channels.toList(), pubnub.channelGroups.toList()) }
    }

    internal fun publish(pubnub: PubNub, channel: String, message: Any, store: Boolean, isSignal: Boolean): Long =
        synchronized(lock) {
            requireKeys(pubnub, true)
            if (channel.isBlank()) throw HubException(400, "Channel missing")
            checkAccess(pubnub, listOf(channel), emptyList())
            deliver(channel, toJson(message), pubnub.configuration.uuid, store, isSignal)
        }

    /** Per channel, the newest [limit] stored messages with `end <= timetoken < start`, oldest first. */
    internal fun fetch(pubnub: PubNub, channels: List<String>, start: Long?, end: Long?, limit: Int, includeActions: Boolean): Map<String, List<HubMessage>> =
        synchronized(lock) {
            requireKeys(pubnub, false)
            if (channels.isEmpty()) throw HubException(400, "Channel missing")
            checkAccess(pubnub, channels, emptyList())
            if (includeActions && channels.size > 1) throw HubException(400, "Only one channel is allowed with message actions")
            channels.associateWith { channel ->
                (stored[channel] ?: emptyList<HubMessage>())
                    .filter { (start == null || it.timetoken < start) && (end == null || it.timetoken >= end) }
                    .takeLast(limit)
            }
        }

    /** Per channel, the number of stored messages whose timetoken is at least the one given for it (or the only one given). */
    internal fun messageCounts(pubnub: PubNub, channels: List<String>, timetokens: List<Long>): Map<String, Long> =
        synchronized(lock) {
            requireKeys(pubnub, false)
            if (channels.isEmpty()) throw HubException(400, "Channel missing")
            if (timetokens.size != 1 && timetokens.size != channels.size) {
                throw HubException(400, "Channels and timetokens differ in number")
            }
            checkAccess(pubnub, channels, emptyList())
            channels.withIndex().associate { (i, channel) ->
                val since = if (timetokens.size == 1) timetokens[0] else timetokens[i]
                channel to (stored[channel]?.count { it.timetoken >= since } ?: 0).toLong()
            }
        }

    internal fun channelsOfGroup(pubnub: PubNub, group: String): List<String> = synchronized(lock) {
        requireKeys(pubnub, false)
        if (group.isBlank()) throw HubException(400, "Channel group missing")
        checkAccess(pubnub, emptyList(), listOf(group))
        channelsOfGroup(group)
    }

    internal fun addMessageAction(pubnub: PubNub, channel: String, action: PNMessageAction): PNMessageAction =
        synchronized(lock) {
            requireKeys(pubnub, true)
            if (channel.isBlank() || action.type.isBlank() || action.value.isBlank()) {
                throw HubException(400, "Channel, action type and value are required")
            }
            checkAccess(pubnub, listOf(channel), emptyList())
            val uuid = pubnub.configuration.uuid
            val list = actions.getOrPut(channel) { mutableListOf() }
            if (list.any { it.messageTimetoken == action.messageTimetoken && it.type == action.type && it.value == action.value && it.uuid == uuid }) {
                throw HubException(409, "Action already added", listOf(channel))
            }
            PNMessageAction(action.type, action.value, action.messageTimetoken).apply {
                this.uuid = uuid
                actionTimetoken = nextTimetoken()
                list.add(this)
            }
        }

    /** Adds ([add]) or removes [deviceId]'s registrations on [channels]; removes all of them when [channels] is null. */
    internal fun changePush(pubnub: PubNub, pushType: PNPushType, deviceId: String, channels: List<String>?, add: Boolean) {
        synchronized(lock) {
            requireKeys(pubnub, false)
            if (deviceId.isBlank()) throw HubException(400, "Device id missing")
            val key = pubnub.configuration.subscribeKey
            if (channels == null) {
                push.removeAll { it.subscribeKey == key && it.pushType == pushType && it.deviceId == deviceId }
                return
            }
            if (channels.isEmpty()) throw HubException(400, "Channel missing")
            checkAccess(pubnub, channels, emptyList())
            val registrations = channels.map { PushRegistration(key, pushType, deviceId, it) }
            if (add) push.addAll(registrations) else push.removeAll(registrations.toSet())
        }
    }

    // Internals; callers hold the lock.

    private fun toJson(message: Any): JsonElement = message as? JsonElement ?: gson.toJsonTree(message)

    private fun deliver(channel: String, json: JsonElement, publisher: String?, store: Boolean, isSignal: Boolean): Long {
        val message = HubMessage(channel, nextTimetoken(), json, publisher, isSignal)
        if (isSignal) signalLog.getOrPut(channel) { mutableListOf() }.add(message)
        else if (store) stored.getOrPut(channel) { mutableListOf() }.add(message)
        val routes = subscribers.mapNotNull { pubnub -> routeOf(pubnub, channel)?.let { pubnub to it.ifEmpty { null } } }
        post {
            routes.forEach { (pubnub, subscription) ->
                pubnub.listeners.forEach {
                    if (isSignal) it.signal(pubnub, PNSignalResult(channel, subscription, message.timetoken, json, publisher))
                    else it.message(pubnub, PNMessageResult(channel, subscription, message.timetoken, json, publisher))
                }
            }
            observers.forEach { it(message) }
        }
        return message.timetoken
    }

    /** "" when [pubnub] subscribed to [channel] itself, the group's name when through a group, null when not at all. */
    private fun routeOf(pubnub: PubNub, channel: String): String? =
        if (channel in pubnub.channels) "" else pubnub.channelGroups.firstOrNull { groups[it]?.contains(channel) == true }

    private fun requireKeys(pubnub: PubNub, publishing: Boolean) {
        if (pubnub.configuration.subscribeKey.isBlank()) throw HubException(400, "Subscribe key not configured")
        if (publishing && pubnub.configuration.publishKey.isBlank()) throw HubException(400, "Publish key not configured")
    }

    private fun matches(pattern: String, name: String) =
        if (pattern.endsWith("*")) name.startsWith(pattern.dropLast(1)) else name == pattern

    private fun allowed(authKey: String, name: String, grants: Map<String, Set<String>>): Boolean {
        if (protectedPatterns.none { matches(it, name) }) return true
        return grants[authKey]?.any { matches(it, name) } == true
    }

    private fun checkAccess(pubnub: PubNub, channels: List<String>, channelGroups: List<String>) {
        val authKey = pubnub.configuration.authKey
        val deniedChannels = channels.filter { !allowed(authKey, it, channelGrants) }
        val deniedGroups = channelGroups.filter { !allowed(authKey, it, groupGrants) }
        if (deniedChannels.isNotEmpty() || deniedGroups.isNotEmpty()) throw HubException(403, "Forbidden", deniedChannels, deniedGroups)
    }

    private fun denied(channels: List<String>, channelGroups: List<String>) = PNStatus(
        PNStatusCategory.PNAccessDeniedCategory, true, 403, PubNubException("Forbidden", 403), channels, channelGroups,
    )

    private fun failed(e: HubException, channels: List<String>, channelGroups: List<String>) =
        if (e.statusCode == 403) denied(e.channels, e.channelGroups)
        else PNStatus(PNStatusCategory.PNBadRequestCategory, true, e.statusCode, PubNubException(e.message, e.statusCode), channels, channelGroups)

    private fun postStatus(pubnub: PubNub, status: PNStatus) = post { pubnub.listeners.forEach { it.status(pubnub, status) } }

    private fun post(task: () -> Unit) {
        synchronized(idle) { pending++ }
        dispatcher.execute {
            try {
                task()
            } catch (t: Throwable) {
                System.err.println("pubnub-hub: a listener failed: $t")
                t.printStackTrace()
            } finally {
                synchronized(idle) {
                    pending--
                    idle.notifyAll()
                }
            }
        }
    }
}
