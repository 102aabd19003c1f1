/*
 * Models a conversation, how its preview is shown, and the request bodies that create, describe,
 * end or merge one. The id and unread count are @Transient, so they start as "" and 0 and are set
 * after parsing. The channelInfo read from "pubnub" is required, so a conversation without it
 * fails to parse.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusConvoPreview
import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.dranebex.core.models.KusRelationships
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusConversation(
    @Transient var id: String = "",
    @KusConvoPreview var preview: KusConversationPreview? = null,
    val trackingId: String?,
    val responders: List<String>? = null,
    @KusOptionalDate var lastMessageAt: Long? = null,
    @KusOptionalDate val createdAt: Long? = null,
    @KusOptionalDate val lockedAt: Long?,
    val lockedByCustomer: Boolean? = null,
    val lockReason: String? = null,
    val satisfaction: KusConversationCSAT?,
    @Transient var unreadMessageCount: Int = 0,
    @Transient var users: Set<KusUser>? = null,
    @Json(name = "pubnub") val channelInfo: KusChannelInfo,
    var rawJson: String? = null,
    val isInAssistantMode: Boolean = false,
    @Json(name = "deleted") val isDeleted: Boolean? = null,
    @Json(name = "brand") var brandId: String?,
    @Transient val brandData: String? = null
) {
    /**
     * Declared in the class body, so it stays out of equals, hashCode, copy and toString and is
     * lost when the conversation is copied.
     */
    @Transient
    var mergedTo: String? = null

    /**
     * A null lockedAt counts as 0, so null or 0 means open, and any positive timestamp means
     * closed.
     */
    fun isConversationClosed(): Boolean = (lockedAt ?: 0L) > 0L
}

@JsonClass(generateAdapter = true)
data class KusConversationCSAT(
    val id: String?,
    val status: KusSatisfactionStatus?,
    @KusOptionalDate val submittedAt: Long? = null
)

/**
 * A conversation preview made of the text of its latest message.
 */
data class TextPreview(val text: String) : KusConversationPreview() {
    /**
     * Returns the plain text, so a preview can be shown directly as a string.
     */
    override fun toString(): String = text
}

@JsonClass(generateAdapter = true)
data class KusConversationCreateNetworkPostBody(
    val title: String,
    val assistant: String? = null,
    val brand: String? = null
)

@JsonClass(generateAdapter = true)
data class KusConversationDescribeNetworkPostBody(val custom: Map<String, Any?>)

/**
 * locked defaults to true, so ending a conversation only needs a lock reason.
 */
@JsonClass(generateAdapter = true)
data class KusConversationEndNetworkPostBody(
    val locked: Boolean = true,
    val lockReason: String
)

@JsonClass(generateAdapter = true)
data class KusConversationMerge(val data: KusConversationMergeData)

/**
 * A merge request carries only relationships; which conversations are involved comes from their
 * entries, such as mergedTo.
 */
@JsonClass(generateAdapter = true)
data class KusConversationMergeData(val relationships: KusRelationships?)
