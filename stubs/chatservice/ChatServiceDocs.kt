// Stand-in for the chat service's JSON:API documents: every reply and realtime payload it sends,
// built from its records with plain maps and lists.
package stubs.chatservice

import com.squareup.moshi.Moshi
import java.security.MessageDigest
import java.time.Instant

internal object Json {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java)

    fun write(value: Any?): String = adapter.toJson(value)

    @Suppress("UNCHECKED_CAST")
    fun readObject(text: String): Map<String, Any?> =
        (if (text.isBlank()) null else adapter.fromJson(text)) as? Map<String, Any?>
            ?: throw HttpError(400, "a JSON object body is required")
}

internal fun iso(ms: Long?): String? = ms?.let { Instant.ofEpochMilli(it).toString() }

internal fun res(
    type: String,
    id: String,
    attributes: Map<String, Any?>,
    relationships: Map<String, Any?>? = null,
    links: Map<String, Any?>? = null,
): Map<String, Any?> = mapOf("type" to type, "id" to id, "attributes" to attributes, "relationships" to relationships, "links" to links)

internal fun rel(type: String, id: String?): Map<String, Any?>? = id?.let { mapOf("data" to mapOf("type" to type, "id" to it)) }

internal fun doc(data: Any?, included: List<Any?>? = null, meta: Map<String, Any?>? = null): Map<String, Any?> =
    mapOf("data" to data, "included" to included, "meta" to meta)

internal fun digest(text: String): String =
    MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

internal fun ChatService.channelGroup(customerId: String) = "ext-convo-group-$orgId.cust-$customerId"

internal fun ChatService.customerMetaChannel(customerId: String) = "ext-meta-cust-$orgId.cust-$customerId"

internal fun ChatService.conversationChannel(c: Conversation) = "ext-convo-$orgId.cust-${c.customerId}.convo-${c.id}"

internal fun ChatService.sharedChannel(c: Conversation) = "shrd-convo-$orgId.cust-${c.customerId}.convo-${c.id}"

internal fun ChatService.tokenDoc(t: TrackingToken) = doc(
    res(
        "tracking_token", t.id,
        mapOf("token" to t.token, "trackingId" to t.trackingId, "verified" to t.verified),
        mapOf("customer" to rel("customer", t.customerId)),
    )
)

internal fun ChatService.identityDoc(t: TrackingToken, customer: Customer) = doc(
    res(
        "tracking_identity", t.trackingId,
        mapOf(
            "trackingId" to t.trackingId, "email" to customer.email, "externalId" to customer.externalId,
            "verified" to t.verified, "verifiedAt" to iso(t.verifiedAt), "createdAt" to iso(t.createdAt),
            "updatedAt" to iso(t.verifiedAt ?: t.createdAt),
        ),
        mapOf("customer" to rel("customer", customer.id)),
    )
)

internal fun ChatService.settingsDoc(brandId: String?): Map<String, Any?> {
    val s = settings
    // The key set is built from orgId as plain "pub-" and "sub-" strings, as are the push keys
    // below, rather than being keys issued by PubNub, so it is only usable against whatever
    // realtime side accepts these strings.
    val keySet = mapOf("publishKey" to "pub-$orgId", "subscribeKey" to "sub-$orgId")
    val attributes = mutableMapOf(
        "teamName" to s.teamName, "teamIconUrl" to s.teamIconUrl, "greeting" to s.greeting, "widgetType" to s.widgetType,
        "activeForm" to s.activeFormId, "activeAssistant" to s.activeAssistant, "enabled" to s.enabled,
        "offhoursDisplay" to s.offhoursDisplay, "offhoursMessage" to s.offhoursMessage,
        "offhoursImageUrl" to s.offhoursImageUrl, "waitMessage" to s.waitMessage, "closableChat" to s.closableChat,
        "singleSessionChat" to s.singleSessionChat, "noHistory" to s.noHistory,
        "showBrandingIdentifier" to s.showBrandingIdentifier,
        "showTypingIndicatorCustomerWeb" to s.showTypingIndicatorCustomerWeb,
        "showTypingIndicatorWeb" to s.showTypingIndicatorWeb, "sharedPubNubKeySet" to keySet,
        "orgPubNubKeysets" to if (s.pushEnabled) listOf(mapOf("publishKey" to "pub-push-$orgId", "subscribeKey" to "sub-push-$orgId")) else null,
    )
    attributes.putAll(s.extra)
    brandId?.let { attributes.putAll(s.brands[it] ?: throw HttpError(404, "no brand $it")) }
    return doc(
        res(
            "chat_settings", brandId ?: orgId, attributes,
            mapOf("kb" to rel("kb", s.kbId ?: defaultKbId), "brand" to rel("brand", brandId)),
        )
    )
}

