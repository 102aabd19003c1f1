/*
 * Models the PubNub channel group and the channel list that a conversation carries under its
 * "pubnub" key.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusChannelInfo(val data: KusChannelDetails)

@JsonClass(generateAdapter = true)
data class KusChannelDetails(
    val channelGroup: String,
    val channels: List<KusChannel>
)

/**
 * A PubNub channel of a conversation; [type] holds one of the [KusChannelType] values.
 */
@JsonClass(generateAdapter = true)
data class KusChannel(
    val name: String,
    val type: String,
    val status: KusChannelStatus
)

@JsonClass(generateAdapter = false)
enum class KusChannelStatus {
    @Json(name = "active") ACTIVE,
    @Json(name = "inactive") INACTIVE
}

/**
 * Not a JSON type; value is the string compared against KusChannel.type.
 */
enum class KusChannelType(val value: String) {
    CONVERSATION("conversation"),
    SHARED_CONVERSATION("shared_conversation")
}
