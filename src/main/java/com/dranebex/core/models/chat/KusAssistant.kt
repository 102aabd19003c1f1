/*
 * Holds an assistant (bot) and the request bodies used to talk to it. KusAssistant keeps its
 * opening messages, and initialMessages reshapes them into the nested meta.template form that
 * KusAssistantMessageNetworkPostBody can send back. The post bodies start an assistant or send a
 * customer message with its session, body and optional dialog, node, payload, attachments and last
 * knowledge-base deflection.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonClass

/**
 * A chat assistant (bot): its current [dialog] and [node], and the [messages] it opens with.
 */
@JsonClass(generateAdapter = true)
data class KusAssistant(
    var id: String = "",
    var rawJson: String? = null,
    val name: String?,
    val publicName: String?,
    val avatarUrl: String?,
    @Transient var dialog: String = "",
    @Transient var node: String = "",
    var messages: List<KusChatMessage> = emptyList()
) {
    /**
     * The opening messages in the form the first customer message sends them back.
     */
    val initialMessages: List<KusAssistantInitialMessage>
        get() = messages.map { message ->
            KusAssistantInitialMessage(
                meta = KusAssistantInitTemplate(
                    KusAssistantInitTemplateType(
                        id = message.template?.id,
                        templateType = message.template?.templateType,
                        body = message.template?.getMessageBody() ?: message.body,
                        actions = message.template?.getMessageActions()
                    )
                ),
                direction = message.direction,
                directionType = message.directionType,
                importedAt = message.importedAt,
                lang = message.lang,
                trackingId = message.trackingId
            )
        }
}

@JsonClass(generateAdapter = true)
data class KusAssistantInitialMessage(
    val meta: KusAssistantInitTemplate,
    val direction: KusChatMessageDirection,
    val directionType: String?,
    @KusOptionalDate val importedAt: Long?,
    val lang: String?,
    val trackingId: String?
)

@JsonClass(generateAdapter = true)
data class KusAssistantInitTemplate(val template: KusAssistantInitTemplateType)

@JsonClass(generateAdapter = true)
data class KusAssistantInitTemplateType(
    val id: String?,
    val templateType: String?,
    val body: String?,
    val actions: Any?
)

@JsonClass(generateAdapter = true)
data class KusAssistantInitNetworkPostBody(val assistant: String)

/**
 * Only session and body are required. The other fields default to null, and Moshi's default writer
 * leaves null fields out of the written JSON.
 */
@JsonClass(generateAdapter = true)
data class KusAssistantMessageNetworkPostBody(
    val assistant: String? = null,
    val dialog: String? = null,
    val node: String? = null,
    val initialMessages: List<Any>? = null,
    val session: String,
    val body: String,
    val lastDeflection: KusKbLastDeflectionData? = null,
    val payload: String? = null,
    val attachments: List<String>? = null
)

/**
 * The knowledge-base articles the customer read after the last deflection.
 */
@JsonClass(generateAdapter = true)
data class KusKbLastDeflectionData(val articles: List<KusKbLastDeflectionArticleVisitedData>)

@JsonClass(generateAdapter = true)
data class KusKbLastDeflectionArticleVisitedData(
    val visited: Int,
    val id: String,
    val version: String,
    val lang: String,
    val title: String,
    val url: String
)
