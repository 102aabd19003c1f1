/*
 * Holds the end-chat action for one conversation. endChat asks KusChatProvider to end it and
 * publishes a one-off event for the screen to observe.
 */
package com.dranebex.ui.ui.chat.end

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.model.KusEvent
import kotlinx.coroutines.launch

internal class KusEndChatViewModel(
    private val conversationId: String,
    private val chatProvider: KusChatProvider
) : ViewModel() {

    /**
     * Starts as an event wrapping false, so an observer that attaches before endChat finishes
     * receives false first.
     */
    private val _chatEndedEvent = MutableLiveData(KusEvent(false))
    val chatEndedEvent: LiveData<KusEvent<Boolean>> = _chatEndedEvent

    fun endChat() {
        viewModelScope.launch {
            val result =  chatProvider.endConversation(conversationId)
            // Only a Success result posts true; on any other result the value stays as it was and
            // no error reaches the UI.
            if (result is KusResult.Success) {
                _chatEndedEvent.value = KusEvent(true)
            }
        }
    }

}