internal fun scheduleDoc(s: Schedule) = doc(
    res(
        "schedule", s.id,
        mapOf(
            "name" to s.name, "timezone" to s.timezone, "default" to s.isDefault,
            "hours" to s.hours.mapKeys { it.key.toString() },
        ),
    ),
    s.holidays.mapIndexed { i, h ->
        res(
            "holiday", "${s.id}-h$i",
            mapOf("name" to h.name, "startDate" to iso(h.startDate), "endDate" to iso(h.endDate), "enabled" to h.enabled),
        )
    },
)

internal fun ChatService.conversationRes(c: Conversation): Map<String, Any?> {
    val satisfaction = c.satisfactionId?.let { satisfactionResponses[it] }
    return res(
        "chat_session", c.id,
        mapOf(
            "title" to c.title, "preview" to c.preview, "trackingId" to c.trackingId, "responders" to c.responders.toList(),
            "lastMessageAt" to iso(c.lastMessageAt), "createdAt" to iso(c.createdAt), "lockedAt" to iso(c.lockedAt),
            "lockedByCustomer" to c.lockedByCustomer, "lockReason" to c.lockReason, "isInAssistantMode" to c.inAssistantMode,
            "deleted" to false, "brand" to c.brandId, "custom" to c.custom.toMap(),
            "satisfaction" to satisfaction?.let {
                mapOf("id" to it.id, "status" to it.status, "submittedAt" to iso(it.submittedAt))
            },
            "pubnub" to mapOf(
                "data" to mapOf(
                    "channelGroup" to channelGroup(c.customerId),
                    "channels" to listOf(
                        mapOf("name" to conversationChannel(c), "type" to Wire.CHANNEL_CONVERSATION, "status" to Wire.CHANNEL_ACTIVE),
                        mapOf("name" to sharedChannel(c), "type" to Wire.CHANNEL_SHARED_CONVERSATION, "status" to Wire.CHANNEL_ACTIVE),
                    ),
                )
            ),
        ),
        mapOf(
            "customer" to rel("customer", c.customerId), "mergedTo" to rel("chat_session", c.mergedTo),
            "brand" to rel("brand", c.brandId),
        ),
    )
}

internal fun ChatService.messageDoc(m: Message, event: String? = null): Map<String, Any?> {
    val conversation = conversations[m.conversationId]
    val included = mutableListOf<Any?>()
    m.template?.let { t ->
        included += res("template", t.id, t.attributes)
        t.articleIds.mapNotNull { kbArticles[it] }.forEach { included += articleRes(it) }
    }
    val attributes = mapOf(
        "trackingId" to conversation?.trackingId, "body" to m.body, "payload" to m.payload,
        "direction" to if (m.fromAgent) Wire.DIRECTION_AGENT else Wire.DIRECTION_CUSTOMER,
        "directionType" to m.directionType, "createdAt" to iso(m.createdAt), "lang" to m.lang,
    )
    val relationships = mapOf(
        "sentBy" to rel(if (m.fromAgent) "user" else "customer", m.sentBy),
        "attachments" to mapOf("data" to m.attachmentIds.map { mapOf("type" to "attachment", "id" to it) }),
        "template" to rel("template", m.template?.id),
        "session" to rel("chat_session", m.conversationId),
    )
    return doc(res("chat_message", m.id, attributes, relationships), included).plus("name" to event)
}

internal fun ChatService.attachmentRes(a: Attachment) = res(
    "attachment", a.id,
    mapOf(
        "name" to a.name, "contentType" to a.contentType, "contentLength" to a.contentLength,
        "createdAt" to iso(a.createdAt), "updatedAt" to iso(a.updatedAt),
    ),
    links = mapOf("self" to "$baseUrl/c/v1/chat/attachments/${a.id}", "related" to downloadUrl(a)),
)

internal fun ChatService.downloadUrl(a: Attachment) = "$baseUrl/${ChatService.UPLOADS}/${a.id}"

internal fun userDoc(a: Agent) = doc(res("user", a.id, mapOf("displayName" to a.displayName, "avatarUrl" to a.avatarUrl)))

