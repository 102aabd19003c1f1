/*
 * Lists the event kinds a PubNub message can carry. Each @Json string is the exact wire value, and
 * Moshi's standard enum handling reads and writes these, since no adapter is generated here.
 */
package com.dranebex.core.models.pubnub

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
internal enum class KusPubnubMessageEventType {
    @Json(name = "dranebex.app.chat.session.end") CONVERSATION_ENDED,
    @Json(name = "dranebex.app.chat.message.receive") USER_MESSAGE_RECEIVED,
    @Json(name = "dranebex.app.chat.message.send") AGENT_MESSAGE_RECEIVED,
    @Json(name = "dranebex.app.chat.session.unread") UNREAD_TIMESTAMP,
    @Json(name = "dranebex.app.chat.session.update") SESSION_UPDATE,
    @Json(name = "dranebex.app.chat.csat.send") CSAT,
    @Json(name = "dranebex.assistant.chat.session.end") ASSISTANT_ENDED,
    @Json(name = "dranebex.app.chat.session_merge.create") CONVERSATION_MERGED
}
