/*
 * Lists the kinds of resource that a KusModel "type" value can name, each mapped by @Json to the
 * lowercase string used in JSON. generateAdapter = false leaves reading and writing to Moshi's
 * standard enum handling, which honours these names.
 */
package com.dranebex.core.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class KusModelType {
    @Json(name = "chat_settings")
    CHAT_SETTINGS,
    @Json(name = "schedule")
    SCHEDULE,
    @Json(name = "holiday")
    HOLIDAY,
    @Json(name = "tracking_token")
    TRACKING_TOKEN,
    @Json(name = "chat_session")
    CHAT_SESSION,
    @Json(name = "chat_message")
    CHAT_MESSAGE,
    @Json(name = "attachment")
    ATTACHMENT,
    @Json(name = "user")
    USER,
    @Json(name = "pubnub_auth")
    PUBNUB_AUTH,
    /**
     * The constant name differs from its JSON string here: IDENTITY is "tracking_identity",
     * KB_CATEGORY is "category" and CONVERSATION_MERGE is "session_merge".
     */
    @Json(name = "tracking_identity")
    IDENTITY,
    @Json(name = "category")
    KB_CATEGORY,
    @Json(name = "article")
    KB_ARTICLE,
    @Json(name = "customer")
    CUSTOMER,
    @Json(name = "conversation")
    CONVERSATION,
    @Json(name = "satisfaction")
    SATISFACTION,
    @Json(name = "satisfaction_response")
    SATISFACTION_RESPONSE,
    @Json(name = "template")
    TEMPLATE,
    @Json(name = "assistant")
    ASSISTANT,
    @Json(name = "session_merge")
    CONVERSATION_MERGE
}
