/*
 * Keeps an in-memory cache of chat messages and satisfactions per conversation id on top of
 * KusChatProvider, and republishes it as LiveData lists. Each change (fetch, send, create,
 * incoming message or rating) updates the maps under the lock on messages. publish then sorts the
 * messages by creation time, splits each into text, image-link and attachment parts, appends any
 * satisfaction and posts the result. The current-conversation stream mirrors the provider's and
 * adds conversations fetched, created or merged here. Typing indicators live in separate LiveData
 * that the Handler clears after a delay.
 */
package com.dranebex.ui.repository

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.model.KusSplitChatMessage
import com.dranebex.ui.model.asSplitMessage

/**
 * Matches http or https URLs. The last character class excludes . , ; : ! ? and ), so trailing
 * punctuation and a closing markdown parenthesis stay out of the match.
 */
internal val urlRegex = Regex("(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")
/**
 * Matches markdown image syntax such as ![alt](url).
 */
internal val imageRegex = Regex("!\\[.*]\\(.*\\)")
/**
 * Milliseconds after the latest typing indicator before it is cleared, if no newer indicator
 * arrives.
 */
private const val TYPING_ENDED_DELAY = 5000L
/**
 * Only the first page of this size is fetched; fetchChatMessages never requests later pages.
 */
private const val PAGE_SIZE = 100

