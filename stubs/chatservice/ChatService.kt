// Stand-in for the chat service the library talks to: an HTTP server on 127.0.0.1 holding one org's
// data in memory, with the agent side (reply, templates, typing, end, satisfaction form, merge) and
// the failure switches that tests and runs use.
package stubs.chatservice

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ChatService(
    val orgId: String = "5f0a1b2c3d4e5f6a7b8c9d0e",
    val orgName: String = "sytavia",
    port: Int = 0,
) : AutoCloseable {

    internal val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    internal val lock = Any()
    internal val secret = "secret-$orgId-${System.nanoTime()}"

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    val settings = ChatSettings()
    val schedules = linkedMapOf("default" to Schedule("default", "Business hours", isDefault = true))
    val defaultAgent = Agent(newId(), "Alex")
    val agents = linkedMapOf(defaultAgent.id to defaultAgent)
    val customers = linkedMapOf<String, Customer>()
    val tokens = linkedMapOf<String, TrackingToken>()
    val conversations = linkedMapOf<String, Conversation>()
    val attachments = linkedMapOf<String, Attachment>()
    val satisfactionForm = SatisfactionForm(newId())
    val satisfactionForms = linkedMapOf(satisfactionForm.id to satisfactionForm)
    val satisfactionResponses = linkedMapOf<String, SatisfactionResponse>()
    val assistants = linkedMapOf<String, Assistant>()
    val defaultKbId = newId()
    val kbCategories = linkedMapOf<String, KbCategory>()
    val kbArticles = linkedMapOf<String, KbArticle>()
    var kbDefaultLang = "en_us"
    var kbPageSize = 50

    /** Every request answered, as "METHOD path", once its handler has run. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** When set, every connection is closed without an answer, as if the service were unreachable. */
    @Volatile
    var offline = false
    internal val failures = ConcurrentHashMap<String, Pair<Int, Int>>()
    val realtime = Realtime(this)

    init {
        kbCategories[ROOT_CATEGORY] = KbCategory(ROOT_CATEGORY, "Help center", null, defaultKbId)
        routes()
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "chatservice").apply { isDaemon = true } }
        server.start()
        hosted[orgName] = this
    }

    override fun close() {
        hosted.remove(orgName, this)
        server.stop(0)
        realtime.close()
    }

    /** The next [times] requests to [path] (a path as the library declares it, e.g. "c/v1/chat/messages") get [status]. */
    fun failNext(path: String, times: Int = 1, status: Int = 500) {
        failures[path.trim('/')] = times to status
    }

    /** A tracking token that the service no longer accepts (401 on client calls). */
    fun expireToken(token: String) = synchronized(lock) {
        tokens[token]?.expired = true
        realtime.revoke(token)
    }

    fun expireAllTokens() = synchronized(lock) { tokens.keys.toList().forEach(::expireToken) }

    /** An API key for this org, shaped as the library decodes it (header.payload.signature). */
    fun apiKey(roles: List<String> = listOf("org.tracking")): String = apiKeyFor(orgId, orgName, roles, secret)

    /** A customer's log-in token for this org (HS256, signed with the org's secret). */
    fun customerJwt(externalId: String, email: String? = null): String {
        val payload = mapOf("externalId" to externalId, "email" to email, "iat" to System.currentTimeMillis() / 1000)
        return sign(mapOf("alg" to "HS256", "typ" to "JWT"), payload, secret)
    }

    internal fun verifyJwt(jwt: String): Map<String, Any?> {
        val parts = jwt.split(".")
        if (parts.size != 3) throw HttpError(400, "malformed token")
        if (sign(parts[0], parts[1], secret) != parts[2]) throw HttpError(403, "token signature does not match")
        return Json.readObject(String(Base64.getUrlDecoder().decode(parts[1])))
    }

    fun schedule(id: String = "default"): Schedule = synchronized(lock) { schedules.getOrPut(id) { Schedule(id, id) } }

    fun addAgent(displayName: String, avatarUrl: String? = null): Agent =
        Agent(newId(), displayName, avatarUrl).also { synchronized(lock) { agents[it.id] = it } }

    fun addAssistant(name: String, activate: Boolean = true): Assistant = synchronized(lock) {
        Assistant(newId(), name).also {
            assistants[it.id] = it
            agents[it.id] = Agent(it.id, it.publicName, it.avatarUrl)
            if (activate) settings.activeAssistant = it.id
        }
    }

    fun addCategory(title: String, parent: String = ROOT_CATEGORY): KbCategory = synchronized(lock) {
        val parentCategory = kbCategories[parent] ?: throw IllegalArgumentException("no category $parent")
        KbCategory(newId(), title, parent, parentCategory.kbId).also { kbCategories[it.id] = it }
    }

    /** A published article; pass the [articleId] of an existing one to add its version in another [lang]. */
    fun addArticle(
        title: String,
        htmlBody: String,
        categoryId: String? = ROOT_CATEGORY,
        lang: String = kbDefaultLang,
        articleId: String = newId(),
    ): KbArticle = synchronized(lock) {
        val kbId = categoryId?.let { kbCategories[it]?.kbId } ?: defaultKbId
        KbArticle(newId(), articleId, title, htmlBody, lang, categoryId, kbId).also { kbArticles[it.id] = it }
    }

    fun conversation(id: String): Conversation = synchronized(lock) {
        if (id == "last") conversations.values.lastOrNull() ?: throw IllegalArgumentException("no conversation yet")
        else conversations[id] ?: throw IllegalArgumentException("no conversation $id")
    }

    fun messages(conversationId: String): List<Message> = synchronized(lock) { conversation(conversationId).messages.toList() }

    fun customerOf(token: String): Customer? = synchronized(lock) { tokens[token]?.let { customers[it.customerId] } }

    /** The last typing status the customer signalled in the conversation, e.g. "cust_typing_started". */
    fun customerTyping(conversationId: String): String? = realtime.customerTyping(conversation(conversationId))

    // Agent side

    fun agentReply(conversationId: String, text: String, agent: Agent = defaultAgent): Message =
        agentSend(conversationId, text, null, agent)

    fun agentQuickReplies(conversationId: String, text: String, options: List<String>, agent: Agent = defaultAgent) =
        agentSend(conversationId, text, Template(newId(), Templates.quickReplies(text, options)), agent)

    fun agentList(conversationId: String, text: String, items: List<ListItem>, agent: Agent = defaultAgent) =
        agentSend(conversationId, text, Template(newId(), Templates.list(text, items)), agent)

    fun agentMultiLevelList(conversationId: String, text: String, tree: MllNode, agent: Agent = defaultAgent) =
        agentSend(conversationId, text, Template(newId(), Templates.multiLevelList(text, tree)), agent)

    fun agentKbDeflection(conversationId: String, text: String, articleIds: List<String>, followupText: String, agent: Agent = defaultAgent): Message {
        val articles = synchronized(lock) { articleIds.map { kbArticles[it] ?: throw IllegalArgumentException("no article $it") } }
        return agentSend(conversationId, text, Template(newId(), Templates.deflection(text, articles, followupText), articleIds), agent)
    }

    private fun agentSend(conversationId: String, text: String, template: Template?, agent: Agent): Message = synchronized(lock) {
        val c = conversation(conversationId)
        check(!c.closed) { "conversation ${c.id} is ended" }
        c.responders += agent.id
        c.inAssistantMode = c.inAssistantMode && agent.id == c.assistantId
        addMessage(c, Message(newId(), c.id, true, text, null, agent.id, emptyList(), template, kbDefaultLang))
    }

    fun agentTyping(conversationId: String, typing: Boolean = true, agent: Agent = defaultAgent) {
        val c = conversation(conversationId)
        realtime.signal(sharedChannel(c), if (typing) Wire.TYPING_STARTED else Wire.TYPING_ENDED, agent.id)
    }

    fun endConversation(conversationId: String, reason: String = "Resolved by agent"): Conversation = synchronized(lock) {
        lockConversation(conversation(conversationId), false, reason)
    }

    fun reopenConversation(conversationId: String): Conversation = synchronized(lock) {
        conversation(conversationId).also {
            it.lockedAt = null
            it.lockedByCustomer = null
            it.lockReason = null
            realtime.publish(conversationChannel(it), doc(conversationRes(it)).plus("name" to SESSION_UPDATE))
        }
    }

    fun endAssistant(conversationId: String): Conversation = synchronized(lock) {
        conversation(conversationId).also {
            it.inAssistantMode = false
            realtime.publish(conversationChannel(it), doc(conversationRes(it)).plus("name" to ASSISTANT_ENDED))
        }
    }

    fun sendSatisfactionForm(conversationId: String): SatisfactionResponse = synchronized(lock) {
        val c = conversation(conversationId)
        val form = settings.activeFormId?.let { satisfactionForms[it] } ?: satisfactionForm
        SatisfactionResponse(newId(), form.id, c.id).also {
            satisfactionResponses[it.id] = it
            c.satisfactionId = it.id
            realtime.publish(conversationChannel(c), satisfactionDoc(it, CSAT))
        }
    }

    /** Merges [sourceId] into [targetId]: the source's messages move to the target and the source ends. */
    fun mergeConversation(sourceId: String, targetId: String): Conversation = synchronized(lock) {
        val source = conversation(sourceId)
        val target = conversation(targetId)
        require(source.customerId == target.customerId && source.id != target.id) { "cannot merge ${source.id} into ${target.id}" }
        target.messages.addAll(0, source.messages)
        target.messages.sortBy { it.createdAt }
        target.lastMessageAt = target.messages.lastOrNull()?.createdAt
        source.messages.forEach { realtime.publish(conversationChannel(target), messageDoc(it)) }
        source.mergedTo = target.id
        lockConversation(source, false, "merged")
        val merge = res(
            "session_merge", newId(), emptyMap(),
            mapOf("source" to rel("chat_session", source.id), "target" to rel("chat_session", target.id)),
        )
        realtime.publish(customerMetaChannel(source.customerId), doc(merge).plus("name" to CONVERSATION_MERGED))
        target
    }

    /** One line of the plain-text agent/service commands (see [ChatServiceCommands]). */
    fun command(line: String): String = ChatServiceCommands(this).run(line)

    internal fun lockConversation(c: Conversation, byCustomer: Boolean, reason: String): Conversation {
        if (c.closed) return c
        c.lockedAt = System.currentTimeMillis()
        c.lockedByCustomer = byCustomer
        c.lockReason = reason
        realtime.publish(customerMetaChannel(c.customerId), doc(conversationRes(c)).plus("name" to CONVERSATION_ENDED))
        return c
    }

    internal fun addMessage(c: Conversation, m: Message): Message {
        c.messages += m
        c.lastMessageAt = m.createdAt
        c.preview = m.body?.takeIf { it.isNotBlank() } ?: m.attachmentIds.firstOrNull()?.let { attachments[it]?.name }
        realtime.publish(conversationChannel(c), messageDoc(m, if (m.fromAgent) AGENT_MESSAGE else CUSTOMER_MESSAGE))
        if (m.fromAgent) realtime.publish(customerMetaChannel(c.customerId), mapOf("name" to UNREAD_TIMESTAMP), store = false)
        return m
    }

    companion object {
        const val ROOT_CATEGORY = "root"
        internal const val UPLOADS = "uploads"
        internal const val CONVERSATION_ENDED = "dranebex.app.chat.session.end"
        internal const val CUSTOMER_MESSAGE = "dranebex.app.chat.message.receive"
        internal const val AGENT_MESSAGE = "dranebex.app.chat.message.send"
        internal const val UNREAD_TIMESTAMP = "dranebex.app.chat.session.unread"
        internal const val SESSION_UPDATE = "dranebex.app.chat.session.update"
        internal const val CSAT = "dranebex.app.chat.csat.send"
        internal const val ASSISTANT_ENDED = "dranebex.assistant.chat.session.end"
        internal const val CONVERSATION_MERGED = "dranebex.app.chat.session_merge.create"

        private val hosted = ConcurrentHashMap<String, ChatService>()

        /**
         * The address the library reaches for [orgName] (what `dranebex.baseUrl` should be for a key of
         * that org): a running stand-in hosting it, else a local port where nothing answers, as for an
         * org the service does not know.
         */
        fun baseUrlFor(orgName: String): String = hosted[orgName]?.baseUrl
            ?: "http://127.0.0.1:${java.net.ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }}"

        /** An API key for any org, e.g. one this stand-in does not host. */
        fun apiKeyFor(orgId: String, orgName: String, roles: List<String> = listOf("org.tracking"), secret: String = "other"): String =
            sign(mapOf("alg" to "HS256", "typ" to "JWT"), mapOf("org" to orgId, "orgName" to orgName, "roles" to roles), secret)

        /** Trailing blanks in the JSON keep each segment free of '-' and '_', so plain Base64 decoders read it too. */
        private fun sign(header: Map<String, Any?>, payload: Map<String, Any?>, secret: String): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            fun encode(json: String): String =
                generateSequence(json) { "$it " }.map { encoder.encodeToString(it.toByteArray()) }.first { '-' !in it && '_' !in it }
            val h = encode(Json.write(header))
            val p = encode(Json.write(payload))
            return "$h.$p.${sign(h, p, secret)}"
        }

        private fun sign(header: String, payload: String, secret: String): String {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("$header.$payload".toByteArray()))
        }
    }
}
