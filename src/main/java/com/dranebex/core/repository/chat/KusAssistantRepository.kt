/*
 * Declares the assistant data operations: loading an assistant by id and posting a message to a
 * conversation, both suspending and returning KusResult.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction

internal interface KusAssistantRepository {
    suspend fun getAssistant(assistantId: String): KusResult<KusAssistant>

    /**
     * Only body, conversationId and assistantId are required; the rest default to null or false,
     * so callers pass them by name.
     */
    suspend fun postAssistantMessage(
        body: String,
        messageAction: KusMessageAction? = null,
        conversationId: String,
        assistantId: String,
        isInitialMessage: Boolean = false,
        lastDeflectionData: KusKbLastDeflectionData? = null,
        attachments: List<KusChatAttachment>? = null
    ): KusResult<KusChatMessage>
    fun clear()
}