internal class KusUiChatMessageRepositoryImpl(
    private val chatProvider: KusChatProvider,
    private val handler: Handler = Handler(Looper.getMainLooper())
) : KusUiChatMessageRepository {

    /**
     * The provider's conversation updates (fetched, created, ended) merged with the ones made here.
     */
    private val currentConversation = MediatorLiveData<KusResult<KusConversation>>().apply {
        addSource(chatProvider.observeConversation()) { value = it }
    }
    /**
     * Lazily created per conversation. Guarded by the lock on messages, which also guards messages
     * and satisfactions.
     */
    private val messageLiveData = mutableMapOf<String, MutableLiveData<KusResult<List<Any>>>>()
    /**
     * Raw messages per conversation, held unsorted and unique by id.
     */
    private val messages = mutableMapOf<String, MutableList<KusChatMessage>>()
    /**
     * At most one satisfaction per conversation; a newer one replaces the older.
     */
    private val satisfactions = mutableMapOf<String, KusSatisfaction>()
    private val typingLiveData = mutableMapOf<String, MutableLiveData<KusTypingIndicator>>()
    /**
     * Pending reset runnables, kept so that a newer indicator or clear() can cancel them.
     */
    private val typingEnded = mutableMapOf<String, Runnable>()

    /**
     * Written by setCurrentConversationFromId and read and reset by clear(), which may run on
     * different threads.
     */
    @Volatile
    private var openingConversationId: String? = null

    private fun messagesOf(conversationId: String) = synchronized(messages) {
        messageLiveData.getOrPut(conversationId) { MutableLiveData() }
    }

    /**
     * Builds the list under the lock, then posts it outside the lock. postValue makes this
     * callable from any thread.
     */
    private fun publish(conversationId: String) {
        val list: List<Any> = synchronized(messages) {
            messages[conversationId].orEmpty().sortedBy { it.createdAt }.flatMap { it.split() } +
                listOfNotNull(satisfactions[conversationId])
        }
        messagesOf(conversationId).postValue(KusResult.Success(list))
    }

    private fun KusChatMessage.split(): List<KusSplitChatMessage> {
        val parts = mutableListOf<KusSplitChatMessage>()
        val text = body.orEmpty()
        var start = 0
        // Trims the text before the current match and skips it when only whitespace remains, so no
        // empty bubbles are made.
        fun addText(end: Int) = text.substring(start, end).trim().takeIf { it.isNotEmpty() }?.let {
            parts += asSplitMessage("${id}_${parts.size}", it, user = sentByUser)
        }
        // KB deflection messages are not split; only their attachments become parts, or the
        // fallback below.
        if (template !is KusKbDeflectMessageTemplate) {
            imageRegex.findAll(text).forEach { match ->
                addText(match.range.first)
                urlRegex.find(match.value)?.value?.let {
                    parts += asSplitMessage("${id}_${parts.size}", it, imageLink = it, user = sentByUser)
                }
                // Moves past the image markup so its text is not repeated in the next text part.
                start = match.range.last + 1
            }
            addText(text.length)
        }
        attachments?.forEach {
            parts += asSplitMessage("${id}_${parts.size}", null, attachment = it, user = sentByUser)
        }
        // An empty body with no attachments still yields one part under the unsuffixed id.
        if (parts.isEmpty()) parts += asSplitMessage(id, body, user = sentByUser)
        return parts
    }

    override fun updateAgentTyping(conversationId: String, typingIndicator: KusTypingIndicator) {
        // The cast holds because observeAgentTypingIndicator only ever creates MutableLiveData.
        val liveData = observeAgentTypingIndicator(conversationId) as MutableLiveData<KusTypingIndicator>
        synchronized(typingEnded) {
            // Cancels the earlier reset so that each new indicator restarts the full delay.
            typingEnded.remove(conversationId)?.let { handler.removeCallbacks(it) }
            if (typingIndicator.status == KusTypingStatus.AGENT_TYPING_ENDED) {
                liveData.postValue(null)
            } else {
                liveData.postValue(typingIndicator)
                // Runs on the handler's looper, the main one by default, where setValue is
                // allowed.
                val ended = Runnable { liveData.value = null }
                typingEnded[conversationId] = ended
                handler.postDelayed(ended, TYPING_ENDED_DELAY)
            }
        }
    }

    override suspend fun observeChatMessages(conversationId: String): LiveData<KusResult<List<Any>>> =
        messagesOf(conversationId)

    override suspend fun fetchChatMessages(conversationId: String) {
        // Replaces the held list wholesale with the first page. If the result carries no
        // satisfaction, the one already held stays.
        when (val result = chatProvider.fetchChatMessages(conversationId, 0, PAGE_SIZE)) {
            is KusResult.Success -> {
                synchronized(messages) {
                    messages[conversationId] = result.data.filterIsInstance<KusChatMessage>().toMutableList()
                    result.data.filterIsInstance<KusSatisfaction>().lastOrNull()?.let {
                        satisfactions[conversationId] = it
                    }
                }
                publish(conversationId)
            }
            is KusResult.Error -> messagesOf(conversationId).postValue(result)
            else -> Unit
        }
    }

    override suspend fun getInitialMessages(): List<KusSplitChatMessage> =
        chatProvider.getInitialMessages().dataOrNull?.flatMap { it.split() }.orEmpty()

    override suspend fun sendMessageWithAttachment(
        message: String?,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>?,
        conversationId: String,
        lastDeflectionData: KusKbLastDeflectionData?
    ): KusResult<KusChatMessage> = chatProvider.sendMessageWithAttachments(
        message, messageAction, attachments, conversationId, lastDeflectionData = lastDeflectionData
    ).also { result ->
        if (result is KusResult.Success) addOrIgnoreChatMessage(conversationId, result.data)
    }

    override suspend fun submitSatisfactionRating(
        conversationSatisfactionId: String,
        rating: Int,
        conversationId: String
    ): KusResult<KusSatisfaction> = chatProvider.submitSatisfactionForm(
        conversationSatisfactionId, KusSatisfactionNetworkPostBody(rating = rating), conversationId
    ).also { result ->
        if (result is KusResult.Success) onSatisfactionReceived(conversationId, result.data)
    }

    override suspend fun setCurrentConversationFromId(conversationId: String) {
        // Recorded even for a blank id, so the next clear() spares this key.
        openingConversationId = conversationId
        if (isValidConversationId(conversationId)) fetchCurrentConversation(conversationId)
    }

    override fun isValidConversationId(id: String): Boolean = id.isNotBlank()

    override fun onConversationMerged(source: KusConversation, target: KusConversation) {
        // Keeps an existing merge target rather than overwriting it. The source, not the target,
        // is posted.
        if (source.mergedTo == null) source.mergedTo = target.id
        currentConversation.postValue(KusResult.Success(source))
    }

    override fun getCurrentConversationLiveData(): LiveData<KusResult<KusConversation>> = currentConversation

    override suspend fun addOrIgnoreChatMessage(conversationId: String, chatMessage: KusChatMessage): Boolean {
        val added = synchronized(messages) {
            val list = messages.getOrPut(conversationId) { mutableListOf() }
            // Short-circuit: add runs only when no held message has this id, and its true result
            // marks the message as new.
            list.none { it.id == chatMessage.id } && list.add(chatMessage)
        }
        if (added) {
            if (chatMessage.direction == KusChatMessageDirection.AGENT) {
                // An agent message hides the typing indicator, but only if one was ever observed
                // for this conversation.
                typingLiveData[conversationId]?.postValue(null)
            }
            publish(conversationId)
        }
        return added
    }

    override suspend fun createConversation(
        messages: List<String>,
        attachments: List<KusUploadAttachment>?,
        messageAction: KusMessageAction?,
        lastDeflectionData: KusKbLastDeflectionData?
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>> =
        chatProvider.createConversation(messages, attachments, messageAction, lastDeflectionData).also { result ->
            if (result is KusResult.Success) {
                val (conversation, chatMessages) = result.data
                // this.messages is needed because the parameter named messages shadows the field.
                synchronized(this.messages) {
                    // Keeps messages that arrived before creation returned. Example: held [m2, m3]
                    // and returned [m1, m2] give [m1, m2, m3], and publish then sorts them by
                    // createdAt.
                    val arrived = this.messages[conversation.id].orEmpty().filter { m -> chatMessages.none { it.id == m.id } }
                    this.messages[conversation.id] = (chatMessages + arrived).toMutableList()
                }
                currentConversation.postValue(KusResult.Success(conversation))
                publish(conversation.id)
            }
        }

    /**
     * Posted whatever the stream holds now: it mirrors every conversation the provider changes, so
     * comparing with it would miss the one on screen; the chat screen keeps only its own.
     */
    override suspend fun updateIfCurrentConversation(conversation: KusConversation) {
        currentConversation.postValue(KusResult.Success(conversation))
    }

    override suspend fun onSatisfactionReceived(conversationId: String, satisfaction: KusSatisfaction): Boolean {
        // Replaces any earlier satisfaction; the method always reports true.
        synchronized(messages) { satisfactions[conversationId] = satisfaction }
        publish(conversationId)
        return true
    }

    override fun observeAgentTypingIndicator(conversationId: String): LiveData<KusTypingIndicator> =
        synchronized(typingLiveData) { typingLiveData.getOrPut(conversationId) { MutableLiveData() } }

    /**
     * Drops the messages of every conversation no screen observes, except the one a chat has just
     * started to open (a chat closing as another opens must not drop the new one's messages).
     */
    override fun clear() {
        synchronized(typingEnded) {
            typingEnded.values.forEach { handler.removeCallbacks(it) }
            typingEnded.clear()
        }
        // Reads and resets the id in one step, so a conversation is spared only by the first
        // clear() after it is opened.
        val opening = openingConversationId.also { openingConversationId = null }
        synchronized(messages) {
            // filter copies the map, so removing entries from the originals while iterating its
            // keys is allowed.
            messageLiveData.filter { !it.value.hasObservers() && it.key != opening }.keys.forEach {
                messageLiveData.remove(it)
                messages.remove(it)
                satisfactions.remove(it)
            }
        }
    }

    override suspend fun fetchCurrentConversation(conversationId: String): KusResult<KusConversation> =
        chatProvider.fetchConversation(conversationId).also { result ->
            if (result is KusResult.Success) currentConversation.postValue(result)
        }

    /**
     * Returns null when the chat settings fail, otherwise a user built from the team name and
     * icon.
     */
    override suspend fun getOrgAsUser(): KusUser? = chatProvider.getChatSettings().dataOrNull?.let {
        KusUser(displayName = it.teamName, avatarUrl = it.teamIconUrl)
    }
}
