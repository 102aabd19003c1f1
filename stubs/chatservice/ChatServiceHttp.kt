// Stand-in for the chat service's HTTP endpoints (the paths the library's Retrofit interfaces
// declare), answered from the in-memory records of ChatService.
package stubs.chatservice

import com.dranebex.core.network.api.KusApiPaths
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.Locale

internal class HttpError(val status: Int, message: String) : Exception(message)

internal class Request(val exchange: HttpExchange, val path: String, val params: Map<String, String>) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { it.substringBefore("=").decode() to it.substringAfter("=", "").decode() }
    val body: ByteArray = exchange.requestBody.readBytes()
    val json by lazy { Json.readObject(String(body)) }
    lateinit var token: TrackingToken

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    private fun String.decode() = URLDecoder.decode(this, "UTF-8")
}

private class Route(val method: String, val template: String, val client: Boolean, val handler: (Request) -> Any?) {
    val regex = Regex(template.replace(Regex("\\{(\\w+)}"), "(?<$1>[^/]+)"))
    val names = Regex("\\{(\\w+)}").findAll(template).map { it.groupValues[1] }.toList()
}

private const val TOKEN_HEADER = "x-dranebex-tracking-token"
private const val MAX_ATTACHMENT_BYTES = 25L * 1024 * 1024

