/*
 * Caches users from KusClientChatApi in a concurrent map. getUser serves hits from the map and
 * otherwise fetches on the IO dispatcher, logging any failure.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

internal class KusUserRepositoryImpl(
    private val service: KusClientChatApi,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusUserRepository {

    private val users = ConcurrentHashMap<String, KusUser>()

    override suspend fun getUser(userId: String): KusResult<KusUser> = withContext(ioDispatcher) {
        // A cache hit returns early from withContext without calling the service.
        users[userId]?.let { return@withContext KusResult.Success(it) }
        try {
            // The user is stored under the requested userId, not under an id read from the user.
            // Failures are not stored, so the next call tries the service again.
            KusResult.Success(service.getUser(userId).also { users[userId] = it })
        } catch (e: Exception) {
            KusLog.kusLogError("Error while fetching user $userId", e)
            KusResult.Error(e)
        }
    }

    override fun clear() {
        users.clear()
    }
}
