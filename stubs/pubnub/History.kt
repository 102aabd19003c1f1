// Stand-in for PubNub's Kotlin client API (history, fetch and message-count results), replaced by an in-process hub.
package com.pubnub.api.models.consumer.history

import com.google.gson.JsonElement

data class PNHistoryItem(
    val entry: JsonElement,
    val timetoken: Long?,
)

data class PNHistoryResult(val messages: List<PNHistoryItem>)

data class PNFetchMessageItem(
    val uuid: String?,
    val message: JsonElement,
    val timetoken: Long,
    val actions: Map<String, Map<String, List<Action>>>?,
) {
    data class Action(val uuid: String, val actionTimetoken: Long)
}

data class PNFetchMessagesResult(val channels: Map<String, List<PNFetchMessageItem>>)

data class PNMessageCountResult(val channels: Map<String, Long>)
