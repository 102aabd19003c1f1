/*
 * Holds the host app's settings: log level plus knowledge base, brand and business schedule ids,
 * which the core reads through DranebexCoreOptions. It also carries a UI-only flag for the
 * new-conversation button.
 */
package com.dranebex.ui

import android.util.Log
import com.dranebex.core.DranebexCoreOptions

/**
 * Options the host app hands to Dranebex.init; built with [Builder].
 */
class DranebexOptions private constructor(
    override val logLevel: Int,
    val shouldHideNewConversationButton: Boolean,
    override val knowledgeBaseId: String?,
    override val brandId: String?,
    override val businessScheduleId: String?
) : DranebexCoreOptions {
    /**
     * The only way to build options, since the constructor is private. Each setter returns the
     * builder for chaining, the last call wins, and each build() makes a new object from the
     * current values.
     */
    class Builder {
        /**
         * Defaults to Log.ERROR, and the ids default to null.
         */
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
