/*
 * Turns PubNub payloads (live messages, signals, history and fetch results) into the app's chat
 * models. It renders each payload with toString and parses it with Moshi adapters from the service
 * locator's instance. Every converter catches exceptions and logs them. It then falls back to
 * null, a shorter collection or TYPING_UNKNOWN, so a bad payload does not reach callers as an
 * exception. Chat messages and satisfaction records get the PubNub timetoken copied on after
 * parsing.
 */
package com.dranebex.core.models.pubnub

import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationMerge
import com.dranebex.core.models.chat.KusConversationMergeData
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.READ
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.models.consumer.history.PNFetchMessageItem
import com.pubnub.api.models.consumer.history.PNFetchMessagesResult
import com.pubnub.api.models.consumer.history.PNHistoryResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult

/**
 * Read once, when this file's top-level properties are initialised, so KusServiceLocator.moshi
 * must be ready before any converter here is first used.
 */
private val moshi = KusServiceLocator.moshi

/**
 * Returns null both when parsing throws and when the payload is a JSON null.
 */
internal fun PNMessageResult.getMessageEvent(): KusPubnubMessageEvent? {
    return try {
        moshi.adapter(KusPubnubMessageEvent::class.java).fromJson(this.message.toString())
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting PNMessageResult getMessageEvent", e)
        null
    }
}

/**
 * Yields only the inner data, and null if parsing fails or the merge is null.
 */
internal fun PNMessageResult.asKusConversationMergeData(): KusConversationMergeData? {
    var data: KusConversationMergeData? = null
    try {
        val merge =
            moshi.adapter(KusConversationMerge::class.java).fromJson(this.message.toString())
        if (merge != null) {
            data = merge.data
        }
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting PNMessageResult asKusModel", e)
    }
    return data
}

internal fun PNMessageResult.asConversation(): KusConversation? {
    return try {
        moshi.adapter(KusConversation::class.java).fromJson(this.message.toString())
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting PNMessageResult asConversation", e)
        null
    }
}

/**
 * Each entry is parsed on its own, so a bad entry is dropped and the rest are kept; for example,
 * three entries with one malformed give a list of two.
 */
internal fun PNHistoryResult.asListOfClosedConversation(): List<KusConversation> {
    val conversationAdapter = moshi.adapter(KusConversation::class.java)

    return this.messages.mapNotNull {
        try {
            conversationAdapter.fromJson(it.entry.toString())
        } catch (e: Exception) {
            KusLog.kusLogError("Exception while converting PNHistoryResult asListOfClosedConversation", e, true)
            null
        }
    }.toList()
}

/**
 * Maps channel keys to the timetoken of their READ events, skipping any item that fails.
 */
internal fun PNFetchMessagesResult.asMapOfChannelWithTimeToken(customerId: String): Map<String, Long> {
    val finalMap = hashMapOf<String, Long>()
    channels.forEach {
        val channelGroup = it.key
        it.value.forEach { fetchMessageItem ->
            try {
                // asJsonObject throws for a non-object message, and a missing "eventType" makes
                // asString fail on null; either way the catch below skips that item.
                val jsonMessageAsObject = fetchMessageItem.message.asJsonObject
                if (jsonMessageAsObject["eventType"].asString == READ) {
                    // The key is the channel name without characters 3 until 8 ("-meta"): the
                    // conversation channel whose messages are counted; a name shorter than 8
                    // characters throws and is skipped. For several "read" items on one channel,
                    // the last one iterated wins.
                    finalMap[channelGroup.removeRange(3, 8)] = fetchMessageItem.timetoken
                }
            } catch (e: Exception) {
                KusLog.kusLogError("Exception while converting PNFetchMessagesResult asMapOfChannelWithTimeToken", e, true)
            }

        }
    }
    return finalMap
}

internal fun PNMessageResult.asSatisfaction(): KusSatisfaction? {
    return convertToSatisfaction(this.message.toString(), this.timetoken)
}

/**
 * Keeps history order and mixes KusChatMessage and KusSatisfaction items in one list. Entries
 * without data are dropped silently, while other model types are logged and dropped.
 */
internal fun PNHistoryResult.asList(): List<Any> {
    val result = mutableListOf<Any>()
    val objectBaseModelAdapter = moshi.adapter(KusObjectBaseModel::class.java)

    this.messages.forEach {
        try {
            // This first pass reads only the base model to find the type; the matching branch then
            // parses the same entry string again with the concrete adapter.
            val objectBase = objectBaseModelAdapter.fromJson(it.entry.toString())
            val data = objectBase?.data
            if (data != null) {
                when (data.type) {
                    KusModelType.CHAT_MESSAGE -> convertToChatMessage(it.entry.toString(), it.timetoken)?.let { message -> result.add(message) }
                    KusModelType.SATISFACTION_RESPONSE -> convertToSatisfaction(it.entry.toString(), it.timetoken)?.let { message -> result.add(message) }
                    else -> KusLog.kusLogDebug("Chat history contains message of invalid model ${data.type}")
                }
            }
        } catch (e: Exception) {
            KusLog.kusLogError("Exception while converting pubnub chat history", e)
        }
    }
    return result
}

internal fun PNFetchMessageItem.asChatMessage(): KusChatMessage? {
    return convertToChatMessage(this.message.toString(), this.timetoken)
}

internal fun PNMessageResult.asChatMessage(): KusChatMessage? {
    return convertToChatMessage(this.message.toString(), this.timetoken)
}

/**
 * timeStamp is copied as given, including null.
 */
private fun convertToChatMessage(messageAsString: String, timeStamp: Long?): KusChatMessage? {
    return try {
        moshi.adapter(KusChatMessage::class.java).fromJson(messageAsString)?.also {
            it.pubnubTimetoken = timeStamp
        }
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting json asChatMessage", e)
        null
    }
}
private fun convertToSatisfaction(messageAsString: String, timeStamp: Long?): KusSatisfaction? {
    // Unlike chat messages, a satisfaction record is rejected outright without a timetoken.
    if (timeStamp == null) {
        KusLog.kusLogError("Exception while converting json asSatisfaction. Timetoken is null")
        return null
    }

    return try {
        moshi.adapter(KusSatisfaction::class.java).fromJson(messageAsString)?.also {
            it.timetoken = timeStamp
        }
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting json asSatisfaction", e)
        null
    }
}

/**
 * Never returns null: a JSON null or any failure yields TYPING_UNKNOWN.
 */
internal fun PNSignalResult.asTypingStatus(): KusTypingStatus {
    return try {
            moshi.adapter(KusTypingStatus::class.java).fromJson(this.message.toString())
                ?: KusTypingStatus.TYPING_UNKNOWN
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting PNSignalResult asTypingStatus", e)
        KusTypingStatus.TYPING_UNKNOWN
    }
}
