/*
 * Declares conversation access, where getConversation and fetchConversation share a signature. The
 * implementation below answers getConversation from its cache when it can, while fetchConversation
 * always calls the service. addOrReplace and clear act on that cache without suspending.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation

internal interface KusConversationRepository {
    suspend fun getConversation(conversationId: String): KusResult<KusConversation>
    suspend fun fetchConversation(conversationId: String): KusResult<KusConversation>
    suspend fun fetchConversations(page: Int, pageSize: Int): KusResult<List<KusConversation>>
    suspend fun createConversation(title: String, assistantId: String?, brandId: String?): KusResult<KusConversation>
    suspend fun endConversation(conversationId: String): KusResult<KusConversation>
    suspend fun describeConversation(conversationId: String, customAttributes: Map<String, Any>): KusResult<Boolean>
    fun addOrReplace(conversation: KusConversation)
    fun clear()
}
