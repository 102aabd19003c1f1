/*
 * Sends one free-text answer to a satisfaction form through the chat provider and reports the
 * outcome as a one-shot event. The satisfaction, question and conversation ids are fixed at
 * construction. Each submitFeedback call launches a coroutine in viewModelScope and wraps the text
 * as the sole answer for questionId. It then posts the provider's result to
 * feedbackSubmittedEvent, wrapped in KusEvent.
 */
package com.dranebex.ui.ui.chat.satisfaction

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionAnswer
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.model.KusEvent
import kotlinx.coroutines.launch

internal class KusSatisfactionChatViewModel(
    private val satisfactionId: String,
    private val questionId: String,
    private val conversationId: String,
    private val chatProvider: KusChatProvider,
) : ViewModel() {

    private val _feedbackSubmittedEvent = MutableLiveData<KusEvent<KusResult<KusSatisfaction>>>()
    val feedbackSubmittedEvent: LiveData<KusEvent<KusResult<KusSatisfaction>>> =
        _feedbackSubmittedEvent

    /**
     * Each call starts its own request, and calls are not de-duplicated, so every finished
     * submission emits a separate event.
     */
    fun submitFeedback(feedback: String) {
        viewModelScope.launch {
            val result = chatProvider.submitSatisfactionForm(
                conversationSatisfactionId = satisfactionId,
                response = KusSatisfactionNetworkPostBody(
                    answers = listOf(
                        KusSatisfactionAnswer(
                            id = questionId,
                            answer = feedback
                        )
                    )
                ),
                conversationId = conversationId,
            )
            // Setting value directly works because viewModelScope resumes on the main dispatcher
            // after the suspend call returns.
            _feedbackSubmittedEvent.value = KusEvent(result)
        }
    }
}
