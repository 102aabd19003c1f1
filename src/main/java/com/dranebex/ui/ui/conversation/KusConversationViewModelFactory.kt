/*
 * Builds KusConversationViewModel instances from the chat provider, conversation repository and
 * network monitor held by the factory.
 */
package com.dranebex.ui.ui.conversation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.repository.KusUiConversationRepository
import com.dranebex.ui.utils.KusNetworkMonitor

internal class KusConversationViewModelFactory(
    private val chatProvider: KusChatProvider,
    private val conversationRepository: KusUiConversationRepository,
    private val networkMonitor: KusNetworkMonitor
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The requested modelClass is ignored, so asking this factory for any other ViewModel type
        // fails with a ClassCastException where T is used.
        @Suppress("UNCHECKED_CAST")
        return KusConversationViewModel(
            chatProvider = chatProvider,
            conversationRepository = conversationRepository,
            networkMonitor = networkMonitor
        ) as T
    }
}
