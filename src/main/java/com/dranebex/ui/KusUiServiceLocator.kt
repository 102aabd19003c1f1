/*
 * Caches one instance each of the conversation, chat message and kb repositories and of the
 * network monitor. Each is built on its first request, and every later request returns that same
 * object until reset drops it. Each provide method is synchronized on this object, so two threads
 * asking at once still get a single instance. The two providers are not cached and are looked up
 * again on every call. clear empties the cached repositories but keeps them, while reset forgets
 * all four so the next request builds fresh ones.
 */
package com.dranebex.ui

import android.content.Context
import com.dranebex.core.DranebexCore
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiChatMessageRepositoryImpl
import com.dranebex.ui.repository.KusUiConversationRepository
import com.dranebex.ui.repository.KusUiConversationRepositoryImpl
import com.dranebex.ui.repository.KusUiKbRepository
import com.dranebex.ui.repository.KusUiKbRepositoryImpl
import com.dranebex.ui.utils.KusNetworkMonitor

/**
 * The screens' providers and the UI repositories, one of each per init, so every screen shares the
 * same conversation and message state.
 */
internal object KusUiServiceLocator {

    private var conversationRepository: KusUiConversationRepository? = null
    private var chatMessageRepository: KusUiChatMessageRepository? = null
    private var kbRepository: KusUiKbRepository? = null
    private var networkMonitor: KusNetworkMonitor? = null

    fun chatProvider(): KusChatProvider = DranebexCore.instance.kusChatProvider()

    fun kbProvider(): KusKbProvider = KusServiceLocator.getKbProvider(DranebexCore.instance.context)

    /**
     * The repository is built with whatever chatProvider returns on the first call. Later calls
     * reuse that repository even if the core later hands out another provider.
     */
    @Synchronized
    fun provideConversationRepository(): KusUiConversationRepository =
        conversationRepository ?: KusUiConversationRepositoryImpl(chatProvider())
            .also { conversationRepository = it }

    @Synchronized
    fun provideChatMessageRepository(): KusUiChatMessageRepository =
        chatMessageRepository ?: KusUiChatMessageRepositoryImpl(chatProvider())
            .also { chatMessageRepository = it }

    @Synchronized
    fun provideKbRepository(): KusUiKbRepository =
        kbRepository ?: KusUiKbRepositoryImpl().also { kbRepository = it }

    /**
     * The context is used only when the monitor is first built. Later calls return the cached
     * monitor and ignore the context passed in.
     */
    @Synchronized
    fun provideNetworkLiveData(context: Context): KusNetworkMonitor =
        networkMonitor ?: KusNetworkMonitor(context).also { networkMonitor = it }

    fun clear() {
        conversationRepository?.clear()
        chatMessageRepository?.clear()
        kbRepository?.clear()
    }

    /**
     * Only drops the references and never calls clear on them, so stored state is emptied only if
     * clear ran before this.
     */
    @Synchronized
    fun reset() {
        conversationRepository = null
        chatMessageRepository = null
        kbRepository = null
        networkMonitor = null
    }
}
