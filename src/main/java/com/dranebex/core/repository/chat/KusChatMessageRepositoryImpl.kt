/*
 * Manages chat messages for a conversation: it loads history from the conversation's PubNub
 * channel, fills in each message's sender and attachment details, posts new messages and typing
 * status, marks messages delivered, and uploads attachments. Most public methods resolve the
 * conversation through conversationRepository and then pick a channel name by channel type before
 * calling pubnubService. Attachments registered by uploadAttachments are kept in
 * localAttachmentDetails. transformMessage later resolves those ids from that set without a
 * network call, until clear() empties it. Failures are mostly logged and returned as
 * KusResult.Error rather than thrown.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.exception.KusConversationClosedException
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatAttachmentMeta
import com.dranebex.core.models.chat.KusChatAttachmentNetworkPostBody
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusChatMessageNetworkPostBody
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Content type given to every form field part of the attachment upload; the file part itself uses
 * the Content-Type value found among those fields.
 */
private const val MIME_TYPE_TEXT_PLAIN = "text/plain"

/**
 * Every public method switches to ioDispatcher before doing work. localAttachmentDetails is an
 * in-memory set of attachments this instance has registered, matched by id when message
 * attachments are resolved.
 */
@Suppress("TooManyFunctions")
internal class KusChatMessageRepositoryImpl(
    private val moshi: Moshi,
    private val service: KusClientChatApi,
    private val pubnubService: KusPubnubApi,
    private val conversationRepository: KusConversationRepository,
    private val userRepository: KusUserRepository,
    private var localAttachmentDetails: HashSet<KusChatAttachment> = hashSetOf(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusChatMessageRepository {

    /**
     * Only the local attachment set is emptied; after this, every attachment lookup goes to the
     * network.
     */
    override fun clear() {
        localAttachmentDetails.clear()
    }

    /**
     * Returns the cached attachment if one has this id, otherwise asks the API. Any exception is
     * logged and turned into null, so transformMessage's mapNotNull just leaves that attachment
     * out instead of failing the whole message.
     */
    private suspend fun fetchAttachmentDetails(messageId: String, attachmentId: String): KusChatAttachment? {
        return withContext(ioDispatcher) {
            try {
                // The cache is matched by attachment id alone; messageId plays no part in a cache
                // hit.
                localAttachmentDetails.firstOrNull { it.id == attachmentId }?.let {
                    return@withContext it
                }

                service.getAttachmentDetails(
                    messageId = messageId,
                    attachmentId = attachmentId,
                )
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching chat attachment details", e)
                return@withContext null
            }
        }
    }

    /**
     * Finds the conversation's CONVERSATION-type channel and loads its history from PubNub. Chat
     * messages are enriched and sorted; a satisfaction survey, if present, is put after them.
     */
    override suspend fun fetchChatMessages(
        conversationId: String,
        page: Int,
        pageSize: Int
    ):
        KusResult<List<Any>> =
        withContext(ioDispatcher) {
            try {
                KusLog.kusLogDebug("Fetching Chat Messages for conversation id $conversationId")
                val conversationResult = conversationRepository.getConversation(conversationId)
                if (conversationResult is KusResult.Success) {
                    val channels =
                        conversationResult.data.channelInfo.data.channels

                    // Only the first channel of this type is used; a null channel list or no match
                    // gives a null name below.
                    val channel =
                        channels?.firstOrNull { it.type == KusChannelType.CONVERSATION.value }

                    val channelName =
                        channel?.name

                    // A missing channel name is returned as an error here without being logged,
                    // unlike the missing-conversation case.
                    if (channelName == null) {
                        KusResult.Error(
                            KusApplicationException("Error while fetching chat messages. Channel name not found in pubnub")
                        )
                    } else {
                        when (val result = pubnubService.getChatHistory(channelName)) {
                            is KusResult.Success -> {
                                val messages = mutableListOf<KusChatMessage>()
                                var survey: KusSatisfaction? = null
                                // History items that are neither chat messages nor satisfaction
                                // entries are ignored. If several satisfaction entries appear, the
                                // last one seen wins.
                                result.data.forEach { message ->
                                    if (message is KusChatMessage) {
                                        // A message whose transformation fails is dropped silently
                                        // rather than failing the whole history.
                                        transformMessage(conversationId, message).dataOrNull?.let { messages.add(it) }
                                    } else if (message is KusSatisfaction) {
                                        survey = message
                                    }
                                }
                                // The survey is appended after sorting, so it always ends up last
                                // whatever its time. For example, messages created at 5 and 2 plus
                                // a survey give [message at 2, message at 5, survey].
                                val sortedMessages = messages.sortedBy { it.createdAt }.toMutableList<Any>()
                                survey?.let { sortedMessages.add(it) }
                                KusResult.Success(sortedMessages)
                            }
                            is KusResult.Error -> result
                            // Loading is passed through unchanged to the caller.
                            KusResult.Loading -> result
                        }
                    }
                } else {
                    KusLog.kusLogError("Error while fetching chat messages. Conversation with id $conversationId not found")
                    KusResult.Error(
                        KusApplicationException("Error while fetching chat messages. Conversation with id $conversationId not found")
                    )
                }
            } catch (e: Exception) {
                // Any exception, including one from getConversation, is returned with the original
                // exception kept.
                KusLog.kusLogError("Error while fetching chat messages", e)
                KusResult.Error(e)
            }
        }

    /**
     * A user lookup happens only for AGENT messages that carry a sentById. A failed lookup becomes
     * null through dataOrNull.
     */
    private suspend fun getSentByUser(chatMessage: KusChatMessage): KusUser? {
        return withContext(ioDispatcher) {
            val sentById = chatMessage.sentById
            if (chatMessage.direction == KusChatMessageDirection.AGENT && sentById != null) {
                userRepository.getUser(sentById).dataOrNull
            } else {
                // return null for client messages even if they have a sentById field
                null
            }
        }
    }

    /**
     * Marks messages delivered in two places: once through the REST API for all ids, then through
     * a PubNub action for each message that has a timetoken. Messages without a timetoken are
     * marked only through REST.
     */
    override suspend fun markAsDelivered(
        conversationId: String,
        messages: List<KusChatMessage>,
    ): KusResult<Boolean> {
        return withContext(ioDispatcher) {
            try {
                val conversationResult = conversationRepository.getConversation(conversationId)
                if (conversationResult is KusResult.Success) {
                    val channels =
                        conversationResult.data.channelInfo.data.channels

                    val channel =
                        channels?.firstOrNull { it.type == KusChannelType.CONVERSATION.value }

                    val channelName =
                        channel?.name

                    if (channelName == null) {
                        KusResult.Error(
                            KusApplicationException("Error while marking message as delivered. Channel name not found in pubnub")
                        )
                    } else {
                        // Ids are sent as one comma-joined string; for example ids a and b become
                        // "a,b". If this call throws, no PubNub actions are sent.
                        service.markAsDelivered(
                            conversationId,
                            messages.joinToString(separator = ",") { it.id },
                        )
                        // PubNub calls run one by one. If one throws, the ones before it stay
                        // applied and the method returns an error.
                        messages.forEach { message ->
                            message.pubnubTimetoken?.let {
                                pubnubService.markAsDelivered(it, channelName)
                            }
                        }
                        // Success is reported without looking at what the REST or PubNub calls
                        // returned.
                        KusResult.Success(data = true)
                    }
                } else {
                    KusLog.kusLogError("Error while marking message as delivered. Conversation with id $conversationId does not exist")
                    KusResult.Error(
                        KusApplicationException(
                            "Error while marking message as delivered. Conversation with id $conversationId does not exist"
                        )
                    )
                }
            } catch (e: Exception) {
                // The new exception's message carries the caught exception's localized message.
                KusLog.kusLogError("Error while marking message as delivered", e)
                KusResult.Error(
                    KusApplicationException(
                        "Error while marking message as delivered ${e.localizedMessage}"
                    )
                )
            }
        }
    }

    /**
     * Goes through every PubNub channel and marks that channel's messages that lack a delivery
     * action, in batches of 10.
     */
    override suspend fun markNewAgentMessagesDelivered() {
        withContext(ioDispatcher) {
            try {
                val batchSize = 10
                // An error or loading result from the channel list means nothing is marked.
                when (val result = pubnubService.fetchAllChannelList()) {
                    is KusResult.Success -> {
                        result.data.forEach {
                            val res = pubnubService.fetchMessagesWithoutDeliveryAction(it)
                            // A null result skips the channel. Otherwise the pair gives the
                            // conversation id and its undelivered messages.
                            res?.let { (conversationId, messages) ->
                                // mark the messages as delivered in batches
                                for (start in 0 until messages.size step batchSize) {
                                    // For 23 messages the starts are 0, 10 and 20, giving sublists
                                    // [0,10), [10,20) and [20,23).
                                    val end = minOf(start + batchSize, messages.size)
                                    // markAsDelivered returns errors instead of throwing them, so
                                    // a failed batch does not stop later batches or channels.
                                    markAsDelivered(conversationId, messages.subList(start, end))
                                }
                            }
                        }
                    }
                    is KusResult.Error, KusResult.Loading -> { /* ignore */ }
                }
            } catch (e: Exception) {
                // Only exceptions from the channel or message fetches reach here, and they stop
                // the channels that remain.
                KusLog.kusLogError("Error while marking message as delivered on init", e)
            }
        }
    }

    /**
     * The conversation id is sent as the session field. Exceptions are not caught here and go to
     * sendMessageWithAttachment.
     */
    private suspend fun postMessage(
        message: String?,
        payload: String?,
        attachmentIds: List<String>?,
        conversationId: String
    ): KusChatMessage {
        return withContext(ioDispatcher) {
            service.postChatMessage(
                chatMessagePostBody = KusChatMessageNetworkPostBody(
                    session = conversationId,
                    body = message,
                    payload = payload,
                    attachments = attachmentIds,
                )
            )
        }
    }

    /**
     * Posts a message, then enriches the server's reply through transformMessage. Attachment ids
     * come from the given attachment objects, so the ones uploadAttachments returned resolve from
     * the cache.
     */
    override suspend fun sendMessageWithAttachment(
        message: String?,
        payload: String?,
        attachments: List<KusChatAttachment>?,
        conversationId: String
    ): KusResult<KusChatMessage> =
        withContext(ioDispatcher) {
            try {
                // At least a non-blank message or one attachment is needed; a payload alone is not
                // enough. For example, a message of "  " with an empty attachment list throws here
                // and ends in the generic catch below.
                if (message.isNullOrBlank() && attachments.isNullOrEmpty()) {
                    throw KusApplicationException("Error sending chat message. Message and Attachment are both null")
                }

                val attachmentIds = attachments?.map { it.id }

                transformMessage(
                    conversationId = conversationId,
                    chatMessage = postMessage(message, payload, attachmentIds, conversationId)
                )
            } catch (e: HttpException) {
                // 423 Locked: the conversation has been closed
                if (e.code() == 423) {
                    KusLog.kusLogError("Error while posting message, conversation is already closed", e)
                    KusResult.Error(KusConversationClosedException("Error while posting message, conversation is already closed"))
                } else {
                    // HTTP errors other than 423 are returned as the raw HttpException.
                    KusLog.kusLogError("Error while sending message", e)
                    KusResult.Error(e)
                }
            } catch (e: Exception) {
                // Reached only for non-HTTP failures, because the HttpException clause above is
                // checked first.
                KusLog.kusLogError("Error while sending message", e)
                KusResult.Error(e)
            }
        }

    /**
     * Typing status goes to the SHARED_CONVERSATION channel, unlike history and delivery, which
     * use the CONVERSATION channel. The PubNub result is returned as it is.
     */
    override suspend fun sendTypingStatus(
        conversationId: String,
        typingStatus: KusTypingStatus
    ): KusResult<Boolean> =
        withContext(ioDispatcher) {
            try {
                val conversationResult = conversationRepository.getConversation(conversationId)
                if (conversationResult is KusResult.Success) {
                    val channels =
                        conversationResult.data.channelInfo.data.channels

                    val channel =
                        channels?.firstOrNull { it.type == KusChannelType.SHARED_CONVERSATION.value }

                    val channelName =
                        channel?.name

                    if (channelName == null) {
                        KusResult.Error(
                            KusApplicationException("Error while sending typing status. Channel name not found in pubnub")
                        )
                    } else {
                        pubnubService.sendTypingStatus(typingStatus, channelName)
                    }
                } else {
                    KusLog.kusLogError("Error while sending typing status. Conversation with id $conversationId does not exist")
                    KusResult.Error(
                        KusApplicationException(
                            "Error while sending typing status. Conversation with id $conversationId does not exist"
                        )
                    )
                }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while sending typing status", e)
                KusResult.Error(
                    KusApplicationException(
                        "Error while sending typing status ${e.localizedMessage}"
                    )
                )
            }
        }

    /**
     * Changes the given message in place and returns that same object: it sets the sender, the
     * resolved attachments and the conversation id. Attachments stay null when attachmentIds is
     * null, and attachments whose lookup failed are left out.
     */
    override suspend fun transformMessage(
        conversationId: String,
        chatMessage: KusChatMessage
    ): KusResult<KusChatMessage> {
        return withContext(ioDispatcher) {
            try {
                chatMessage.sentByUser = getSentByUser(chatMessage)
                chatMessage.attachments =
                    chatMessage.attachmentIds?.mapNotNull { attachmentId ->
                        fetchAttachmentDetails(chatMessage.id, attachmentId)
                    }
                chatMessage.conversationId = conversationId
                KusResult.Success(chatMessage)
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching other details for chat message", e)
                KusResult.Error(e)
            }
        }
    }

    /**
     * Builds a multipart request from the upload metadata: one text part per field, plus the file
     * bytes under the name "file", typed by the "Content-Type" field when present. The request is
     * sent to the metadata's URL. Failures are not caught here and go to uploadAttachments.
     */
    private suspend fun uploadAttachmentOnS3(
        attachment: KusUploadAttachment,
        uploadMeta: KusChatAttachmentMeta
    ) {
        withContext(ioDispatcher) {
            val uploadFormData = uploadMeta.meta.upload.fields.mapValues { field ->
                field.value.toRequestBody(MIME_TYPE_TEXT_PLAIN.toMediaTypeOrNull())
            }.toMutableMap()
            val multiPartFile = MultipartBody.Part.createFormData(
                "file",
                attachment.name,
                attachment.fileBytes.toRequestBody(uploadMeta.meta.upload.fields["Content-Type"]?.toMediaTypeOrNull())
            )

            service.uploadAttachmentOnS3(
                uploadMeta.meta.upload.url,
                uploadFormData,
                multiPartFile
            )
        }
    }

    /**
     * For each attachment it first registers it with the API, then uploads the bytes using the
     * metadata in the reply. A null list gives Success with an empty list. The first failure stops
     * the loop and returns an error, but attachments already registered stay in the cache.
     */
    override suspend fun uploadAttachments(attachments: List<KusUploadAttachment>?):
        KusResult<List<KusChatAttachment>> =
        withContext(ioDispatcher) {
            try {
                val chatAttachments: MutableList<KusChatAttachment> = mutableListOf()
                attachments?.forEach { attachment ->
                    val chatAttachment = service.postChatAttachment(
                        KusChatAttachmentNetworkPostBody(
                            name = attachment.name,
                            contentLength = attachment.contentLength,
                            contentType = attachment.contentType,
                        )
                    )

                    // The link is replaced by the local file URI, so a later transformMessage can
                    // show the attachment from the device.
                    chatAttachment.link = attachment.localFileUri ?: ""
                    // The attachment is cached before its upload, so it stays cached even if the
                    // upload then fails.
                    localAttachmentDetails.add(chatAttachment)

                    val jsonAdapter = moshi.adapter(KusChatAttachmentMeta::class.java)
                    val kusChatAttachmentMeta = jsonAdapter.fromJson(chatAttachment.rawJson ?: "")
                    // If parsing gives null, the bytes are not uploaded, but the attachment is
                    // still added to the result.
                    kusChatAttachmentMeta?.let {
                            uploadAttachmentOnS3(attachment, it)
                        }

                    chatAttachments.add(chatAttachment)
                }

                KusResult.Success(chatAttachments)
            } catch (e: Exception) {
                KusLog.kusLogError("Error while uploading attachments", e)
                KusResult.Error(e)
            }
        }
}
