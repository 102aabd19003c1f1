/*
 * Supplies the chat screen's view model to a ViewModelProvider, handing it the conversation id,
 * optional default message, chat provider, repositories and network monitor this factory was built
 * with.
 */
package com.dranebex.ui.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiKbRepository
import com.dranebex.ui.utils.KusNetworkMonitor

internal class KusChatViewModelFactory(
    private val conversationId: String?,
    private val defaultMessage: String?,
    private val chatProvider: KusChatProvider,
    private val chatMessageRepository: KusUiChatMessageRepository,
    private val kbRepository: KusUiKbRepository,
    private val networkMonitor: KusNetworkMonitor
) :
    ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Whatever modelClass is requested, this always builds a KusChatViewModel and casts it to
        // T. A null conversationId is passed on as an empty string.
        return KusChatViewModel(
            conversationId ?: "",
            defaultMessage,
            chatProvider,
            chatMessageRepository,
            kbRepository,
            networkMonitor = networkMonitor
        ) as T
    }
}
