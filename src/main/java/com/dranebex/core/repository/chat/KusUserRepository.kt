/*
 * Declares a suspend user lookup by id that returns KusResult, plus clear().
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusUser

internal interface KusUserRepository {
    suspend fun getUser(userId: String): KusResult<KusUser>
    fun clear()
}
