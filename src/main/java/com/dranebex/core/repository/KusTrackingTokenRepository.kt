/*
 * Declares storage for a KusTrackingToken and a customer id, with suspend fetches beside plain
 * get, save, set and clear.
 */
package com.dranebex.core.repository

import com.dranebex.core.models.KusTrackingToken

interface KusTrackingTokenRepository {
    suspend fun fetchTT(): KusTrackingToken?
    suspend fun getCustomerId(): String?
    fun getToken(): KusTrackingToken?
    fun saveTT(tt: KusTrackingToken)
    fun clear()
    fun setCustomerId(customerId: String)
}
