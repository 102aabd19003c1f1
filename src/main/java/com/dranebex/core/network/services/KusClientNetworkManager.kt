/*
 * Builds an OkHttp client with a tracking-token interceptor and exposes chat and pubnub service
 * interfaces that Retrofit generates from it. The interceptor is added to the builder the caller
 * passes in, so that builder is changed. Both services are created lazily from one shared Retrofit
 * instance.
 */
package com.dranebex.core.network.services

import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.api.KusPubnubDranebexApi
import com.dranebex.core.network.interceptors.KusTrackingTokenInterceptor
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

internal class KusClientNetworkManager(
    httpClientBuilder: OkHttpClient.Builder,
    moshi: Moshi,
    baseUrl: String,
    trackingTokenRepository: KusTrackingTokenRepository
) {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block must
     * stay above authHttpClient, or the client would be built without the interceptor.
     */
    init {
        // Setup authenticated API
        httpClientBuilder.addInterceptor(
            KusTrackingTokenInterceptor(moshi, baseUrl, trackingTokenRepository)
        )
    }

    private val authHttpClient = httpClientBuilder.build()

    private val clientRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(authHttpClient).baseUrl(baseUrl).build()
    }

    val chatService: KusClientChatApi by lazy {
        clientRetrofit.create(
            KusClientChatApi::class.java
        )
    }

    val pubnubService: KusPubnubDranebexApi by lazy {
        clientRetrofit.create(
            KusPubnubDranebexApi::class.java
        )
    }

}