internal fun ChatService.routes() {
    val routes = mutableListOf<Route>()
    fun public(method: String, template: String, handler: (Request) -> Any?) { routes += Route(method, template, false, handler) }
    fun client(method: String, template: String, handler: (Request) -> Any?) { routes += Route(method, template, true, handler) }

    public("GET", KusApiPaths.TRACKING_TOKEN_CURRENT) { r ->
        tokenDoc(tokens[r.header(TOKEN_HEADER)]?.takeUnless { it.expired } ?: newAnonymousToken())
    }
    client("POST", KusApiPaths.TRACKING_IDENTITIES) { r -> identify(r.token, r.json["externalToken"] as? String ?: throw HttpError(400, "externalToken required")) }
    public("GET", KusApiPaths.CHAT_SETTINGS) { settingsDoc(null) }
    public("GET", KusApiPaths.CHAT_SETTINGS_BRAND) { r -> settingsDoc(r.params.getValue("brandId")) }
    public("GET", KusApiPaths.SCHEDULE) { r ->
        val id = r.params.getValue("scheduleId")
        scheduleDoc(schedules[id] ?: schedules.values.firstOrNull { id == "default" && it.isDefault } ?: throw HttpError(404, "no schedule $id"))
    }
    public("GET", KusApiPaths.KB_ROOT_CATEGORY) { r -> categoryDoc(rootCategory(r.query["kbId"]), 0, lang(r)) }
    public("GET", KusApiPaths.KB_CATEGORY) { r ->
        val category = kbCategories[r.params["categoryId"]]?.takeIf { r.query["kbId"] in listOf(null, it.kbId) }
            ?: throw HttpError(404, "no category")
        categoryDoc(category, r.query["offset"]?.toIntOrNull() ?: 0, lang(r))
    }
    public("GET", KusApiPaths.KB_ARTICLE) { r ->
        val id = r.params.getValue("articleId")
        val lang = lang(r)
        val article = kbArticles[id]?.takeIf { it.published }
            ?: pickLang(kbArticles.values.filter { it.articleId == id && it.published }, lang)
            ?: throw HttpError(404, "no article $id")
        doc(articleRes(article))
    }
    public("GET", KusApiPaths.KB_SEARCH) { r ->
        val term = r.query["term"]?.trim()?.lowercase() ?: throw HttpError(400, "term required")
        val kbId = r.query["kbId"] ?: defaultKbId
        val found = kbArticles.values.filter { it.kbId == kbId && it.published }.groupBy { it.articleId }.values
            .mapNotNull { pickLang(it, lang(r)) }
            .filter { term in it.title.lowercase() || term in it.htmlBody.lowercase() }
        val pageSize = r.query["pageSize"]?.toIntOrNull()
        val page = r.query["page"]?.toIntOrNull() ?: 0
        doc((if (pageSize == null) found else found.drop(page * pageSize).take(pageSize)).map { articleRes(it) })
    }
    client("POST", KusApiPaths.PUBNUB_AUTH) { r -> doc(res("pubnub_auth", r.token.id, realtime.authorize(r.token))) }
    client("POST", KusApiPaths.ASSISTANT_INIT) { r ->
        assistantDoc(assistants[r.json["assistant"]] ?: throw HttpError(404, "no assistant ${r.json["assistant"]}"))
    }
    client("POST", KusApiPaths.ASSISTANT_MESSAGES) { r -> messageDoc(postAssistantMessage(r)) }
    client("POST", KusApiPaths.MESSAGES) { r ->
        val c = ownConversation(r, r.json["session"] as? String)
        messageDoc(postCustomerMessage(r, c))
    }
    client("POST", KusApiPaths.ATTACHMENTS) { r ->
        val name = (r.json["name"] as? String)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "name required")
        val contentType = r.json["contentType"] as? String ?: throw HttpError(400, "contentType required")
        val length = (r.json["contentLength"] as? Number)?.toLong()?.takeIf { it in 1..MAX_ATTACHMENT_BYTES }
            ?: throw HttpError(400, "contentLength must be 1..$MAX_ATTACHMENT_BYTES")
        val a = Attachment(newId(), r.token.customerId, name, contentType, length).also { attachments[it.id] = it }
        val fields = mapOf("key" to a.uploadKey, "Content-Type" to contentType, "signature" to digest(secret + a.uploadKey))
        doc(attachmentRes(a), meta = mapOf("provider" to "stand-in", "upload" to mapOf("url" to "$baseUrl/${ChatService.UPLOADS}/${a.id}", "fields" to fields)))
    }
    public("POST", "${ChatService.UPLOADS}/{attachmentId}") { r -> upload(r, attachments[r.params["attachmentId"]] ?: throw HttpError(404, "no upload slot")) }
    public("GET", "${ChatService.UPLOADS}/{attachmentId}") { r ->
        val a = attachments[r.params["attachmentId"]]?.takeIf { it.bytes != null } ?: throw HttpError(404, "not uploaded")
        a.contentType to a.bytes!!
    }
    client("GET", KusApiPaths.MESSAGE_ATTACHMENT) { r ->
        val m = conversations.values.filter { it.customerId == r.token.customerId }.flatMap { it.messages }
            .firstOrNull { it.id == r.params["messageId"] } ?: throw HttpError(404, "no message")
        doc(attachmentRes(attachments[r.params["attachmentId"]]?.takeIf { it.id in m.attachmentIds } ?: throw HttpError(404, "no attachment")))
    }
    client("PUT", KusApiPaths.CONVERSATION_DELIVERED) { r ->
        val c = ownConversation(r, r.params["conversationId"])
        val ids = r.query["messageIds"].orEmpty().split(",").toSet()
        val marked = c.messages.filter { it.fromAgent && it.id in ids }.onEach { it.delivered = true }
        mapOf("delivered" to marked.map { it.id })
    }
    client("GET", KusApiPaths.CONVERSATION) { r -> doc(conversationRes(ownConversation(r, r.params["conversationId"]))) }
    client("GET", KusApiPaths.CONVERSATIONS) { r ->
        val page = r.query["page"]?.toIntOrNull() ?: 0
        val pageSize = r.query["pageSize"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        doc(
            conversations.values.filter { it.customerId == r.token.customerId }
                .sortedByDescending { it.lastMessageAt ?: it.createdAt }
                .drop(page * pageSize).take(pageSize).map { conversationRes(it) }
        )
    }
    client("POST", KusApiPaths.CONVERSATIONS) { r -> doc(conversationRes(createConversation(r))) }
    client("PUT", KusApiPaths.CONVERSATION) { r ->
        val c = ownConversation(r, r.params["conversationId"])
        if (r.json["locked"] == true) lockConversation(c, true, r.json["lockReason"] as? String ?: "customer")
        doc(conversationRes(c))
    }
    client("PUT", KusApiPaths.CONVERSATION_DESCRIBE) { r ->
        val c = ownConversation(r, r.params["conversationId"])
        c.custom.putAll(r.json["custom"] as? Map<String, Any?> ?: throw HttpError(400, "custom required"))
        doc(conversationRes(c))
    }
    client("PUT", KusApiPaths.CUSTOMER_DESCRIBE) { r -> describeCustomer(customers.getValue(r.token.customerId), r.json) }
    client("PUT", KusApiPaths.SATISFACTION_RESPONSE) { r -> satisfactionDoc(submitSatisfaction(r)) }
    client("GET", KusApiPaths.USER) { r -> userDoc(agents[r.params["userId"]] ?: throw HttpError(404, "no user")) }

    val ordered = routes.sortedBy { it.names.size }
    server.createContext("/") { exchange -> serve(exchange, ordered) }
}

