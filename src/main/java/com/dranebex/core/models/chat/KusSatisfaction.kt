/*
 * Models the satisfaction survey exchanged with the chat service: the form a conversation offers,
 * the customer's response and its status, and the body sent when a response is submitted. Enum
 * values are read and written by the names in their @Json annotations.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A satisfaction survey of a conversation: the customer's [response] to [form].
 */
@JsonClass(generateAdapter = true)
data class KusSatisfaction(
    val id: String,
    var rawJson: Any? = null,
    @Transient var timetoken: Long = 0L,
    @Transient val response: KusSatisfactionResponse? = null,
    @Transient val form: KusSatisfactionForm? = null,
    @Transient val conversationId: String? = null
)

@JsonClass(generateAdapter = true)
data class KusSatisfactionForm(
    var id: String? = null,
    var rawJson: Any? = null,
    val name: String,
    val enabled: Boolean,
    val scale: KusSatisfactionScale,
    val introduction: String,
    val ratingPrompt: String,
    val questions: List<KusSatisfactionQuestion>
)

/**
 * Every field is nullable with a null default, so a response carrying only a status, or only a
 * rating, still parses. scheduledFor is read through the adapter bound to the KusOptionalDate
 * qualifier.
 */
@JsonClass(generateAdapter = true)
data class KusSatisfactionResponse(
    val status: KusSatisfactionStatus? = null,
    val answers: List<KusSatisfactionAnswer>? = null,
    val rating: Int? = null,
    @KusOptionalDate val scheduledFor: Long? = null
)

/**
 * The body of KusClientChatApi.submitSatisfactionResponse. Each field may be left null and still
 * be sent.
 */
@JsonClass(generateAdapter = true)
data class KusSatisfactionNetworkPostBody(
    val answers: List<KusSatisfactionAnswer>? = null,
    val rating: Int? = null,
    @KusOptionalDate val submittedAt: Long? = null
)

/**
 * The answer to the question whose id is [id].
 */
@JsonClass(generateAdapter = true)
data class KusSatisfactionAnswer(
    val id: String,
    val answer: String
)

@JsonClass(generateAdapter = true)
data class KusSatisfactionQuestion(
    val id: String,
    val type: String,
    val prompt: String
)

/**
 * The rating scale: [options] points from [labelLow] to [labelHigh].
 */
@JsonClass(generateAdapter = true)
data class KusSatisfactionScale(
    val labelHigh: String,
    val labelLow: String,
    val type: KusSatisfactionScaleType,
    val options: Int
)

@JsonClass(generateAdapter = false)
enum class KusSatisfactionStatus {
    @Json(name = "scheduled") SCHEDULED,
    @Json(name = "offered") OFFERED,
    @Json(name = "rated") RATED,
    @Json(name = "commented") COMMENTED
}

@JsonClass(generateAdapter = false)
enum class KusSatisfactionScaleType {
    @Json(name = "number") NUMBER,
    @Json(name = "emoji") EMOJI,
    @Json(name = "thumb") THUMB
}
