package com.dranebex.core.network.interceptors

import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

internal const val CACHE_CONTROL_HEADER = "Cache-Control"
/**
 * Zero max-age means cached responses are treated as stale at once.
 */
internal const val MAX_AGE_SECONDS = 0
internal const val PRAGMA_HEADER = "Pragma"

/**
 * Lets the disk cache keep public replies while every call still asks the server first.
 */
internal class CacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request()).newBuilder()
            .removeHeader(PRAGMA_HEADER)
            .header(
                CACHE_CONTROL_HEADER,
                CacheControl.Builder().maxAge(MAX_AGE_SECONDS, TimeUnit.SECONDS).build().toString()
            )
            .build()
}
