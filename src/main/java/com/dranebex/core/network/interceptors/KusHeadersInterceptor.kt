/*
 * Adds fixed client, version, content-type and language headers to each outgoing request. It then
 * adds a user agent built from the device model and OS release before passing the request on.
 */
package com.dranebex.core.network.interceptors

import android.os.Build
import com.dranebex.core.utils.extensions.formattedLanguage
import com.dranebex.core.utils.log.KusLog
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

private const val K_DRANEBEX_X_DRANEBEX_KEY = "X-Dranebex"
private const val K_DRANEBEX_ACCEPT_LANGUAGE_KEY = "Accept-Language"
private const val K_DRANEBEX_LANGUAGE_KEY = "lang"
private const val K_DRANEBEX_USER_AGENT_KEY = "User_Agent"
private const val K_DRANEBEX_X_CLIENT_KEY = "x-dranebex-client"
private const val K_DRANEBEX_X_VERSION_KEY = "x-dranebex-version"
private const val DRANEBEX = "dranebex"
private const val CONTENT_TYPE = "Content-Type"
private const val APPLICATION_JSON = "application/json"
private const val CUSTOMER_ANDROID = "customer-android"

internal class KusHeadersInterceptor(val locale: Locale?) : Interceptor {

  private fun addUserAgentHeader(requestBuilder: Request.Builder): Request.Builder {
    // If building the user agent fails, the error is logged and the request still goes out without
    // that header.
    try {
      requestBuilder
          .header(K_DRANEBEX_USER_AGENT_KEY, getUserAgentHeaderValue())
    } catch (e: Exception) {
      KusLog.kusLogError("Error while adding UserAgentHeader", e, true)
    }
    return requestBuilder
  }

  /**
   * Rebuilt on each call, and its version matches the x-dranebex-version header.
   */
  private fun getUserAgentHeaderValue(): String =
      "com.dranebex.core/2.6.2 (${Build.MODEL}; android ${Build.VERSION.RELEASE};)"

  override fun intercept(chain: Interceptor.Chain): Response {
    val requestBuilder = chain.request().newBuilder()
        .header(K_DRANEBEX_X_DRANEBEX_KEY, DRANEBEX)
        .header(K_DRANEBEX_ACCEPT_LANGUAGE_KEY, locale?.formattedLanguage() ?: Locale.getDefault().language)
        .header(K_DRANEBEX_X_CLIENT_KEY, CUSTOMER_ANDROID)
        .header(K_DRANEBEX_X_VERSION_KEY, "release-v2.6.2")
        .header(CONTENT_TYPE, APPLICATION_JSON)
    addUserAgentHeader(requestBuilder)
    return chain.proceed(requestBuilder.build())
  }

}