private fun ChatService.serve(exchange: HttpExchange, routes: List<Route>) {
    try {
        if (offline) return
        val path = exchange.requestURI.path.trim('/')
        val (status, contentType, bytes) = try {
            val matching = routes.filter { it.regex.matches(path) }
            val route = matching.firstOrNull { it.method == exchange.requestMethod }
                ?: throw HttpError(if (matching.isEmpty()) 404 else 405, "no route ${exchange.requestMethod} $path")
            val request = Request(exchange, path, route.regex.matchEntire(path)!!.groups.let { g -> route.names.associateWith { g[it]!!.value } })
            synchronized(lock) {
                injectedFailure(route.template)?.let { throw HttpError(it, "injected failure") }
                if (route.client) {
                    request.token = tokens[request.header(TOKEN_HEADER)]?.takeUnless { it.expired }
                        ?: throw HttpError(401, "unknown or expired tracking token")
                }
                when (val reply = route.handler(request)) {
                    is Pair<*, *> -> Triple(200, reply.first as String, reply.second as ByteArray)
                    else -> Triple(200, "application/json", Json.write(reply ?: emptyMap<String, Any>()).toByteArray())
                }
            }
        } catch (e: HttpError) {
            Triple(e.status, "application/json", Json.write(mapOf("errors" to listOf(mapOf("status" to "${e.status}", "title" to e.message)))).toByteArray())
        } catch (e: Exception) {
            Triple(500, "application/json", Json.write(mapOf("errors" to listOf(mapOf("status" to "500", "title" to e.toString())))).toByteArray())
        }
        requests += "${exchange.requestMethod} $path"
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    } finally {
        exchange.close()
    }
}

private fun ChatService.injectedFailure(template: String): Int? {
    val (left, status) = failures[template] ?: return null
    if (left <= 1) failures.remove(template) else failures[template] = left - 1 to status
    return status
}

private fun lang(r: Request) = r.query["lang"] ?: r.header("Accept-Language") ?: "en_us"

internal fun ChatService.pickLang(articles: List<KbArticle>, lang: String): KbArticle? =
    articles.firstOrNull { it.lang.equals(lang, true) }
        ?: articles.firstOrNull { it.lang.substringBefore("_").equals(lang.substringBefore("_"), true) }
        ?: articles.firstOrNull { it.lang == kbDefaultLang }

internal fun ChatService.articlesIn(c: KbCategory, lang: String): List<KbArticle> =
    kbArticles.values.filter { it.categoryId == c.id && it.published }.groupBy { it.articleId }.values.mapNotNull { pickLang(it, lang) }

private fun ChatService.rootCategory(kbId: String?): KbCategory =
    kbCategories.values.firstOrNull { it.parent == null && (kbId == null || it.kbId == kbId) } ?: throw HttpError(404, "no knowledge base $kbId")

