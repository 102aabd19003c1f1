/*
 * Drives a chat screen by following one conversation id and merging the repository's conversation,
 * message and agent-typing streams into a single ChatUiData value. The UI also reads from it the
 * failed local messages, satisfaction prompts and quick replies. User actions such as typing,
 * attachments, sends, quick replies, multi-level list picks, KB deflection follow-ups and ratings
 * flow through here to KusChatProvider and the repositories. A send either posts into the current
 * conversation or creates a new one, then switches the followed id so every derived stream
 * re-subscribes. Chat settings load asynchronously at init into a plain field that many derived
 * values read directly, so those values use their defaults until the settings arrive. Each writer
 * of ChatUiData copies the current value and replaces only its own fields, so sources don't
 * overwrite each other.
 */
package com.dranebex.ui.ui.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.dranebex.core.exception.KusConversationClosedException
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusListMessageTemplate
import com.dranebex.core.models.chat.KusMLLMessageTemplate
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.core.models.chat.KusMllSelection
import com.dranebex.core.models.chat.KusQuickReplyMessageTemplate
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.Dranebex
import com.dranebex.ui.R
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusSplitChatMessage
import com.dranebex.ui.model.KusThumbnailFile
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageState
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.KusUiChatMessageType
import com.dranebex.ui.model.asChatAttachment
import com.dranebex.ui.model.asNetworkModel
import com.dranebex.ui.model.asUIModel
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiKbRepository
import com.dranebex.ui.ui.chat.input.KusRequestPermission
import com.dranebex.ui.ui.chat.input.KusStartIntent
import com.dranebex.ui.utils.KusNetworkMonitor
import com.dranebex.ui.utils.KusNetworkState
import com.dranebex.ui.utils.extensions.combine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Serves as both the minimum gap between two "typing started" sends and the delay before an
 * automatic "typing ended". For example, keystrokes at 0, 1000 and 3500 ms send "started" at 0 and
 * at 3500, because only 3500 - 0 exceeds 3000.
 */
private const val RESEND_TYPING_STATUS_DELAY = 3000L

/**
 * Built with the conversation id the screen was opened with, which may not be a valid conversation
 * yet. It also keeps that id as the key for Dranebex.openNewConversationMap after a new
 * conversation replaces it.
 */
