// Stand-in for the chat service's stored data (customers, tracking tokens, conversations, messages,
// attachments, settings, schedules, satisfaction, knowledge base, assistants), kept in memory.
package stubs.chatservice

import java.util.concurrent.atomic.AtomicLong

/** The strings the library's enums and templates carry on the wire. */
object Wire {
    const val DIRECTION_CUSTOMER = "in"
    const val DIRECTION_AGENT = "out"
    const val CHANNEL_CONVERSATION = "conversation"
    const val CHANNEL_SHARED_CONVERSATION = "shared_conversation"
    const val CHANNEL_ACTIVE = "active"
    const val WIDGET_CHAT = "chat"
    const val AVAILABILITY_ONLINE = "online"
    const val AVAILABILITY_OFFLINE = "offline"
    const val AVAILABILITY_DISABLED = "disabled"
    const val SATISFACTION_OFFERED = "offered"
    const val SATISFACTION_RATED = "rated"
    const val SATISFACTION_COMMENTED = "commented"
    const val SCALE_NUMBER = "number"
    const val TEMPLATE_TEXT = "text"
    const val TEMPLATE_QUICK_REPLIES = "quick_reply"
    const val TEMPLATE_DEFLECTION = "deflection"
    const val TEMPLATE_MLL = "mll"
    const val TEMPLATE_LIST = "list"
    const val TYPING_STARTED = "agent_typing_started"
    const val TYPING_ENDED = "agent_typing_ended"
}

private val sequence = AtomicLong()

internal fun newId(): String = "%08x%016x".format(System.currentTimeMillis() / 1000, sequence.incrementAndGet())

class Customer(val id: String) {
    var externalId: String? = null
    var email: String? = null
    val emails = mutableListOf<String>()
    val phones = mutableListOf<String>()
    val socials = mutableListOf<Map<String, Any?>>()
    val custom = mutableMapOf<String, Any?>()
}

class TrackingToken(val id: String, val token: String, val trackingId: String, var customerId: String) {
    val createdAt = System.currentTimeMillis()
    var verified = false
    var verifiedAt: Long? = null
    var expired = false
}

class Agent(val id: String, var displayName: String, var avatarUrl: String? = null)

class Template(val id: String, val attributes: Map<String, Any?>, val articleIds: List<String> = emptyList())

class Message(
    val id: String,
    val conversationId: String,
    val fromAgent: Boolean,
    val body: String?,
    val payload: String?,
    val sentBy: String,
    val attachmentIds: List<String>,
    val template: Template?,
    val lang: String?,
    val directionType: String? = null,
) {
    val createdAt = System.currentTimeMillis()
    var delivered = false
    var lastDeflection: Map<String, Any?>? = null
}

class Conversation(val id: String, var customerId: String, val trackingId: String, val title: String, val brandId: String?) {
    val createdAt = System.currentTimeMillis()
    var lastMessageAt: Long? = null
    var preview: String? = null
    var lockedAt: Long? = null
    var lockedByCustomer: Boolean? = null
    var lockReason: String? = null
    var mergedTo: String? = null
    var assistantId: String? = null
    var inAssistantMode = false
    var assistantReplies = 0
    var satisfactionId: String? = null
    val custom = mutableMapOf<String, Any?>()
    val responders = linkedSetOf<String>()
    val messages = mutableListOf<Message>()
    val closed get() = lockedAt != null
}

class Attachment(val id: String, val customerId: String, val name: String, val contentType: String, val contentLength: Long) {
    val createdAt = System.currentTimeMillis()
    var updatedAt = createdAt
    var bytes: ByteArray? = null
    val uploadKey = "attachments/$id/$name"
}

class ChatSettings {
    var teamName = "Support"
    var teamIconUrl: String? = null
    var greeting: String? = "Hi! How can we help?"
    var enabled = true
    var widgetType = Wire.WIDGET_CHAT
    var activeFormId: String? = null
    var activeAssistant: String? = null
    var offhoursDisplay = Wire.AVAILABILITY_OFFLINE
    var offhoursMessage: String? = "We are away right now; leave a message and we will reply."
    var offhoursImageUrl: String? = null
    var waitMessage: String? = "An agent will be with you shortly."
    var closableChat = true
    var singleSessionChat = false
    var noHistory = false
    var showBrandingIdentifier = true
    var showTypingIndicatorCustomerWeb = true
    var showTypingIndicatorWeb = true
    var pushEnabled = true
    var kbId: String? = null
    val extra = mutableMapOf<String, Any?>()
    val brands = mutableMapOf<String, MutableMap<String, Any?>>()
}

class Holiday(val name: String, val startDate: Long, val endDate: Long, var enabled: Boolean = true)

/** [hours]: day of the week (0 = Sunday) to its open ranges, each [start, end] in minutes of the day. */
class Schedule(val id: String, var name: String, var timezone: String = "UTC", var isDefault: Boolean = false) {
    val hours = (0..6).associateWith { listOf(listOf(0, 24 * 60)) }.toMutableMap()
    val holidays = mutableListOf<Holiday>()
}

class SatisfactionQuestion(val id: String, val type: String, val prompt: String)

class SatisfactionForm(val id: String) {
    var name = "Satisfaction"
    var enabled = true
    var labelLow = "Bad"
    var labelHigh = "Great"
    var scaleType = Wire.SCALE_NUMBER
    var options = 5
    var introduction = "Please rate your conversation."
    var ratingPrompt = "How satisfied are you?"
    val questions = mutableListOf(SatisfactionQuestion("q1", "text", "What could we do better?"))
}

class SatisfactionResponse(val id: String, val formId: String, val conversationId: String) {
    val createdAt = System.currentTimeMillis()
    var status = Wire.SATISFACTION_OFFERED
    var rating: Int? = null
    var answers: List<Map<String, Any?>> = emptyList()
    var submittedAt: Long? = null
}

class KbCategory(val id: String, var title: String, val parent: String?, val kbId: String) {
    var description: String? = null
    var published = true
    var disabled = false
    var deleted = false
    val createdAt = System.currentTimeMillis()
    var updatedAt = createdAt
}

class KbArticle(val id: String, val articleId: String, var title: String, var htmlBody: String, var lang: String, val categoryId: String?, val kbId: String) {
    var metaDescription: String? = null
    var published = true
    var version = 1L
    var updatedAt = System.currentTimeMillis()
}

class AssistantStep(val body: String, val template: Map<String, Any?>? = null, val articleIds: List<String> = emptyList())

class Assistant(val id: String, var name: String, var publicName: String = name, var avatarUrl: String? = null) {
    val dialogId = newId()
    val nodeId = newId()
    val initialMessages = mutableListOf<AssistantStep>()
    val replies = mutableListOf<AssistantStep>()
}

class ListItem(val title: String, val value: String = title, val details: String? = null, val imageUrl: String? = null)

class MllNode(val id: String, val displayName: String, val children: List<MllNode> = emptyList())
