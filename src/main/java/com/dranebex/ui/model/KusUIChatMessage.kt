/*
 * Defines the chat message shapes shown on screen and converts a KusChatMessage to them in two
 * steps. asSplitMessage builds one KusSplitChatMessage from a caller-given id, body and optional
 * attachment, image link or user, and chooses its type. asUIModel then turns that into a
 * SelfChatMessage for customer messages. For agent messages it produces a KbDeflectChatMessage
 * when the template is a KusKbDeflectMessageTemplate and an OtherChatMessage otherwise. The
 * showDate and showUser flags decide whether the creation time and sender reach the UI model.
 */
package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.kb.KusKbArticle

enum class KusUiChatMessageType { TEXT, ATTACHMENT, IMAGE_LINK }

internal enum class KusUIChatMessageState { SENT, FAILED }

/**
 * messageId carries the source message's trackingId while id comes from the caller, so several
 * pieces built from one message share a messageId.
 */
data class KusSplitChatMessage(
    val id: String,
    val messageId: String?,
    val body: String?,
    val direction: KusChatMessageDirection,
    val createdAt: Long,
    val importedAt: Long?,
    val conversationId: String?,
    val sentByUser: KusUser?,
    val attachment: KusChatAttachment?,
    val type: KusUiChatMessageType,
    val timetoken: Long?,
    val template: KusMessageTemplate?
)

internal sealed class KusUIChatMessage {
    abstract val id: String
    abstract val message: String?

    data class SelfChatMessage(
        override val id: String,
        override val message: String?,
        val createdAt: Long?,
        val type: KusUiChatMessageType,
        val attachment: KusChatAttachment? = null,
        val timetoken: Long? = null,
        val state: KusUIChatMessageState = KusUIChatMessageState.SENT
    ) : KusUIChatMessage()

    data class OtherChatMessage(
        override val id: String,
        override val message: String?,
        val createdAt: Long?,
        val attachment: KusChatAttachment? = null,
        val sentByUser: KusUser?,
        val type: KusUiChatMessageType,
        val timetoken: Long? = null
    ) : KusUIChatMessage()

    data class KbDeflectChatMessage(
        override val id: String,
        val body: String?,
        val articles: List<KusKbArticle>?,
        val followupText: String?,
        val sentByUser: KusUser?
    ) : KusUIChatMessage() {
        override val message get() = body
        val user get() = sentByUser
    }
}

internal object KusUIChatEndedEvent

/**
 * Converts a [KusChatMessage] to a [KusSplitChatMessage]
 */
internal fun KusChatMessage.asSplitMessage(
    id: String,
    body: String?,
    attachment: KusChatAttachment? = null,
    imageLink: String? = null,
    user: KusUser? = null,
): KusSplitChatMessage = KusSplitChatMessage(
    id = id,
    messageId = trackingId,
    body = body,
    direction = direction,
    createdAt = createdAt,
    importedAt = importedAt,
    conversationId = conversationId,
    sentByUser = user,
    attachment = attachment,
    type = when {
        // An attachment wins over an image link: passing both gives ATTACHMENT, and passing
        // neither gives TEXT. The image link itself is not stored, only the type it selects.
        attachment != null -> KusUiChatMessageType.ATTACHMENT
        imageLink != null -> KusUiChatMessageType.IMAGE_LINK
        else -> KusUiChatMessageType.TEXT
    },
    timetoken = pubnubTimetoken,
    template = template
)

/**
 * Converts a [KusSplitChatMessage] to a [KusUIChatMessage]
 */
internal fun KusSplitChatMessage.asUIModel(showDate: Boolean, showUser: Boolean): KusUIChatMessage = when (direction) {
    // Customer pieces never keep a sender, showUser has no effect here, and state stays at its
    // SENT default.
    KusChatMessageDirection.CUSTOMER -> KusUIChatMessage.SelfChatMessage(
            id,
            body,
            if (showDate) createdAt else null,
            type = type,
            attachment = attachment,
            timetoken = timetoken
    )
    KusChatMessageDirection.AGENT -> {
        val templateData = this.template
        // For a deflection template, the template's body, articles and follow-up text replace the
        // piece's own body, while showDate, type and attachment are dropped. The sender is kept
        // even when showUser is false.
        if (templateData is KusKbDeflectMessageTemplate) {
            KusUIChatMessage.KbDeflectChatMessage(
                    id = id,
                    body = templateData.body,
                    articles = templateData.articles,
                    followupText = templateData.followupText,
                    sentByUser = sentByUser
            )
        } else {
            KusUIChatMessage.OtherChatMessage(
                    id,
                    body,
                    if (showDate) createdAt else null,
                    sentByUser = if (showUser) sentByUser else null,
                    type = type,
                    attachment = attachment,
                    timetoken = timetoken)
        }
    }
}
