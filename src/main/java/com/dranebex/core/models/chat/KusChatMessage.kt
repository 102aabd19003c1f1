/*
 * One chat message. The JSON fields are its text, direction, timestamps, template and attachment
 * ids. The @Transient fields, such as sender, conversation, attachment objects and PubNub
 * timetoken, are never read from JSON and stay null until set after parsing.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusDate
import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusChatMessage(
    var id: String = "",
    val trackingId: String? = null,
    val body: String?,
    val direction: KusChatMessageDirection,
    val directionType: String?,
    @KusDate val createdAt: Long = 0L,
    val truncated: Boolean? = null,
    @KusOptionalDate val importedAt: Long? = null,
    @Transient var sentById: String? = null,
    @Transient var conversationId: String? = null,
    @Transient var sentByUser: KusUser? = null,
    @Transient var sentByType: String? = null,
    var attachmentIds: List<String>? = null,
    @Transient var attachments: List<KusChatAttachment>? = null,
    var rawJson: Any? = null,
    @Transient var pubnubTimetoken: Long? = null,
    var template: KusMessageTemplate?,
    val lang: String?
)

@JsonClass(generateAdapter = false)
enum class KusChatMessageDirection {
    @Json(name = "in") CUSTOMER,
    @Json(name = "out") AGENT
}

/**
 * A message is sent within a session; body and payload may be null, and attachments lists
 * attachment ids.
 */
@JsonClass(generateAdapter = true)
data class KusChatMessageNetworkPostBody(
    val session: String,
    val body: String?,
    val payload: String?,
    val attachments: List<String>? = null
)
