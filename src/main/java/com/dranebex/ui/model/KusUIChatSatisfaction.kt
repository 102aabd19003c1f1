package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusUser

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
    form?.questions?.first(),
    response?.answers?.first(),
    user,
    response?.scheduledFor,
    timetoken
)
