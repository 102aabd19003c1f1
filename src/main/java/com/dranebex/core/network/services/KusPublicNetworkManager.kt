/*
 * Builds an OkHttp client with an on-disk response cache in a private app directory and a caching
 * network interceptor. From it, one lazily built Retrofit instance creates the KusPublicChatApi
 * and KusPublicKbApi services. The builder the caller passes in is changed in place.
 */
package com.dranebex.core.network.services

import android.content.Context
import com.dranebex.core.network.api.KusPublicChatApi
import com.dranebex.core.network.api.KusPublicKbApi
import com.dranebex.core.network.interceptors.CacheInterceptor
import com.dranebex.core.utils.constants.KusConstants
import com.squareup.moshi.Moshi
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.File

internal class KusPublicNetworkManager(
    httpClientBuilder: OkHttpClient.Builder,
    moshi: Moshi,
    baseUrl: String,
    context: Context
) {

    private val cacheSize = KusConstants.Network.CACHE_SIZE

    private val cacheDir: File = context.getDir(KusConstants.Network.CACHE_DIR_NAME, Context.MODE_PRIVATE)

    private val cache = Cache(cacheDir, cacheSize)

    /**
     * This block runs after cacheSize, cacheDir and cache are set, because they are declared above
     * it. It runs before cacheHttpClient is built, so moving it below that field would produce a
     * client with no cache.
     */
    init {
        // add support for response caching
        httpClientBuilder.addNetworkInterceptor(CacheInterceptor())
        // OkHttp calls network interceptors only for requests that reach the network, so responses
        // served straight from this cache skip CacheInterceptor.
        httpClientBuilder.cache(cache)
    }

    private val cacheHttpClient: OkHttpClient = httpClientBuilder.build()

    private val cacheRetrofit: Retrofit by lazy {
        Retrofit.Builder().addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(cacheHttpClient).baseUrl(baseUrl).build()
    }

    internal val chatService: KusPublicChatApi by lazy {
        cacheRetrofit.create(
            KusPublicChatApi::class.java
        )
    }

    internal val kbService: KusPublicKbApi by lazy { cacheRetrofit.create(KusPublicKbApi::class.java) }

}