private fun ChatService.newAnonymousToken(): TrackingToken {
    val customer = Customer(newId()).also { customers[it.id] = it }
    return TrackingToken(newId(), digest(newId() + secret), newId(), customer.id).also { tokens[it.token] = it }
}

private fun ChatService.identify(token: TrackingToken, jwt: String): Map<String, Any?> {
    val claims = try {
        verifyJwt(jwt)
    } catch (e: Exception) {
        throw HttpError(401, "invalid customer token: ${e.message}")
    }
    val externalId = (claims["externalId"] ?: claims["email"]) as? String ?: throw HttpError(401, "customer token names no customer")
    val current = customers.getValue(token.customerId)
    val customer = customers.values.firstOrNull { it.externalId == externalId }
        ?: (if (current.externalId == null) current else Customer(newId()).also { customers[it.id] = it })
    customer.externalId = externalId
    (claims["email"] as? String)?.let { customer.email = it }
    token.customerId = customer.id
    token.verified = true
    token.verifiedAt = System.currentTimeMillis()
    return identityDoc(token, customer)
}

private fun ChatService.ownConversation(r: Request, id: String?): Conversation =
    conversations[id]?.takeIf { it.customerId == r.token.customerId } ?: throw HttpError(404, "no conversation $id")

private fun ChatService.createConversation(r: Request): Conversation {
    val brand = (r.json["brand"] as? String)?.also { if (it !in settings.brands) throw HttpError(400, "no brand $it") }
    val assistant = (r.json["assistant"] as? String)?.also { if (it !in assistants) throw HttpError(400, "no assistant $it") }
    val c = Conversation(newId(), r.token.customerId, r.token.trackingId, r.json["title"] as? String ?: "", brand)
    c.assistantId = assistant
    c.inAssistantMode = assistant != null
    conversations[c.id] = c
    realtime.addToGroup(channelGroup(c.customerId), conversationChannel(c))
    return c
}

private fun ChatService.postCustomerMessage(r: Request, c: Conversation): Message {
    if (c.closed) throw HttpError(423, "conversation ${c.id} is ended")
    val body = r.json["body"] as? String
    val ids = (r.json["attachments"] as? List<*>).orEmpty().map { it as String }
    ids.forEach { id ->
        attachments[id]?.takeIf { it.customerId == c.customerId && it.bytes != null } ?: throw HttpError(400, "attachment $id not uploaded")
    }
    if (body.isNullOrBlank() && ids.isEmpty()) throw HttpError(400, "a message needs a body or attachments")
    val lang = r.header("Accept-Language")?.substringBefore(",")?.lowercase(Locale.ROOT)
    return addMessage(c, Message(newId(), c.id, false, body, r.json["payload"] as? String, c.customerId, ids, null, lang))
}

@Suppress("UNCHECKED_CAST")
private fun ChatService.postAssistantMessage(r: Request): Message {
    val c = ownConversation(r, r.json["session"] as? String)
    if (c.closed) throw HttpError(423, "conversation ${c.id} is ended")
    (r.json["assistant"] as? String)?.let {
        if (it !in assistants) throw HttpError(400, "no assistant $it")
        c.assistantId = it
        c.inAssistantMode = true
    }
    val assistant = assistants[c.assistantId] ?: throw HttpError(400, "conversation ${c.id} has no assistant")
    if (c.messages.isEmpty()) {
        (r.json["initialMessages"] as? List<Map<String, Any?>>).orEmpty().forEach { initial ->
            val template = (initial["meta"] as? Map<String, Any?>)?.get("template") as? Map<String, Any?>
            val type = template?.get("templateType") as? String
            addMessage(
                c,
                Message(
                    newId(), c.id, true, template?.get("body") as? String, null, assistant.id, emptyList(),
                    template?.takeIf { type != null && type != Wire.TEMPLATE_TEXT }?.let { Template(newId(), it) },
                    initial["lang"] as? String, initial["directionType"] as? String,
                )
            )
        }
    }
    val sent = postCustomerMessage(r, c).also { it.lastDeflection = r.json["lastDeflection"] as? Map<String, Any?> }
    if (c.inAssistantMode) {
        val step = assistant.replies.getOrNull(c.assistantReplies++)
        if (step == null) {
            endAssistant(c.id)
        } else {
            addMessage(c, Message(newId(), c.id, true, step.body, null, assistant.id, emptyList(), step.template?.let { Template(newId(), it, step.articleIds) }, kbDefaultLang))
        }
    }
    return sent
}

