/*
 * Keeps one tracking token in memory, backed by shared preferences, and refreshes it from the
 * server. getToken fills the memory copy from preferences the first time it finds it empty.
 * fetchTT sends the current token to the API and stores the reply through saveTT. getCustomerId
 * builds on both, and clear resets preferences and the memory copy.
 */
package com.dranebex.core.repository

import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.network.api.KusPublicTTApi
import com.dranebex.core.utils.helpers.KusSharedPreferences
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class KusTrackingTokenRepositoryImpl(
    private val ttApi: KusPublicTTApi,
    private val sharedPreferences: KusSharedPreferences,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : KusTrackingTokenRepository {

    private var trackingToken: KusTrackingToken? = null

    override suspend fun fetchTT(): KusTrackingToken? {
        // Runs on ioDispatcher, which defaults to Dispatchers.IO, so the network call leaves the
        // caller's thread.
        return withContext(ioDispatcher) {
            return@withContext try {
                KusLog.kusLogDebug("Fetching Tracking Token from server")
                // With no stored token, an empty string is sent.
                val oldTT = getToken()?.token ?: ""
                val newToken = ttApi.refreshTrackingToken(oldTT)

                KusLog.kusLogDebug("Is new TT token equal to old? = ${oldTT == newToken.token}")

                saveTT(newToken)
                return@withContext newToken
            } catch (e: Exception) {
                KusLog.kusLogError("Exception while fetching Tracking Token", e)
                return@withContext null
            }
        }
    }

    override suspend fun getCustomerId(): String? {
        val tt = getToken() ?: return null
        // With no token at all this returns null without a fetch; the server is asked only when
        // the cached token lacks a customer id.
        return tt.customerId ?: fetchTT()?.customerId
    }

    override fun getToken(): KusTrackingToken? {
        // Once loaded, the same cached object is returned until saveTT or clear replaces it.
        if (trackingToken == null) {
            // If our TT entry is null but we have one in SharedPrefs, fetch it from there.
            sharedPreferences.trackingToken?.let {
                KusLog.kusLogDebug("Returning from Shared pref Tracking token")

                trackingToken = KusTrackingToken(
                    token = it,
                    isSharedPref = true
                )
            }
        }
        return trackingToken
    }

    override fun saveTT(tt: KusTrackingToken) {
        // Set our memory variable *and* store in shared prefs
        sharedPreferences.trackingToken = tt.token
        trackingToken = tt
    }


    override fun clear() {
        sharedPreferences.reset()
        trackingToken = null
    }

    override fun setCustomerId(customerId: String) {
        // Has no effect when no token is in memory, and is not saved to preferences.
        trackingToken?.customerId = customerId
    }

}
