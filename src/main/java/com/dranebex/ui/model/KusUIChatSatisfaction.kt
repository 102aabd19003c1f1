/*
 * Flattens a KusSatisfaction into one UI record. Intro, prompt and scale come from form, while
 * status, rating and schedule come from response. Any value under a missing form or response
 * becomes null. Only the first question and the first answer are kept, and an empty list gives
 * null.
 */
package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionAnswer
import com.dranebex.core.models.chat.KusSatisfactionQuestion
import com.dranebex.core.models.chat.KusSatisfactionScale
import com.dranebex.core.models.chat.KusSatisfactionStatus
import com.dranebex.core.models.chat.KusUser

data class KusUIChatSatisfaction(
    val id: String,
    val introduction: String?,
    val ratingPrompt: String?,
    val scale: KusSatisfactionScale?,
    val status: KusSatisfactionStatus?,
    val rating: Int?,
    val question: KusSatisfactionQuestion?,
    val answer: KusSatisfactionAnswer?,
    val user: KusUser?,
    val scheduledFor: Long?,
    val timetoken: Long
)

/**
 * Converts a [KusSatisfaction] to a [KusUIChatSatisfaction]
 */
internal fun KusSatisfaction.asUIModel(user: KusUser?) : KusUIChatSatisfaction = KusUIChatSatisfaction(
    id,
    form?.introduction,
    form?.ratingPrompt,
    form?.scale,
    response?.status,
    response?.rating,
    form?.questions?.firstOrNull(),
    response?.answers?.firstOrNull(),
    user,
    response?.scheduledFor,
    timetoken
)