private fun ChatService.upload(r: Request, a: Attachment): Map<String, Any?> {
    val parts = multipart(r)
    val fields = parts.filterKeys { it != "file" }.mapValues { String(it.value.second) }
    if (fields["key"] != a.uploadKey || fields["signature"] != digest(secret + a.uploadKey)) throw HttpError(403, "upload fields do not match the slot")
    val file = parts["file"]?.second ?: throw HttpError(400, "no file part")
    if (file.size.toLong() != a.contentLength) throw HttpError(400, "file has ${file.size} bytes, ${a.contentLength} were announced")
    a.bytes = file
    a.updatedAt = System.currentTimeMillis()
    return mapOf("key" to a.uploadKey)
}

/** Parts of a multipart/form-data body by name: (file name, bytes). */
private fun multipart(r: Request): Map<String, Pair<String?, ByteArray>> {
    val boundary = r.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
        ?: throw HttpError(400, "multipart body expected")
    val text = String(r.body, Charsets.ISO_8859_1)
    return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { part ->
        val head = part.substringBefore("\r\n\r\n")
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: throw HttpError(400, "part without a name")
        name to (Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) to content.toByteArray(Charsets.ISO_8859_1))
    }
}

@Suppress("UNCHECKED_CAST")
private fun describeCustomer(customer: Customer, body: Map<String, Any?>): Map<String, Any?> {
    (body["emails"] as? List<Map<String, Any?>>)?.mapNotNull { it["email"] as? String }?.let {
        customer.emails.addAll(it - customer.emails.toSet())
        customer.email = customer.email ?: it.firstOrNull()
    }
    (body["phones"] as? List<Map<String, Any?>>)?.mapNotNull { it["phone"] as? String }?.let { customer.phones.addAll(it - customer.phones.toSet()) }
    (body["socials"] as? List<Map<String, Any?>>)?.let { customer.socials.addAll(it) }
    (body["custom"] as? Map<String, Any?>)?.let { customer.custom.putAll(it) }
    return doc(res("customer", customer.id, mapOf("emails" to customer.emails, "phones" to customer.phones, "custom" to customer.custom.toMap())))
}

@Suppress("UNCHECKED_CAST")
private fun ChatService.submitSatisfaction(r: Request): SatisfactionResponse {
    val response = satisfactionResponses[r.params["satisfactionId"]]
        ?.takeIf { conversations[it.conversationId]?.customerId == r.token.customerId } ?: throw HttpError(404, "no satisfaction response")
    val form = satisfactionForms.getValue(response.formId)
    val rating = (r.json["rating"] as? Number)?.toInt()
    if (rating != null && rating !in 1..form.options) throw HttpError(400, "rating must be 1..${form.options}")
    val answers = (r.json["answers"] as? List<Map<String, Any?>>).orEmpty()
    answers.forEach { a -> if (form.questions.none { it.id == a["id"] }) throw HttpError(400, "no question ${a["id"]}") }
    rating?.let { response.rating = it }
    if (answers.isNotEmpty()) response.answers = answers
    response.status = if (response.answers.isEmpty()) Wire.SATISFACTION_RATED else Wire.SATISFACTION_COMMENTED
    response.submittedAt = System.currentTimeMillis()
    return response
}
