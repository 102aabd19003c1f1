/*
 * Keeps an observable conversation list in LiveData, filled from the chat provider and updated one
 * conversation at a time. A fetch posts Loading and then the provider's result. The update methods
 * look up a conversation through the provider, change one field on the returned object, and push
 * it back through addOrReplace on the main thread. A new conversation goes to the start of the
 * list, and a merge reloads the whole list.
 */
package com.dranebex.ui.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.utils.extensions.addOrReplace
import com.dranebex.ui.utils.extensions.addToStart
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The list holder is a constructor parameter with a fresh default, so a caller can supply the
 * instance that observers read.
 */
internal class KusUiConversationRepositoryImpl(
    private val chatProvider: KusChatProvider,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val _conversationList: MutableLiveData<KusResult<List<KusConversation>>> = MutableLiveData()
) : KusUiConversationRepository {

    override fun observeConversations(): LiveData<KusResult<List<KusConversation>>> =
        _conversationList

    override suspend fun fetchConversations() {
        withContext(defaultDispatcher) {
            // postValue only queues the value for the main thread, and LiveData delivers just the
            // latest pending value, so a fast result can replace Loading before observers ever see
            // it.
            _conversationList.postValue(KusResult.Loading)
            val result = chatProvider.fetchConversations(0, 100)
            _conversationList.postValue(result)
        }
    }

    override suspend fun updateLastMessageAt(conversationId: String, lastMessageAt: Long) {
        withContext(defaultDispatcher) {
            val conversation = getConversation(conversationId)
            // A failed or still-loading lookup leaves the list unchanged, and the caller gets no
            // signal.
            if (conversation is KusResult.Success) {
                // The provider's object is changed before it is handed to addOrReplace, so any
                // other holder of that same object sees the new value too.
                conversation.data.lastMessageAt = lastMessageAt
                addOrReplace(conversation.data)
            }
        }
    }

    override suspend fun updateUnreadCount(conversationId: String, unreadCount: Int) {
        withContext(defaultDispatcher) {
            val conversation = getConversation(conversationId)
            if (conversation is KusResult.Success) {
                conversation.data.unreadMessageCount = unreadCount
                addOrReplace(conversation.data)
            }
        }
    }

    override suspend fun updatePreview(conversationId: String, preview: KusConversationPreview) {
        withContext(defaultDispatcher) {
            val conversation = getConversation(conversationId)
            if (conversation is KusResult.Success) {
                conversation.data.preview = preview
                addOrReplace(conversation.data)
            }
        }
    }

    override suspend fun addAgent(
        conversationId: String,
        agent: KusUser
    ): KusResult<KusConversation> {
        return withContext(defaultDispatcher) {
            val conversation = getConversation(conversationId)
            if (conversation is KusResult.Success) {
                // A null user collection starts an empty set, and copying into a set means adding
                // an agent who is already present does not create a duplicate entry.
                val users: MutableSet<KusUser> = conversation.data.users?.toMutableSet()
                    ?: mutableSetOf()
                users.add(agent)
                conversation.data.users = users
                addOrReplace(conversation.data)
            }
            // The lookup result is returned as is, including failures; on success it carries the
            // updated users.
            conversation
        }
    }

    private suspend fun getConversation(conversationId: String) =
        chatProvider.getConversation(conversationId)

    override suspend fun createConversation(
        messages: List<String>,
        attachments: List<KusUploadAttachment>?,
        messageAction: KusMessageAction?,
        lastDeflectionData: KusKbLastDeflectionData?
    ) =
        withContext(defaultDispatcher) {
            val result = chatProvider.createConversation(
                messages,
                attachments,
                messageAction,
                lastDeflectionData
            )
            if (result is KusResult.Success) {
                // The first component of the success data is the conversation inserted at the head
                // of the list.
                withContext(Dispatchers.Main) { _conversationList.addToStart(result.data.first) }
            }
            // The provider's result is returned unchanged, whether or not it succeeded.
            result
        }

    override suspend fun markRead(conversationId: String) {
        withContext(defaultDispatcher) {
            chatProvider.markRead(conversationId)
        }
    }

    override suspend fun onConversationMerged(
        source: KusConversation,
        target: KusConversation
    ) {
        // Both conversations are ignored; the full reload replaces whatever the list held.
        withContext(defaultDispatcher) {
            // Reload the whole list after a merge
            fetchConversations()
        }
    }

    override suspend fun addOrReplace(conversation: KusConversation) {
        // The list is changed on Main, unlike the postValue calls elsewhere, which can run on any
        // thread.
        withContext(Dispatchers.Main) {
            _conversationList.addOrReplace(conversation)
        }
    }

    override fun clear() {
        // Clearing does not empty the list; it resets observers to Loading.
        _conversationList.postValue(KusResult.Loading)
    }
}
