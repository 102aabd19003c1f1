/*
 * Builds the core's networking, repositories and providers, and keeps them so that every caller
 * shares the same objects. The locator holds a single Graph that init creates for one context and
 * service address. Inside the Graph each object is built lazily the first time it is read, and
 * building it also builds whatever it depends on. One base OkHttp client feeds the tracking-token,
 * client and public network managers. The tracking-token repository feeds the client manager.
 * PubNub, repositories and providers are built on top of those. reset swaps in a fresh Graph with
 * the same context and address, and each provide function reads whichever Graph is current.
 */
package com.dranebex.core

import android.content.Context
import com.dranebex.core.listeners.KusListenerManagerImpl
import com.dranebex.core.network.interceptors.KusHeadersInterceptor
import com.dranebex.core.network.services.KusClientNetworkManager
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.network.services.KusPubnubListener
import com.dranebex.core.network.services.KusPubnubService
import com.dranebex.core.network.services.KusPublicNetworkManager
import com.dranebex.core.network.services.KusTTNetworkManager
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusChatProviderImpl
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.core.providers.KusKbProviderImpl
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.repository.KusChatSettingRepositoryImpl
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.repository.KusTrackingTokenRepositoryImpl
import com.dranebex.core.repository.chat.KusAssistantRepositoryImpl
import com.dranebex.core.repository.chat.KusChatMessageRepository
import com.dranebex.core.repository.chat.KusChatMessageRepositoryImpl
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.repository.chat.KusConversationRepositoryImpl
import com.dranebex.core.repository.chat.KusUserRepositoryImpl
import com.dranebex.core.repository.kb.KusKbRepositoryImpl
import com.dranebex.core.utils.helpers.KusSharedPreferences
import com.pubnub.api.callbacks.SubscribeCallback
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Used as both the connect and read timeout of the base client; every client derived from it with
 * newBuilder starts with these values.
 */
private const val TIMEOUT_SECONDS = 30L

/**
 * Builds and holds the core's objects, each created on first use and shared until [reset].
 * [init] must run first (DranebexCore.init does it); only [moshi] needs nothing.
 */
internal object KusServiceLocator {

    /**
     * Lives outside Graph, so it is built once and survives init and reset. Moshi gives
     * earlier-added adapters precedence, so the order of this list matters when two adapters could
     * handle the same type.
     */
    val moshi: Moshi by lazy {
        Moshi.Builder()
            .add(com.dranebex.core.adapters.moshi.KusDateJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.KusOptionalDateJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.chat.KusConvoPreviewJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.KusChatSettingJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.KusScheduleJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.KusTrackingTokenJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.KusIdentityJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.KusUserJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.chat.KusAssistantJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.chat.KusChatMessageJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.chat.KusChatSatisfactionJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.chat.KusChatSatisfactionFormJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.chat.KusConversationJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.kb.KusKbArticleJsonAdapter())
            .add(com.dranebex.core.adapters.moshi.kb.KusKbCategoryJsonAdapter())
            .build()
    }

    /**
     * Reads take no lock, so the field is volatile to make a Graph replaced under the lock visible
     * to them; init and reset are synchronized.
     */
    @Volatile
    private var graph: Graph? = null

    /**
     * Throws IllegalStateException if init has not run.
     */
    val baseUrl: String get() = graph().baseUrl

    /**
     * Points the core at a service address; objects built for an earlier one are dropped.
     */
    @Synchronized
    fun init(context: Context, baseUrl: String) {
        // Callers that already hold objects from the old graph keep using them; only later lookups
        // see the new one.
        graph = Graph(context.applicationContext ?: context, baseUrl)
    }

    /**
     * Drops every object built so far; the next call builds them again for the same address.
     */
    @Synchronized
    fun reset() {
        // Before the first init the graph is null and stays null, so reset then does nothing.
        graph = graph?.let { Graph(it.context, it.baseUrl) }
    }

    /**
     * Each call returns the same provider until init or reset replaces the graph.
     */
    fun getChatProvider(context: Context): KusChatProvider = graph().chatProvider

    fun getKbProvider(context: Context): KusKbProvider = graph().kbProvider

    fun provideChatMessageRepository(context: Context): KusChatMessageRepository = graph().chatMessageRepository

    fun provideConversationRepository(context: Context): KusConversationRepository = graph().conversationRepository

