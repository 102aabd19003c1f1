/*
 * Holds the chat user shown for an agent, the typing indicator that KusPubnubListener builds from
 * realtime signals, and the status enum it carries.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusUser(
    var id: String? = null,
    var rawJson: Any? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null
)

@JsonClass(generateAdapter = true)
data class KusTypingIndicator(
    val conversationId: String,
    val userId: String,
    @Transient val user: KusUser? = null,
    val status: KusTypingStatus = KusTypingStatus.TYPING_UNKNOWN
)

/**
 * Typing states sent as PubNub signals on a conversation's shared channel.
 */
@JsonClass(generateAdapter = false)
enum class KusTypingStatus {
    @Json(name = "cust_typing_started") CUST_TYPING_STARTED,
    @Json(name = "cust_typing_ended") CUST_TYPING_ENDED,
    @Json(name = "agent_typing_started") AGENT_TYPING_STARTED,
    @Json(name = "agent_typing_ended") AGENT_TYPING_ENDED,
    @Json(name = "typing_unknown") TYPING_UNKNOWN
}
