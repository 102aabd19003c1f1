// Stand-in for the chat service's agent desk and admin console, as one-line text commands (the
// app's start command passes the lines it reads from standard input).
package stubs.chatservice

/**
 * `agent reply <conversationId> <text>`, `agent quick-replies <id> <text> | <option> | ...`,
 * `agent list <id> <text> | <item> | ...`, `agent mll <id> <text> | <a/b> | <a/c> ...`,
 * `agent deflect <id> <text> | <followup> | <articleId> ...`, `agent typing <id> [on|off]`,
 * `agent end <id> [reason]`, `agent reopen <id>`, `agent csat <id>`, `agent merge <sourceId> <targetId>`,
 * `service offline on|off`, `service fail <path> [times] [status]`, `service conversations`,
 * `service messages <id>`, `service holiday <name> <startIso> <endIso>`, `service hours <day> <fromMinute> <toMinute>`,
 * `service timezone <zone>`, `service set <setting> <value>`, `service article <title> | <html body>`.
 * `last` stands for the newest conversation id.
 */
class ChatServiceCommands(private val service: ChatService) {

    fun run(line: String): String {
        val words = line.trim().split(Regex("\\s+"), limit = 4)
        val rest = words.getOrElse(3) { "" }
        return try {
            when (words.getOrNull(0) to words.getOrNull(1)) {
                "agent" to "reply" -> sent(service.agentReply(id(words), rest))
                "agent" to "quick-replies" -> with(bars(rest)) { sent(service.agentQuickReplies(id(words), first(), drop(1))) }
                "agent" to "list" -> with(bars(rest)) { sent(service.agentList(id(words), first(), drop(1).map { ListItem(it) })) }
                "agent" to "mll" -> with(bars(rest)) { sent(service.agentMultiLevelList(id(words), first(), tree(drop(1)))) }
                "agent" to "deflect" -> with(bars(rest)) { sent(service.agentKbDeflection(id(words), first(), drop(2), get(1))) }
                "agent" to "typing" -> service.agentTyping(id(words), rest != "off").let { "typing ${if (rest == "off") "ended" else "started"}" }
                "agent" to "end" -> "ended ${service.endConversation(id(words), rest.ifBlank { "Resolved by agent" }).id}"
                "agent" to "reopen" -> "reopened ${service.reopenConversation(id(words)).id}"
                "agent" to "csat" -> "satisfaction form ${service.sendSatisfactionForm(id(words)).id}"
                "agent" to "merge" -> "merged into ${service.mergeConversation(id(words), service.conversation(rest).id).id}"
                "service" to "offline" -> { service.offline = words.getOrNull(2) != "off"; "offline ${service.offline}" }
                "service" to "fail" -> {
                    val args = rest.split(" ")
                    service.failNext(words[2], args.getOrNull(0)?.toIntOrNull() ?: 1, args.getOrNull(1)?.toIntOrNull() ?: 500)
                    "failing ${words[2]}"
                }
                "service" to "conversations" -> synchronized(service.lock) {
                    service.conversations.values.joinToString("\n") { "${it.id} ${if (it.closed) "ended" else "open"} ${it.preview.orEmpty()}" }
                }
                "service" to "messages" -> service.messages(id(words)).joinToString("\n") {
                    "${it.id} ${if (it.fromAgent) "agent" else "customer"}: ${it.body.orEmpty()} ${it.attachmentIds}"
                }
                "service" to "holiday" -> {
                    val (name, start, end) = "${words[2]} $rest".split(" ")
                    service.schedule().holidays += Holiday(name, java.time.Instant.parse(start).toEpochMilli(), java.time.Instant.parse(end).toEpochMilli())
                    "holiday $name"
                }
                "service" to "hours" -> {
                    val (from, to) = rest.split(" ").map { it.toInt() }
                    service.schedule().hours[words[2].toInt()] = listOf(listOf(from, to))
                    "hours ${words[2]}: $from-$to"
                }
                "service" to "timezone" -> { service.schedule().timezone = words[2]; "timezone ${words[2]}" }
                "service" to "set" -> { setting(words[2], rest); "${words[2]} = $rest" }
                "service" to "article" -> with(bars("${words.getOrElse(2) { "" }} $rest")) { "article ${service.addArticle(first(), getOrElse(1) { "" }).id}" }
                else -> "unknown command: $line"
            }
        } catch (e: Exception) {
            "error: ${e.message}"
        }
    }

    private fun id(words: List<String>) = service.conversation(words.getOrNull(2) ?: "last").id

    private fun bars(text: String) = text.split("|").map { it.trim() }

    private fun sent(m: Message) = "sent ${m.id}"

    private fun tree(paths: List<String>): MllNode {
        fun build(prefix: String, name: String, depth: Int): MllNode {
            val below = paths.map { it.split("/") }.filter { it.size > depth + 1 && it.take(depth + 1).joinToString("/") == prefix }
            return MllNode(prefix, name, below.map { it[depth + 1] }.distinct().map { build("$prefix/$it", it, depth + 1) })
        }
        val roots = paths.map { it.substringBefore("/") }.distinct()
        return MllNode("root", "root", roots.map { build(it, it, 0) })
    }

    private fun setting(name: String, value: String) = with(service.settings) {
        when (name) {
            "enabled" -> enabled = value.toBoolean()
            "teamName" -> teamName = value
            "greeting" -> greeting = value
            "waitMessage" -> waitMessage = value
            "offhoursMessage" -> offhoursMessage = value
            "noHistory" -> noHistory = value.toBoolean()
            "closableChat" -> closableChat = value.toBoolean()
            "singleSessionChat" -> singleSessionChat = value.toBoolean()
            else -> extra[name] = value
        }
    }
}
