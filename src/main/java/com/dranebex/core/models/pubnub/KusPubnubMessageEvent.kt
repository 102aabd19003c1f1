package com.dranebex.core.models.pubnub

import com.squareup.moshi.JsonClass

/**
 * The kind of a realtime message, read before the message itself.
 */
@JsonClass(generateAdapter = true)
internal data class KusPubnubMessageEvent(
    val name: KusPubnubMessageEventType,
    val eventType: KusPubnubMessageEventType?
)
