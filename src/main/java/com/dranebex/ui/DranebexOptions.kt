package com.dranebex.ui

import android.util.Log

/**
 * Options the host app hands to Dranebex.init; built with [Builder].
 */
class DranebexOptions private constructor(
    val logLevel: Int,
    val shouldHideNewConversationButton: Boolean,
    val knowledgeBaseId: String?,
    val brandId: String?,
    val businessScheduleId: String?
) {
    class Builder {
        private var logLevel: Int = Log.ERROR
        private var shouldHideNewConversationButton: Boolean = false
        private var knowledgeBaseId: String? = null
        private var brandId: String? = null
        private var businessScheduleId: String? = null

        fun setLogLevel(level: Int) = apply { logLevel = level }

        fun hideNewConversationButton(hide: Boolean) = apply { shouldHideNewConversationButton = hide }

        fun setKnowledgeBaseId(id: String?) = apply { knowledgeBaseId = id }

        fun setBrandId(id: String?) = apply { brandId = id }

        fun setBusinessScheduleId(id: String?) = apply { businessScheduleId = id }

        fun build() = DranebexOptions(
            logLevel,
            shouldHideNewConversationButton,
            knowledgeBaseId,
            brandId,
            businessScheduleId
        )
    }
}
