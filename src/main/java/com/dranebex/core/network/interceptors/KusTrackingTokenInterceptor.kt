/*
 * Puts a tracking token header on requests, taking the token from the repository. When none is
 * stored, it first fetches one from the current-token endpoint through the same chain and saves
 * it. A 401 reply to any of these calls clears the stored token, so the next request fetches a
 * fresh one.
 */
package com.dranebex.core.network.interceptors

import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.utils.constants.KusConstants
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.Moshi
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class KusTrackingTokenInterceptor(
    private val moshi: Moshi,
    private val baseUrl: String,
    private val trackingTokenRepository: KusTrackingTokenRepository
) : Interceptor {

  private fun Request.Builder.addHeaders(token: String): Request.Builder {
    header(KusConstants.Network.TRACKING_TOKEN_HEADER, token)
    return this
  }

  private fun proceedDeletingTokenOnError(chain: Interceptor.Chain, request: Request): Response {
    val response = chain.proceed(request)
    if (response.code == 401) trackingTokenRepository.clear()
    return response
  }

  override fun intercept(chain: Interceptor.Chain): Response {
    val token = trackingTokenRepository.getToken()

    // A blank stored token is treated the same as a missing one.
    return if (!token?.token.isNullOrBlank()) {
      proceedDeletingTokenOnError(
          chain, chain.request().newBuilder()
          .addHeaders(token?.token ?: "").build()
      )
    } else {
      KusLog.kusLogDebug("Fetching TT from interceptor")

      val ttRequestBuilder = chain.request().newBuilder().get().url("$baseUrl${KusConstants.Network.CURRENT_TRACKING_TOKEN_ENDPOINT}")
      // No usable token is stored at this point, so this header carries an empty or blank value.
      val ttRequest = ttRequestBuilder.addHeaders(token?.token ?: "").build()
      val ttResponse = proceedDeletingTokenOnError(
          chain, ttRequest
      )

      if (ttResponse.isSuccessful) {
        val ttBodyAdapter = moshi.adapter(KusTrackingToken::class.java)

        val ttResponseBody = ttResponse.body
        val ttBody =
            ttBodyAdapter.fromJson(ttResponseBody?.string())

        KusLog.kusLogDebug("TT Response received: ${ttBody != null}")
        ttBody?.let { trackingTokenRepository.saveTT(it) }

        proceedDeletingTokenOnError(
            chain, chain.request().newBuilder().addHeaders(ttBody?.token ?: "").build()
        )
      } else {
        // The failed token reply is closed before the chain is called again, and the original
        // request then proceeds without a token header.
        ttResponse.close()

        proceedDeletingTokenOnError(chain,
            chain.request()
        )
      }
    }
  }
}
