/*
 * Keeps a concurrent in-memory map of conversations by id in front of KusClientChatApi. Every
 * network call goes through call(), which switches to the IO dispatcher and turns a thrown
 * Exception into a logged KusResult.Error. On success, each fetched, created or ended conversation
 * is written into the map, so later getConversation calls are served locally. describeConversation
 * sends attributes without touching the map.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationCreateNetworkPostBody
import com.dranebex.core.models.chat.KusConversationDescribeNetworkPostBody
import com.dranebex.core.models.chat.KusConversationEndNetworkPostBody
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Sent as lockReason, together with locked = true, when the customer ends a conversation.
 */
private const val CUSTOMER_LOCK_REASON = "customer"

internal class KusConversationRepositoryImpl(
    private val service: KusClientChatApi,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusConversationRepository {

    /**
     * Keyed by KusConversation.id, so a later conversation with the same id replaces the earlier
     * entry.
     */
    private val conversations = ConcurrentHashMap<String, KusConversation>()

    /**
     * A cached entry is returned as is and is never refreshed here. On a miss, whatever
     * fetchConversation returns, Success or Error, is passed back.
     */
    override suspend fun getConversation(conversationId: String): KusResult<KusConversation> =
        conversations[conversationId]?.let { KusResult.Success(it) } ?: fetchConversation(conversationId)

    override suspend fun fetchConversation(conversationId: String): KusResult<KusConversation> =
        call("Error while fetching conversation $conversationId") {
            // also() runs only after the service returns, so a call that throws leaves the cache
            // unchanged.
            service.getConversation(conversationId).also(::addOrReplace)
        }

    override suspend fun fetchConversations(page: Int, pageSize: Int): KusResult<List<KusConversation>> =
        call("Error while fetching conversations") {
            // Adds every conversation on this page and returns the list unchanged. Entries already
            // in the map from other pages are kept.
            service.getConversations(page, pageSize).onEach(::addOrReplace)
        }

    override suspend fun createConversation(
        title: String,
        assistantId: String?,
        brandId: String?
    ): KusResult<KusConversation> =
        call("Error while creating conversation") {
            service.createConversation(KusConversationCreateNetworkPostBody(title, assistantId, brandId))
                .also(::addOrReplace)
        }

    override suspend fun endConversation(conversationId: String): KusResult<KusConversation> =
        call("Error while ending conversation $conversationId") {
            service.endConversation(
                conversationId,
                KusConversationEndNetworkPostBody(locked = true, lockReason = CUSTOMER_LOCK_REASON)
            ).also(::addOrReplace)
        }

    override suspend fun describeConversation(
        conversationId: String,
        customAttributes: Map<String, Any>
    ): KusResult<Boolean> =
        call("Error while describing conversation $conversationId") {
            service.describeConversation(conversationId, KusConversationDescribeNetworkPostBody(customAttributes))
            // The service response is discarded, so Success(true) only means no exception was
            // thrown.
            true
        }

    override fun addOrReplace(conversation: KusConversation) {
        conversations[conversation.id] = conversation
    }

    override fun clear() {
        conversations.clear()
    }

    /**
     * For example, if block throws an IOException, it is logged under errorMessage and returned as
     * KusResult.Error(e) instead of propagating.
     */
    private suspend fun <T> call(errorMessage: String, block: suspend () -> T): KusResult<T> =
        withContext(ioDispatcher) {
            try {
                KusResult.Success(block())
            } catch (e: Exception) {
                KusLog.kusLogError(errorMessage, e)
                KusResult.Error(e)
            }
        }
}