internal fun ChatService.satisfactionDoc(r: SatisfactionResponse, event: String? = null): Map<String, Any?> {
    val form = satisfactionForms.getValue(r.formId)
    val formRes = res(
        "satisfaction", form.id,
        mapOf(
            "name" to form.name, "enabled" to form.enabled, "introduction" to form.introduction,
            "ratingPrompt" to form.ratingPrompt,
            "scale" to mapOf("labelLow" to form.labelLow, "labelHigh" to form.labelHigh, "type" to form.scaleType, "options" to form.options),
            "questions" to form.questions.map { mapOf("id" to it.id, "type" to it.type, "prompt" to it.prompt) },
        ),
    )
    return doc(
        res(
            "satisfaction_response", r.id,
            mapOf(
                "status" to r.status, "rating" to r.rating, "answers" to r.answers, "scheduledFor" to iso(r.createdAt),
                "submittedAt" to iso(r.submittedAt),
            ),
            mapOf("conversation" to rel("chat_session", r.conversationId), "form" to rel("satisfaction", form.id)),
        ),
        listOf(formRes),
    ).plus("name" to event)
}

internal fun ChatService.articleRes(a: KbArticle) = res(
    "article", a.id,
    mapOf(
        "article" to a.articleId, "title" to a.title, "metaDescription" to a.metaDescription, "htmlBody" to a.htmlBody,
        "lang" to a.lang, "published" to a.published, "updatedAt" to iso(a.updatedAt), "version" to a.version,
        "kbUrl" to "$baseUrl/kb/${a.kbId}/${a.articleId}", "knowledgeBaseId" to a.kbId,
        "slug" to a.title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'),
        "hash" to digest(a.title + a.htmlBody + a.version),
    ),
)

internal fun ChatService.categoryDoc(c: KbCategory, offset: Int, lang: String): Map<String, Any?> {
    val subcategories = kbCategories.values.filter { it.parent == c.id }
    val articles = articlesIn(c, lang)
    val entries = subcategories.map { categoryRes(it, lang) } + articles.map { articleRes(it) }
    return doc(categoryRes(c, lang), entries.drop(offset).take(kbPageSize))
}

internal fun ChatService.categoryRes(c: KbCategory, lang: String) = res(
    "category", c.id,
    mapOf(
        "title" to c.title, "description" to c.description, "disabled" to c.disabled, "deleted" to c.deleted,
        "published" to c.published, "parent" to c.parent, "createdAt" to iso(c.createdAt), "updatedAt" to iso(c.updatedAt),
        "categoryPositions" to kbCategories.values.filter { it.parent == c.id }.map { it.id },
        "positions" to articlesIn(c, lang).map { it.articleId },
    ),
)

internal fun ChatService.assistantDoc(a: Assistant): Map<String, Any?> {
    val included = mutableListOf<Any?>()
    a.initialMessages.forEachIndexed { i, step ->
        val templateId = step.template?.let { "${a.id}-t$i" }
        included += res(
            "chat_message", "${a.id}-m$i",
            mapOf("id" to "${a.id}-m$i", "body" to step.body, "direction" to Wire.DIRECTION_AGENT, "createdAt" to iso(System.currentTimeMillis())),
            mapOf("template" to rel("template", templateId), "sentBy" to rel("user", a.id)),
        )
        step.template?.let { included += res("template", templateId!!, it) }
    }
    return doc(
        res(
            "assistant", a.id, mapOf("name" to a.name, "publicName" to a.publicName, "avatarUrl" to a.avatarUrl),
            mapOf("dialog" to rel("dialog", a.dialogId), "node" to rel("node", a.nodeId)),
        ),
        included,
    )
}

/** Template attributes, as an agent or an assistant sends them. */
object Templates {
    fun quickReplies(body: String, options: List<String>) = mapOf(
        "templateType" to Wire.TEMPLATE_QUICK_REPLIES, "body" to body,
        "actions" to options.map { mapOf("displayText" to it, "value" to it, "valueType" to "text") },
    )

    fun list(body: String, items: List<ListItem>) = mapOf(
        "templateType" to Wire.TEMPLATE_LIST, "body" to body,
        "actions" to items.map {
            mapOf("titleText" to it.title, "detailsText" to it.details, "imageUrl" to it.imageUrl, "value" to it.value, "valueType" to "text")
        },
    )

    fun multiLevelList(body: String, tree: MllNode) = mapOf(
        "templateType" to Wire.TEMPLATE_MLL, "body" to body, "actions" to mapOf("tree" to node(tree)),
    )

    fun deflection(body: String, articles: List<KbArticle>, followupText: String) = mapOf(
        "templateType" to Wire.TEMPLATE_DEFLECTION, "body" to body, "followupText" to followupText,
        "actions" to articles.map { mapOf("displayText" to it.title, "value" to it.id, "valueType" to "article") },
    )

    private fun node(n: MllNode): Map<String, Any?> =
        mapOf("id" to n.id, "displayName" to n.displayName, "children" to n.children.takeIf { it.isNotEmpty() }?.map(::node))
}
