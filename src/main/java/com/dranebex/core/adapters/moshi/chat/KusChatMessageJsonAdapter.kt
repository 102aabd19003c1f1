/*
 * Turns envelope-shaped API documents into chat messages, lists of chat messages and attachments
 * for Moshi; an envelope has a data part, optional included models and relationships. Moshi
 * chooses the @FromJson entry point by its return type and supplies the adapter parameters as
 * delegates. Each entry point first copies the whole document through a peeked reader, then lets
 * the envelope adapter consume the real reader. It hands each matching model to
 * convertToChatMessage, which calls convertToTemplate for a referenced template. The document's
 * full JSON text is stored as rawJson on each message and attachment it builds.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusArrayBaseModel
import com.dranebex.core.models.KusModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

class KusChatMessageJsonAdapter {

    /**
     * Reads a list document. A missing data array is logged and yields null, while entries whose
     * type is not CHAT_MESSAGE are skipped without a log.
     */
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusChatMessageAdapter: JsonAdapter<KusChatMessage>,
        kusArrayBaseModelAdapter: JsonAdapter<KusArrayBaseModel?>,
        // Note: this is used to convert the original json without any transformation.
        jsonObjectAdapter: JsonAdapter<Any>,
        // Note: this is used to convert KusMessageTemplate class
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        kusArticleAdapter: JsonAdapter<KusKbArticle>
    ): List<KusChatMessage>? {
        // peekJson reads ahead without consuming, so this must run before the envelope adapter
        // reads the same reader; the captured text is later stored on every message in the list.
        val jsonKusChat = jsonObjectAdapter.toJson(
            jsonReader.peekJson().readJsonValue()
        )
        val kusArrayBaseModel = kusArrayBaseModelAdapter.fromJson(jsonReader)
        if (kusArrayBaseModel?.data == null) {
            KusLog.kusLogError(
                "Error in conversion of List of KusChatMessage"
            )
            return null
        }

        val chatMessages = arrayListOf<KusChatMessage>()
        for (model in kusArrayBaseModel.data) {
            if (model.type == KusModelType.CHAT_MESSAGE) {
                // Failures are caught per entry, so one malformed message is logged and dropped
                // while the rest of the list is still returned; an entry that converts to null is
                // dropped without a log.
                try {
                    convertToChatMessage(
                        model,
                        kusArrayBaseModel.included,
                        kusChatMessageAdapter,
                        kusMessageTemplateAdapter,
                        kusArticleAdapter,
                        jsonKusChat
                    )?.also {
                        chatMessages.add(it)
                    }
                } catch (e: Exception) {
                    KusLog.kusLogError(
                        "Error in conversion of chat message object",
                        throwable = e
                    )
                }
            }
        }
        return chatMessages
    }

    /**
     * Reads a single message document, either as an envelope or as a plain message object.
     */
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusChatMessageAdapter: JsonAdapter<KusChatMessage>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>,
        // Note: this is used to convert the original json without any transformation.
        jsonObjectAdapter: JsonAdapter<Any>,
        // Note: this is used to convert KusMessageTemplate class
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        kusArticleAdapter: JsonAdapter<KusKbArticle>,
    ): KusChatMessage? {
        val jsonKusChat = jsonObjectAdapter.toJson(
            jsonReader.peekJson().readJsonValue()
        )
        val kusObjectBaseModel = kusObjectBaseModelAdapter.fromJson(jsonReader)
        // With no data part, the document is treated as a plain message and parsed whole from the
        // captured text rather than through the envelope.
        if (kusObjectBaseModel?.data == null) {
            return kusChatMessageAdapter.fromJson(jsonKusChat)
        }

        val kusModel = kusObjectBaseModel.data
        return if (kusModel?.type == KusModelType.CHAT_MESSAGE) {
            convertToChatMessage(
                kusModel,
                kusObjectBaseModel.included,
                kusChatMessageAdapter,
                kusMessageTemplateAdapter,
                kusArticleAdapter,
                jsonKusChat
            )
        } else {
            // A data model of any other type is logged with that type and yields null.
            KusLog.kusLogError(
                errorMessage = "Error in conversion of KusChatMessage object. Expected Document type is: chat_message. Returned Document type is: ${kusModel?.type}"
            )
            null
        }
    }

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusChatAttachmentAdapter: JsonAdapter<KusChatAttachment>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>,
        // Note: this is used to convert the original json without any transformation.
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusChatAttachment? {
        val jsonKusChat = jsonObjectAdapter.toJson(
            jsonReader.peekJson().readJsonValue()
        )
        val kusObjectBaseModel = kusObjectBaseModelAdapter.fromJson(jsonReader)
        val kusModel = kusObjectBaseModel?.data
        // Any type but ATTACHMENT is logged and yields null, including a missing data part; unlike
        // the message reader, there is no plain-object fallback.
        if (kusModel?.type != KusModelType.ATTACHMENT) {
            KusLog.kusLogError(
                errorMessage = "Error in conversion of KusChatAttachment object. Expected Document type is: attachment. Returned Document type is: ${kusModel?.type}"
            )
            return null
        }

        return kusChatAttachmentAdapter.fromJsonValue(kusModel.attributes)?.apply {
            id = kusModel.id
            rawJson = jsonKusChat
            // A missing related link becomes an empty string, not null.
            link = kusModel.links?.related ?: ""
        }
    }

    /**
     * Builds a message from the model's attributes, then fills the fields the attributes don't
     * carry from the model's id and relationships. Returns null when the attributes don't parse,
     * and in that case no relationships are read.
     */
    private fun convertToChatMessage(
        data: KusModel,
        included: List<KusModel>?,
        kusChatMessageAdapter: JsonAdapter<KusChatMessage>,
        // Note: this is used to convert KusMessageTemplate class
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        kusArticleAdapter: JsonAdapter<KusKbArticle>,
        jsonKusChat: String
    ): KusChatMessage? = kusChatMessageAdapter.fromJsonValue(data.attributes)?.also { chatMessage ->
        chatMessage.id = data.id
        chatMessage.rawJson = jsonKusChat
        chatMessage.sentById = data.relationships?.sentBy?.data?.id
        // attachmentIds is assigned only when an attachments relationship exists; otherwise it
        // keeps whatever the attributes adapter produced.
        data.relationships?.attachments?.let { attachments ->
            chatMessage.attachmentIds = attachments.data.map { it.id }.toList()
        }
        val templateId = data.relationships?.template?.data?.id

        // A template is attached only when the message references one and the document has an
        // included list. If no included model has TEMPLATE type and the same id, return@also
        // leaves the lambda and the message is returned without a template.
        if (templateId != null && included != null) {
            // find template in included
            val templateModel = included.firstOrNull { it.type == KusModelType.TEMPLATE && it.id == templateId } ?: return@also
            chatMessage.template = convertToTemplate(
                templateModel,
                kusMessageTemplateAdapter,
                kusArticleAdapter,
                included
            )
        }
    }

    /**
     * Parses the template attributes and sets the template's id; returns null when the attributes
     * don't parse.
     */
    private fun convertToTemplate(
        data: KusModel,
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        kusArticleAdapter: JsonAdapter<KusKbArticle>,
        included: List<KusModel>
    ) = kusMessageTemplateAdapter.fromJsonValue(
        data.attributes
    )?.also { messageTemplate ->
        messageTemplate.id = data.id
        // If we have a deflect template message we need to add articles from our included KusModels
        if (messageTemplate is KusKbDeflectMessageTemplate) {
            // Every KB_ARTICLE in included is attached, whether or not this template references
            // it. Articles whose attributes fail to parse are dropped, and each kept article takes
            // its model's id. With no articles in included, the list is empty, not null.
            messageTemplate.articles = included
                .filter { it.type == KusModelType.KB_ARTICLE }
                .map { kusModel ->
                    kusArticleAdapter.fromJsonValue(kusModel.attributes)
                        ?.also { kusKbArticle ->
                            kusKbArticle.id = kusModel.id
                        }
                }
                .filterNotNull()
                .toList()
        }
    }
}