    fun provideChatSettingRepository(context: Context): KusChatSettingRepository = graph().chatSettingRepository

    fun provideTrackingTokenRepository(context: Context): KusTrackingTokenRepository = graph().trackingTokenRepository

    fun provideSharedPreferences(context: Context): KusSharedPreferences = graph().sharedPreferences

    fun provideListenerManager(context: Context): KusListenerManagerImpl = graph().listenerManager

    fun providePubnubService(context: Context): KusPubnubApi = graph().pubnubService

    fun providePubNubListener(context: Context): SubscribeCallback = graph().pubnubListener

    /**
     * Every lookup except moshi goes through here, so all of them fail the same way before init.
     */
    private fun graph(): Graph =
        graph ?: throw IllegalStateException("KusServiceLocator used before DranebexCore.init")

    /**
     * Each property uses Kotlin's default synchronized lazy mode, so concurrent first reads build
     * only one instance.
     */
    private class Graph(val context: Context, val baseUrl: String) {
        // Locale.getDefault() is read once, when the client is built, so a later change of locale
        // takes effect only after init or reset builds a new Graph.
        private val baseHttpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .addInterceptor(KusHeadersInterceptor(Locale.getDefault()))
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build()
        }
        val sharedPreferences by lazy { KusSharedPreferences(context) }
        // Each manager receives newBuilder() of the base client, so it can change its own copy
        // while all copies share the interceptor, connection pool and dispatcher.
        private val ttNetworkManager by lazy { KusTTNetworkManager(baseHttpClient.newBuilder(), moshi, baseUrl) }
        // The client network manager depends on this repository, so reading any client-side
        // service builds the tracking-token service and the shared preferences first.
        val trackingTokenRepository by lazy {
            KusTrackingTokenRepositoryImpl(ttNetworkManager.ttService, sharedPreferences)
        }
        private val clientNetworkManager by lazy {
            KusClientNetworkManager(baseHttpClient.newBuilder(), moshi, baseUrl, trackingTokenRepository)
        }
        private val publicNetworkManager by lazy {
            // Unlike the client manager, this one gets the context instead of the tracking-token
            // repository; the chat-settings and knowledge-base objects come from it.
            KusPublicNetworkManager(baseHttpClient.newBuilder(), moshi, baseUrl, context)
        }
        val chatSettingRepository by lazy { KusChatSettingRepositoryImpl(publicNetworkManager.chatService) }
        val listenerManager by lazy { KusListenerManagerImpl() }
        // Reading this builds the tracking-token repository, the chat-settings repository and the
        // client network manager if they do not exist yet.
        val pubnubService: KusPubnubService by lazy {
            KusPubnubService(
                context, moshi, trackingTokenRepository, chatSettingRepository, clientNetworkManager.pubnubService,
                sharedPreferences
            )
        }
        // The dependencies reach back into the message and conversation repositories, and the
        // message repository itself needs pubnubService. Lazy initialization resolves these in
        // order, as long as no constructor reads pubnubListener.
        val pubnubListener by lazy {
            KusPubnubListener(pubnubService, listenerManager, chatMessageRepository, conversationRepository)
        }
        val conversationRepository by lazy { KusConversationRepositoryImpl(clientNetworkManager.chatService) }
        private val userRepository by lazy { KusUserRepositoryImpl(clientNetworkManager.chatService) }
        private val assistantRepository by lazy { KusAssistantRepositoryImpl(clientNetworkManager.chatService) }
        val chatMessageRepository by lazy {
            KusChatMessageRepositoryImpl(
                moshi, clientNetworkManager.chatService, pubnubService, conversationRepository, userRepository
            )
        }
        // Reading the provider builds every dependency listed, and through them the base client
        // together with the client and tracking-token network managers.
        val chatProvider: KusChatProvider by lazy {
            KusChatProviderImpl(
                clientNetworkManager.chatService,
                trackingTokenRepository,
                chatSettingRepository,
                conversationRepository,
                chatMessageRepository,
                assistantRepository,
                userRepository,
                listenerManager,
                pubnubService
            )
        }
        val kbProvider: KusKbProvider by lazy {
            // The knowledge-base repository is created inline, so only this provider holds it.
            KusKbProviderImpl(KusKbRepositoryImpl(publicNetworkManager.kbService), chatSettingRepository)
        }
    }
}