@Suppress("TooManyFunctions", "LongParameterList")
internal class KusChatViewModel(
    private val safeArgsConversationId: String,
    private val defaultMessage: String?,
    private val chatProvider: KusChatProvider,
    private val chatMessageRepository: KusUiChatMessageRepository,
    private val kbRepository: KusUiKbRepository,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    networkMonitor: KusNetworkMonitor
) : ViewModel() {

    /**
     * Starts at the id the screen was opened with and is changed only after createConversation
     * succeeds. Each change makes conversation, and through it every stream below, re-subscribe.
     */
    private var _conversationId: MutableLiveData<String?> = MutableLiveData(safeArgsConversationId)
    /**
     * A plain field, not LiveData, so mappers that read it recompute only when their own source
     * emits, not when the settings arrive.
     */
    private var chatSettings: KusResult<KusChatSetting> = KusResult.Loading
    /**
     * Zero means the next non-blank keystroke sends "typing started" at once; stopTyping resets it
     * to zero.
     */
    private var lastTypingStatusSentAt: Long = 0

    /**
     * Re-subscribes to the repository's current conversation stream whenever the id changes, and only
     * forwards successful results whose id matches the current one, so updates for other
     * conversations never reach this screen. Errors are dropped here, so observers see only
     * Success values or nothing.
     */
    val conversation = _conversationId.switchMap { conversationId ->
        MediatorLiveData<KusResult<KusConversation>>().also { mediatorLiveData ->
            mediatorLiveData.addSource(chatMessageRepository.getCurrentConversationLiveData()) { result ->
                if (result is KusResult.Success && result.data.id == conversationId) {
                    mediatorLiveData.value = result
                }
            }
        }
    }

    /**
     * Follows the conversation: when a new conversation (or a null id) arrives, the previous
     * message stream is dropped and the repository's stream for the new id is observed instead.
     */
    private val chatMessagesResult = conversation.switchMap {
        // When the conversation has no id, the builder emits nothing, so no message list is
        // forwarded for it.
        liveData { it.dataOrNull?.id?.let { id -> emitSource(chatMessageRepository.observeChatMessages(id)) } }
    }

    private val typingIndicator = conversation.switchMap {
        // Without an id, an empty MutableLiveData replaces the old stream, so no further typing
        // indicator arrives; the last value already merged into ChatUiData stays there.
        it.dataOrNull?.id?.let { id -> chatMessageRepository.observeAgentTypingIndicator(id) } ?: MutableLiveData()
    }

    /**
     * Fed only by the sources added in init and by the coroutines below. Each writer copies the
     * current value, or builds a fresh ChatUiData holding just its field when there is none yet.
     */
    private val _chatUiData: MediatorLiveData<ChatUiData> = MediatorLiveData()
    val chatUiData: LiveData<ChatUiData> = _chatUiData

    /**
     * Posted once in init; a failed availability call becomes KUS_DISABLED.
     */
    private val _chatAvailability: MutableLiveData<KusChatAvailability> = MutableLiveData()
    val chatAvailability: LiveData<KusChatAvailability> = _chatAvailability
    /**
     * Availability is posted after chatSettings is assigned in the same coroutine, so settings are
     * already in place when this runs.
     */
    val offHoursImageUrl = chatAvailability.map {
        chatSettings.dataOrNull?.offHoursImageUrl
    }
    /**
     * Any state other than KUS_ONLINE, offline or disabled, shows the off-hours message; only the
     * online state shows the default wait message.
     */
    val waitingText = chatAvailability.map {
        if (it != KusChatAvailability.KUS_ONLINE) {
            chatSettings.dataOrNull?.offHoursMessage
        } else {
            chatSettings.dataOrNull?.defaultWaitMessage
        }
    }
    val errorFetchingMessagesEvent = chatMessagesResult.map(errorFetchingMessagesMapper)

    /**
     * Each conversation emission yields a new event, and it is true only for a Success whose
     * conversation is closed. hideNewConversationButton reads it with peekContent, so its result
     * does not depend on whether another observer has handled the event.
     */
    val chatEndedEvent: LiveData<KusEvent<Boolean>> =
        Transformations.map(conversation) {
            KusEvent(it is KusResult.Success && it.data.isConversationClosed())
        }
    /**
     * Posted by submitSatisfactionRating when the rating succeeds and the satisfaction carries a
     * follow-up question.
     */
    private val _showSatisfactionFeedback =
        MutableLiveData<KusEvent<KusUIChatSatisfaction>>()
    val showSatisfactionFeedback: LiveData<KusEvent<KusUIChatSatisfaction>> =
        _showSatisfactionFeedback
    /**
     * Posted by submitSatisfactionRating when the rating succeeds but there is no usable follow-up
     * question.
     */
    private val _showSatisfactionConfirmation =
        MutableLiveData<KusEvent<KusUIChatSatisfaction>>()
    val showSatisfactionConfirmation: LiveData<KusEvent<KusUIChatSatisfaction>> =
        _showSatisfactionConfirmation
    /**
     * Carries a string resource id rather than text; posted when submitting a rating fails.
     */
    private val _showOfflineErrorToast = MutableLiveData<KusEvent<Int>>()
    val showOfflineErrorToast: LiveData<KusEvent<Int>> =
        _showOfflineErrorToast
    /**
     * Set to true at the start of fetchChatMessages and retryFetchConversation, and back to false
     * when their coroutine finishes.
     */
    private val _swipeRefreshValue = MutableLiveData<Boolean>()
    val swipeRefreshValue: LiveData<Boolean> = _swipeRefreshValue

    /**
     * Relays a permission request from the input area to the view as an event.
     */
    private val _requestPermissionEvent =
        MutableLiveData<KusEvent<KusRequestPermission>>()
    val requestPermissionEvent: LiveData<KusEvent<KusRequestPermission>> =
        _requestPermissionEvent
    /**
     * Relays an intent to start from the input area to the view as an event.
     */
    private val _startIntentEvent =
        MutableLiveData<KusEvent<KusStartIntent>>()
    val startIntentEvent: LiveData<KusEvent<KusStartIntent>> =
        _startIntentEvent

    /**
     * Written only by textChanged and read to build the send text; it is not cleared after
     * sending.
     */
    private var inputText = MutableLiveData<String>()
    /**
     * attachDocument and removeAttachment mutate the same list instance in place and then reassign
     * it so observers fire; sendClicked swaps in a new empty list.
     */
    private val _inputAttachments = MutableLiveData<MutableList<KusThumbnailFile>>()
    val inputAttachments: LiveData<MutableList<KusThumbnailFile>> = _inputAttachments
    /**
     * Disabled only when both inputs are empty. For example, text "  " with one attachment gives
     * false, and text "  " with no attachments gives true.
     */
    val sendButtonDisabled = MediatorLiveData<Boolean>()

    /**
     * Reads chatSettings, which is assigned asynchronously in init; until the settings call has
     * completed the button stays disabled.
     */
    val endChatButtonEnabled = conversation.map {
        return@map it is KusResult.Success
        && !it.data.isConversationClosed()
        && chatSettings.dataOrNull?.closableChat == true
    }

    /**
     * Shows the first user of a successful conversation. Otherwise it shows the team name and icon
     * from settings, or null while the settings are not loaded.
     */
    val avatarView =
        Transformations.map(conversation) {
            if (it is KusResult.Success) {
                getUser(it.data)
            } else {
                getUser(null)
            }
        }

    val shouldHideWaitingLabel = Transformations.map(
        conversation,
        shouldHideWaitingLabelMapper
    )

    /**
     * True only for KusNetworkState.Connected; every other state counts as disconnected.
     */
    val networkConnected = networkMonitor.observeNetworkState()
        .map { it is KusNetworkState.Connected }
    val tryReconnect = networkConnected.map(tryReconnectMapper(networkMonitor))
    /**
     * Read by shouldHideNewConversationButton to enforce single-session chat.
     */
    private val activeConversationsIds = chatProvider.observeActiveConversationIds()

    /**
     * Recomputed whenever any of the three sources emits; the value comes from
     * shouldHideNewConversationButton.
     */
    val hideNewConversationButton = chatEndedEvent.combine(
        activeConversationsIds,
        networkConnected
    ) { chatEnded, activeConversationIds, connected ->
        return@combine shouldHideNewConversationButton(
            chatEnded,
            activeConversationIds,
            connected
        )
    }

    /**
     * Replaced on every reschedule because a java.util.Timer cannot schedule new tasks once it is
     * cancelled.
     */
    private var customerTypingIndicatorTimer: Timer = Timer()
    /**
     * Holds the latest message-list conversion, so a newer message result can cancel it.
     */
    private var messagesConversion: Job? = null
    private val _satisfaction: MutableLiveData<KusUIChatSatisfaction?> = MutableLiveData()

    /**
     * Defaults to true when settings fail to load or lack the flag.
     */
    private val _dranebexBranding = MutableLiveData<Boolean>()
    val dranebexBranding: LiveData<Boolean> = _dranebexBranding

    /**
     * Until settings are loaded, readers of chatSettings (getUser, endChatButtonEnabled, typing
     * checks) see Loading and fall back to their defaults.
     */
    init {
        viewModelScope.launch {
            // Assigned before availability is posted, so mappers of chatAvailability see loaded
            // settings.
            chatSettings = chatProvider.getChatSettings()
            _dranebexBranding.postValue(chatSettings.dataOrNull?.showBrandingIdentifier ?: true)

            _chatAvailability.postValue(
                when (val result = chatProvider.isChatAvailable()) {
                    is KusResult.Success -> {
                        result.data
                    }
                    else -> {
                        // Consider disabled state if unknown
                        KusChatAvailability.KUS_DISABLED
                    }
                }
            )
        }
        // Points the repository's current-conversation stream at the starting id, so conversation
        // can begin to match.
        viewModelScope.launch {
            chatMessageRepository.setCurrentConversationFromId(safeArgsConversationId)
        }
        // An id the repository rejects means a new chat that has no conversation yet.
        if (!chatMessageRepository.isValidConversationId(safeArgsConversationId)) {
            viewModelScope.launch {
                // Fetches the settings separately, because the first coroutine may not have filled
                // chatSettings yet. With an assistant, the repository's initial messages are
                // shown; otherwise a non-blank defaultMessage becomes one agent-side placeholder
                // message with id "0".
                val conversationSettings = chatProvider.getChatSettings()
                if (conversationSettings.dataOrNull?.assistantId() != null) {
                    val initialMessages = chatMessageRepository.getInitialMessages()
                    convertToModel(initialMessages)
                } else if (!defaultMessage.isNullOrBlank()) {
                    val message = KusUIChatMessage.OtherChatMessage(
                        "0",
                        defaultMessage,
                        Calendar.getInstance().timeInMillis,
                        null,
                        getUser(null),
                        KusUiChatMessageType.TEXT
                    )
                    // Posted from the coroutine and merged into any existing ChatUiData, so fields
                    // set meanwhile are kept.
                    _chatUiData.postValue(
                        _chatUiData.value?.copy(
                            messages = listOf(message)
                        ) ?: ChatUiData(messages = listOf(message))
                    )
                }
            }
        } else {
            // A valid id skips the placeholder logic and loads the stored messages directly.
            fetchChatMessages(safeArgsConversationId)
        }

        // Only closed state and mergedTo come from here; non-Success results leave ChatUiData
        // untouched.
        _chatUiData.addSource(conversation) { result ->
            if (result is KusResult.Success) {
                _chatUiData.value = _chatUiData.value?.copy(
                    conversationClosed = result.data.isConversationClosed(),
                    mergedTo = result.data.mergedTo
                ) ?: ChatUiData(
                    conversationClosed = result.data.isConversationClosed(),
                    mergedTo = result.data.mergedTo
                )
            }
        }
        _chatUiData.addSource(chatMessagesResult) { result ->
            if (result is KusResult.Success) {
                // Conversion runs on defaultDispatcher and posts back, so it cannot block the main
                // thread; a newer result cancels the conversion still running, so an older list
                // never lands after it.
                messagesConversion?.cancel()
                messagesConversion = viewModelScope.launch {
                    convertToModel(result.data)
                }
            }
        }
        // Merges the satisfaction value, null included, into ChatUiData.
        _chatUiData.addSource(_satisfaction) {
            _chatUiData.value = _chatUiData.value?.copy(
                satisfaction = it
            ) ?: ChatUiData(satisfaction = it)
        }

        // Merges each typing-indicator value, replacing the previous one.
        _chatUiData.addSource(typingIndicator) {
            _chatUiData.value = _chatUiData.value?.copy(
                typingIndicator = it
            ) ?: ChatUiData(typingIndicator = it)
        }

        // Starts disabled because no source has emitted yet.
        sendButtonDisabled.value = true
        sendButtonDisabled.addSource(inputText) {
            sendButtonDisabled.value = it.trim().isBlank() && inputAttachments.value.isNullOrEmpty()
        }
        sendButtonDisabled.addSource(inputAttachments) {
            sendButtonDisabled.value = it.isNullOrEmpty() && inputText.value.isNullOrBlank()
        }
    }

    /**
     * A null or blank argument falls back to the current id; if that is blank too, only the
     * refresh flag toggles. For example, fetchChatMessages() with _conversationId "abc" fetches
     * "abc".
     */
    fun fetchChatMessages(conversationId: String? = null) {
        _swipeRefreshValue.postValue(true)

        viewModelScope.launch {
            (if (conversationId.isNullOrBlank()) {
                _conversationId.value
            } else {
                conversationId
            })?.takeIf { it.isNotBlank() }?.let {
                chatMessageRepository.fetchChatMessages(it)
            }
            _swipeRefreshValue.postValue(false)
        }
    }

    /**
     * Hidden when offline, when the chat has not ended, or when the global option is set.
     * Otherwise it is hidden only for single-session chat with at least one active conversation.
     * For example, ended, online, single-session and {"x"} active gives true.
     */
    private fun shouldHideNewConversationButton(
        value: KusEvent<Boolean>,
        activeConversationIds: Set<String>,
        connected: Boolean
    ): Boolean {
        val shouldHideNewConversationButtonKusOption =
            Dranebex.dranebexOptions?.shouldHideNewConversationButton ?: false
        val chatEnded = value.peekContent()

        return if (!connected || !chatEnded || shouldHideNewConversationButtonKusOption) {
            true
        } else {
            (chatSettings.dataOrNull?.singleSessionChat ?: false) && activeConversationIds.isNotEmpty()
        }
    }

    /**
     * Does nothing without a conversation id or unless showTypingIndicatorWeb is true. Each send
     * that passes the throttle also restarts the automatic "typing ended" timer.
     */
    private fun startTyping() {
        val conversationId = conversation.value?.dataOrNull?.id
        if (conversationId.isNullOrBlank() || chatSettings.dataOrNull?.showTypingIndicatorWeb != true) return

        val now = Calendar.getInstance().timeInMillis
        if (now - lastTypingStatusSentAt > RESEND_TYPING_STATUS_DELAY) {
            lastTypingStatusSentAt = now
            stopTypingAfterDelay()
            viewModelScope.launch {
                chatProvider.sendTypingStatus(
                    conversationId,
                    KusTypingStatus.CUST_TYPING_STARTED
                )
            }
        }
    }

    /**
     * Cancels the pending automatic end and resets the throttle, so the next keystroke sends
     * "started" again at once.
     */
    private fun stopTyping() {
        val conversationId = conversation.value?.dataOrNull?.id
        if (!conversationId.isNullOrBlank() && chatSettings.dataOrNull?.showTypingIndicatorWeb == true) {
            customerTypingIndicatorTimer.cancel()
            lastTypingStatusSentAt = 0
            viewModelScope.launch {
                chatProvider.sendTypingStatus(
                    conversationId,
                    KusTypingStatus.CUST_TYPING_ENDED
                )
            }
        }
    }

    /**
     * Captures the conversation id when scheduling, so the delayed "ended" goes to the
     * conversation that was current then. It creates a new Timer after cancelling the old one,
     * which also covers a Timer cancelled by stopTyping.
     */
    private fun stopTypingAfterDelay() {
        val conversationId = conversation.value?.dataOrNull?.id
        if (!conversationId.isNullOrBlank() && chatSettings.dataOrNull?.showTypingIndicatorWeb == true) {
            customerTypingIndicatorTimer.cancel()

            customerTypingIndicatorTimer = Timer()
            customerTypingIndicatorTimer.schedule(
                object : TimerTask() {
                    override fun run() {
                        // The TimerTask runs on the Timer's own thread, so the suspend send is
                        // launched in viewModelScope.
                        viewModelScope.launch {
                            chatProvider.sendTypingStatus(
                                conversationId,
                                KusTypingStatus.CUST_TYPING_ENDED
                            )
                        }
                    }
                },
                RESEND_TYPING_STATUS_DELAY
            )
        }
    }

    /**
     * Blank or null text ends the typing status; any other text starts it or refreshes it.
     */
    fun textChanged(text: String?) {
        inputText.value = text
        if (text.isNullOrBlank()) {
            stopTyping()
        } else {
            startTyping()
        }
    }

    /**
     * Creates the list on first use, then appends and reassigns it so sendButtonDisabled and the
     * view update.
     */
    fun attachDocument(thumbnailAttachment: KusThumbnailFile) {
        _inputAttachments.value =
            (_inputAttachments.value ?: mutableListOf()).apply {
                add(thumbnailAttachment)
            }
    }

    /**
     * A message directly followed by another split message hides its date and user, so only the
     * last of a run shows them. For example, [A, B, satisfaction] gives A without a header and B
     * with one.
     */
    private suspend fun convertToChatMessage(
        index: Int,
        currentMessage: KusSplitChatMessage,
        nextMessage: Any?,
        size: Int
    ): KusUIChatMessage =
        withContext(defaultDispatcher) {
            when (nextMessage) {
                is KusSplitChatMessage -> {
                    currentMessage.asUIModel(showDate = false, showUser = false)
                }
                else -> {
                    currentMessage.asUIModel(showDate = true, showUser = true)
                }
            }
        }

    /**
     * The trimmed text becomes one message if it is non-blank, and each attachment becomes its own
     * message. For example, "hi " plus two attachments gives three messages, the first with text
     * "hi".
     */
    private suspend fun convertToLocalMessages(
        text: String?,
        attachments: List<KusChatAttachment>?,
        state: KusUIChatMessageState
    ): ArrayList<KusUIChatMessage.SelfChatMessage> =
        withContext(defaultDispatcher) {
            ArrayList<KusUIChatMessage.SelfChatMessage>().also { tempMessages ->
                val trimmedMessage = text?.trim()
                if (trimmedMessage?.isNotBlank() == true) {
                    tempMessages.add(createSelfChatMessage(state, trimmedMessage, null))
                }
                attachments?.forEach {
                    tempMessages.add(createSelfChatMessage(state, null, it))
                }
            }
        }

    /**
     * Each local message gets a random UUID, which filterLocalMessages later matches on. A null
     * text marks it as an attachment message.
     */
    private fun createSelfChatMessage(
        state: KusUIChatMessageState,
        text: String?,
        attachment: KusChatAttachment?
    ) =
        KusUIChatMessage.SelfChatMessage(
            UUID.randomUUID().toString(),
            text,
            null,
            type = if (text == null) {
                KusUiChatMessageType.ATTACHMENT
            } else {
                KusUiChatMessageType.TEXT
            },
            attachment = attachment,
            state = state
        )

    /**
     * Drops any existing local messages with the same ids and then appends the given ones, so a
     * re-added message moves to the end instead of appearing twice.
     */
    internal suspend fun upsertLocalMessages(messages: List<KusUIChatMessage.SelfChatMessage>) {
        withContext(defaultDispatcher) {
            val newList = filterLocalMessages(messages).apply {
                addAll(messages)
            }

            _chatUiData.postValue(
                _chatUiData.value?.copy(
                    localMessages = newList
                ) ?: ChatUiData(
                    localMessages = newList
                )
            )
        }
    }

    /**
     * Keeps every local message except those whose ids appear in the given list.
     */
    private suspend fun deleteLocalMessages(messages: List<KusUIChatMessage.SelfChatMessage>) {
        withContext(defaultDispatcher) {
            val newList = filterLocalMessages(messages)

            _chatUiData.postValue(
                _chatUiData.value?.copy(
                    localMessages = newList
                ) ?: ChatUiData(
                    localMessages = newList
                )
            )
        }
    }

    /**
     * Returns a new mutable list of the current local messages whose ids are absent from
     * tempMessages, or an empty list when there are none.
     */
    private suspend fun filterLocalMessages(tempMessages: List<KusUIChatMessage.SelfChatMessage>) =
        withContext(defaultDispatcher) {
            (_chatUiData.value?.localMessages?.toMutableList() ?: arrayListOf())
                .filter { localMessage ->
                    !tempMessages.any {
                        it.id == localMessage.id
                    }
                }.toMutableList()
        }

    /**
     * The sent text is "titleText - detailsText", and action.value travels with it as the message
     * action.
     */
    fun kObjectSelected(action: KusKObjectAction) {
        val actionTitle = "${action.titleText} - ${action.detailsText}"
        val messageAction = KusMessageAction(actionTitle, action.value)
        postMessageWithAttachments(actionTitle, null, action = messageAction)
    }

    fun startIntent(kusStartIntent: KusStartIntent) {
        _startIntentEvent.value = KusEvent(kusStartIntent)
    }

    /**
     * Items that are neither split messages nor satisfaction are skipped. When several
     * satisfactions occur the last one wins, and with none the merged satisfaction becomes null,
     * clearing any earlier value.
     */
    private suspend fun convertToModel(chatResponse: List<Any>) =
        withContext(defaultDispatcher) {
            val size = chatResponse.size
            var satisfaction: KusUIChatSatisfaction? = null
            val messageList = ArrayList<KusUIChatMessage>().apply {
                chatResponse.forEachIndexed { index, item ->
                    when (item) {
                        is KusSplitChatMessage -> {
                            add(
                                convertToChatMessage(
                                    index,
                                    item,
                                    if (index + 1 >= size) {
                                        null
                                    } else {
                                        chatResponse[index + 1]
                                    },
                                    size
                                )
                            )
                        }
                        is KusSatisfaction -> {
                            satisfaction = item.asUIModel(getUser(null))
                        }
                    }
                }
            }
            // Reads conversation.value, so closed or merged state must already be known for quick
            // replies to be suppressed.
            val quickReply = extractQuickReply(chatResponse)

            // Merged on the main thread into the value current there, so a change made meanwhile
            // (such as the typing indicator going away) is not overwritten by an older copy.
            withContext(Dispatchers.Main) {
                _chatUiData.value = _chatUiData.value?.copy(
                    messages = messageList,
                    satisfaction = satisfaction,
                    quickReply = quickReply
                ) ?: ChatUiData(
                    messages = messageList,
                    satisfaction = satisfaction,
                    quickReply = quickReply
                )
            }
        }

    /**
     * Looks only at the last item. It returns null for an empty list, a closed or merged
     * conversation, a last item that is not a split message, or a template of none of the four
     * handled kinds. Each handled template maps to a reply of its own type.
     */
    private suspend fun extractQuickReply(chatResponse: List<Any>): KusQuickReply? =
        withContext(defaultDispatcher) {
            val data = conversation.value?.dataOrNull
            if (chatResponse.isEmpty() ||
                data?.isConversationClosed() == true ||
                data?.mergedTo != null
            ) {
                return@withContext null
            }
            @Suppress("UnsafeCast")
            when (val lastItem = chatResponse.last() as? KusSplitChatMessage) {
                null -> null
                else -> {
                    lastItem.template?.let { template ->
                        when (template) {
                            is KusQuickReplyMessageTemplate -> KusQuickReply(
                                KusMessageTemplateType.QUICK_REPLY,
                                template.actions
                            )
                            is KusKbDeflectMessageTemplate ->
                                KusQuickReply(
                                    KusMessageTemplateType.DEFLECTION,
                                    template.actions,
                                    articles = template.articles
                                )
                            is KusMLLMessageTemplate -> KusQuickReply(
                                KusMessageTemplateType.MLL,
                                children = template.actions.tree.children
                            )
                            is KusListMessageTemplate ->
                                KusQuickReply(
                                    KusMessageTemplateType.LIST,
                                    listActions = template.actions
                                )
                            else -> null
                        }
                    }
                }
            }
        }

    /**
     * With no conversation or no users, it falls back to a team user built from settings, which is
     * null until the settings load.
     */
    private fun getUser(conversation: KusConversation?): KusUser? {
        val conversationUsers = conversation?.users
        return if (conversationUsers.isNullOrEmpty()) {
            chatSettings.dataOrNull?.let {
                KusUser(
                    displayName = it.teamName,
                    avatarUrl = it.teamIconUrl
                )
            }
        } else {
            conversation?.users?.firstOrNull()
        }
    }

    /**
     * Sends the selection's display name as text, with its full path as the action value.
     */
    fun mllOptionSelected(mllSelection: KusMllSelection) {
        postMessageWithAttachments(
            mllSelection.displayName,
            null,
            action = KusMessageAction(mllSelection.displayName, mllSelection.fullPath)
        )
    }

    /**
     * Attachments are cleared before the send starts, so they are not sent twice; a null text is
     * sent as "".
     */
    fun sendClicked() {
        KusLog.kusLogDebug("Send Clicked")
        val chatAttachments =
            _inputAttachments.value?.map { attachment ->
                attachment.asChatAttachment()
            }
        _inputAttachments.value = arrayListOf()

        val currentMessage = inputText.value ?: ""
        postMessageWithAttachments(currentMessage, chatAttachments)
    }

    /**
     * Local copies are built upfront in the FAILED state and shown only if the send fails. With a
     * loaded conversation the message goes into it. Without one, a new conversation is created and
     * the followed id moves to it.
     */
    private fun postMessageWithAttachments(
        currentMessage: String?,
        chatAttachments: List<KusChatAttachment>? = null,
        kbDeflectionLastResponse: KusKbLastDeflectionData? = null,
        action: KusMessageAction? = null
    ) {
        viewModelScope.launch {
            // Hides the quick-reply choices as soon as any message is sent.
            if (_chatUiData.value?.quickReply != null) {
                _chatUiData.postValue(_chatUiData.value?.copy(quickReply = null))
            }

            val localMessages = convertToLocalMessages(
                currentMessage,
                chatAttachments,
                KusUIChatMessageState.FAILED
            )
            when (val result = conversation.value) {
                is KusResult.Success -> {
                    val networkAttachments =
                        chatAttachments?.mapNotNull { attachment ->
                            attachment.asNetworkModel()
                        }
                    val conversationId = result.data.id
                    val messageResult =
                        chatMessageRepository.sendMessageWithAttachment(
                            currentMessage,
                            action,
                            networkAttachments,
                            conversationId,
                            kbDeflectionLastResponse
                        )
                    // A closed-conversation error refreshes the conversation instead of keeping a
                    // failed copy; any other error keeps the copies so the user can retry.
                    if (messageResult is KusResult.Error) {
                        when (messageResult.exception) {
                            is KusConversationClosedException -> {
                                retryFetchConversation()
                            }
                            else -> {
                                upsertLocalMessages(localMessages)
                            }
                        }
                    }
                }
                else -> {
                    // Creating a conversation needs text, so a null message does nothing on this
                    // path.
                    if (currentMessage == null) return@launch
                    val messageResult =
                        chatMessageRepository.createConversation(
                            listOf(currentMessage),
                            chatAttachments?.mapNotNull { attachment ->
                                attachment.asNetworkModel()
                            },
                            action,
                            kbDeflectionLastResponse
                        )
                    when (messageResult) {
                        is KusResult.Success -> {
                            // The callback is keyed by the id the screen opened with, not the new
                            // one.
                            Dranebex.openNewConversationMap[safeArgsConversationId]?.invoke(
                                KusResult.Success(messageResult.data.first)
                            )
                            // Switching the id makes conversation, messages and typing indicator
                            // follow the new conversation.
                            _conversationId.postValue(
                                messageResult.data.first.id
                            )
                        }
                        is KusResult.Error -> {
                            // On failure the failed copies stay visible and the opener's callback
                            // receives the error.
                            upsertLocalMessages(localMessages)

                            Dranebex.openNewConversationMap[safeArgsConversationId]?.invoke(
                                KusResult.Error(messageResult.exception)
                            )
                        }
                        else -> {
                            // Other results need no handling
                        }
                    }
                }
            }
        }
    }

    fun sendQuickReply(action: KusMessageAction) {
        postMessageWithAttachments(action.displayText, null, action = action)
    }

    fun requestPermission(permission: KusRequestPermission) {
        _requestPermissionEvent.value = KusEvent(permission)
    }

    /**
     * Loads the deflection data for the shown articles first, so it travels with the follow-up
     * message.
     */
    fun kbDeflectFollowupClicked(action: KusMessageAction, articles: List<KusKbArticle>?) {
        viewModelScope.launch {
            val lastDeflectionData = kbRepository.getKbLastDeflectionData(articles)
            postMessageWithAttachments(action.displayText, null, lastDeflectionData, action)
        }
    }

    /**
     * Records the opened article with the KB repository, for later deflection data.
     */
    fun visitKbArticle(data: KusKbArticle) {
        kbRepository.addKbDeflectArticle(data)
    }

    /**
     * Uses the given id or falls back to the current conversation's id. It fetches the
     * conversation and then its messages, and if the conversation turned out closed it drops all
     * failed local messages, since they can no longer be resent.
     */
    fun retryFetchConversation(conversationId: String? = null) {
        _swipeRefreshValue.postValue(true)

        viewModelScope.launch {
            val id = conversationId ?: conversation.value?.dataOrNull?.id
            when {
                id.isNullOrBlank() -> {
                    _swipeRefreshValue.postValue(false)
                }
                else -> {
                    val result =
                        chatMessageRepository.fetchCurrentConversation(id)
                    chatMessageRepository.fetchChatMessages(id)
                    result.dataOrNull?.let { conversation ->
                        if (conversation.isConversationClosed()) {
                            chatUiData.value?.localMessages?.let {
                                deleteLocalMessages(it)
                            }
                        }
                    }
                    _swipeRefreshValue.postValue(false)
                }
            }
        }
    }

    /**
     * Removes the failed copy first, then resends its text and attachment. If the resend fails
     * again, a new copy with a new UUID is added at the end.
     */
    fun retryMessage(tempChatMessage: KusUIChatMessage.SelfChatMessage) {
        viewModelScope.launch {
            deleteLocalMessages(listOf(tempChatMessage))
            val attachments = tempChatMessage.attachment?.let { listOf(it) }
            postMessageWithAttachments(
                tempChatMessage.message ?: "",
                attachments
            )
        }
    }

    /**
     * Removes the file in place and reassigns the list so observers update.
     */
    fun removeAttachment(thumbnailFile: KusThumbnailFile) {
        _inputAttachments.value =
            (_inputAttachments.value ?: mutableListOf()).apply {
                remove(thumbnailFile)
            }
    }

    /**
     * Passes "" when there is no conversation id. On success, a missing or empty question id or
     * prompt, an empty satisfaction id or no loaded conversation shows the confirmation; otherwise
     * the feedback form follows. Any non-success result shows the offline toast.
     */
    fun submitSatisfactionRating(rating: Int, satisfaction: KusUIChatSatisfaction) {
        viewModelScope.launch {
            when (
                chatMessageRepository.submitSatisfactionRating(
                    satisfaction.id,
                    rating,
                    _conversationId.value ?: ""
                )
            ) {
                is KusResult.Success -> {
                    if (conversation.value == null || satisfaction.id == "" ||
                        satisfaction.question == null || satisfaction.question.id == "" ||
                        satisfaction.question.prompt == ""
                    ) {
                        _showSatisfactionConfirmation.postValue(KusEvent(satisfaction))
                    } else {
                        _showSatisfactionFeedback.postValue(KusEvent(satisfaction))
                    }
                }
                else -> {
                    _showOfflineErrorToast.postValue(KusEvent(R.string.kus_offline_try_again))
                }
            }
        }
    }

    /**
     * Uses GlobalScope so the call can still finish after viewModelScope is cancelled when the
     * view model is cleared.
     */
    fun markRead() {
        val result = conversation.value
        if (result is KusResult.Success) {
            GlobalScope.launch {
                chatProvider.markRead(result.data.id)
            }
        }
    }

    /**
     * Clears the repository before marking read; markRead reads this view model's own conversation
     * value.
     */
    fun onDestroy() {
        chatMessageRepository.clear()
        markRead()
    }

    override fun onCleared() {
        super.onCleared()
        // Stops any pending automatic "typing ended" task from running after the view model is
        // gone.
        customerTypingIndicatorTimer.cancel()
    }
}
