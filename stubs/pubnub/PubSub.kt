// Stand-in for PubNub's Kotlin client API (messages and signals given to listeners), replaced by an in-process hub.
package com.pubnub.api.models.consumer.pubsub

import com.google.gson.JsonElement

data class PNMessageResult(
    val channel: String,
    val subscription: String?,
    val timetoken: Long?,
    val message: JsonElement,
    val publisher: String?,
)

data class PNSignalResult(
    val channel: String,
    val subscription: String?,
    val timetoken: Long?,
    val message: JsonElement,
    val publisher: String?,
)
