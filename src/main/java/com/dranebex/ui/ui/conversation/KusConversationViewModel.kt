/*
 * Backs the conversation list screen. On creation it fetches chat settings and availability in one
 * coroutine and conversations in another. Settings and availability are stored here, while the
 * list arrives through the repository's observed result, from which the list, empty-state, error
 * and refresh values are derived. Settings also feed the greeting, waiting text, branding and
 * new-conversation button rule. Network state drives a reconnect signal, and openChat emits a
 * one-shot request to open the conversation named by the host.
 */
package com.dranebex.ui.ui.conversation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.Dranebex
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusUIConversation
import com.dranebex.ui.model.toUIConversation
import com.dranebex.ui.repository.KusUiConversationRepository
import com.dranebex.ui.utils.KusNetworkMonitor
import com.dranebex.ui.utils.KusNetworkState
import kotlinx.coroutines.launch

internal class KusConversationViewModel(
    private val chatProvider: KusChatProvider,
    private val conversationRepository: KusUiConversationRepository,
    networkMonitor: KusNetworkMonitor
) : ViewModel() {

    private val _chatSettingLiveData = MutableLiveData<KusChatSetting?>()
    val chatSettingLiveData: LiveData<KusChatSetting?> = _chatSettingLiveData

    private val _chatAvailability = MutableLiveData<KusChatAvailability>()
    val chatAvailability: LiveData<KusChatAvailability> = _chatAvailability

    val greetingText: LiveData<String?> = chatSettingLiveData.map { it?.greeting }

    /**
     * This is recomputed only when availability changes, and it reads whatever settings are
     * current at that moment. fetchConversations sets settings before availability in the same
     * coroutine, so the text sees the freshly loaded settings.
     */
    val waitingText: LiveData<String?> = chatAvailability.map {
        if (it == KusChatAvailability.KUS_ONLINE) {
            chatSettingLiveData.value?.defaultWaitMessage
        } else {
            chatSettingLiveData.value?.offHoursMessage
        }
    }

    /**
     * Branding shows when settings are missing or do not say otherwise.
     */
    val dranebexBranding: LiveData<Boolean> = chatSettingLiveData.map { it?.showBrandingIdentifier ?: true }

    private val conversations = conversationRepository.observeConversations()

    /**
     * Loading keeps the list, the empty state and the error state as they were; only a finished
     * fetch changes them.
     */
    val conversationList: LiveData<List<KusUIConversation>> = MediatorLiveData<List<KusUIConversation>>().apply {
        // update also runs when settings change, because asListItem falls back to the team name
        // for titles. Loading and error results leave the previous list in place.
        fun update() {
            val result = conversations.value
            if (result is KusResult.Success) value = result.data.map { it.asListItem() }
        }
        addSource(conversations) { update() }
        addSource(chatSettingLiveData) { update() }
    }

    /**
     * Loading leaves the value unchanged. An error sets false so the empty view does not show next
     * to the error view.
     */
    val emptyChatHistory: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(conversations) { result ->
            when (result) {
                is KusResult.Success -> value = result.data.isEmpty()
                is KusResult.Error -> value = false
                else -> Unit
            }
        }
    }

    val networkError: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(conversations) { result ->
            when (result) {
                is KusResult.Success -> value = false
                is KusResult.Error -> value = true
                else -> Unit
            }
        }
    }

    /**
     * True only while the repository reports Loading.
     */
    val swipeRefreshValue: LiveData<Boolean> = conversations.map { it is KusResult.Loading }

    /**
     * This option is read once, when the view model is constructed.
     */
    private val hideByOption = Dranebex.dranebexOptions?.shouldHideNewConversationButton ?: false

    val hideNewConversationButtonInEmptyView: LiveData<Boolean> = MutableLiveData(hideByOption)

    private val activeConversationIds = chatProvider.observeActiveConversationIds()

    /**
     * Hidden when the option says so, while the empty state shows its own button, and for a
     * single-session chat that already has an open conversation.
     */
    val hideNewConversationButton: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        fun update() {
            // For example, with singleSessionChat true and one active conversation id, the button
            // is hidden even though history exists.
            value = hideByOption || emptyChatHistory.value == true ||
                (chatSettingLiveData.value?.singleSessionChat == true &&
                    !activeConversationIds.value.isNullOrEmpty())
        }
        addSource(emptyChatHistory) { update() }
        addSource(chatSettingLiveData) { update() }
        addSource(activeConversationIds) { update() }
    }

    val networkConnected: LiveData<Boolean> =
        networkMonitor.observeNetworkState().map { it is KusNetworkState.Connected }

    /**
     * Starts as true, so a first value of "connected" does not count as a reconnect. Example:
     * true, false, true emits false, false, true. The map runs only while tryReconnect is
     * observed, so only then is this field updated.
     */
    private var wasConnected = true

    /**
     * True once each time the network comes back after it was lost.
     */
    val tryReconnect: LiveData<KusEvent<Boolean>> = networkConnected.map { connected ->
        KusEvent(connected && !wasConnected).also { wasConnected = connected }
    }

    private val _openConversationWithId = MutableLiveData<KusEvent<String>>()
    val openConversationWithId: LiveData<KusEvent<String>> = _openConversationWithId
    /**
     * The last notification id and conversation id pair that was acted on.
     */
    private var openedFromExtras: Pair<Int, String>? = null

    init {
        fetchConversations()
    }

    fun fetchConversations() {
        viewModelScope.launch {
            // Settings become null if the call gives no data. Availability falls back to
            // KUS_DISABLED on any result other than Success.
            _chatSettingLiveData.value = chatProvider.getChatSettings().dataOrNull
            _chatAvailability.value = when (val availability = chatProvider.isChatAvailable()) {
                is KusResult.Success -> availability.data
                else -> KusChatAvailability.KUS_DISABLED
            }
        }
        // This runs in a separate coroutine so the conversation fetch does not wait for settings
        // and availability.
        viewModelScope.launch {
            conversationRepository.fetchConversations()
        }
    }

    /**
     * Opens the conversation the host activity was started for ("-1" when none), once for each
     * notification id and conversation id, so coming back to the list doesn't open it again.
     */
    fun openChat(notificationId: Int, conversationId: String) {
        if (conversationId == "-1" || openedFromExtras == notificationId to conversationId) return
        openedFromExtras = notificationId to conversationId
        _openConversationWithId.value = KusEvent(conversationId)
    }

    private fun KusConversation.asListItem(): KusUIConversation {
        // The first user's display name becomes the title. Without users, or without a name, the
        // team name from settings is used, which is still null if settings have not loaded yet.
        val user = users?.firstOrNull()
        return toUIConversation(user, user?.displayName ?: chatSettingLiveData.value?.teamName)
    }
}
