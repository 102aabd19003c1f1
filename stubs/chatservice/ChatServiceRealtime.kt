// Stand-in for the chat service's realtime side: what it publishes to the realtime hub (messages,
// signals, channel groups, access grants).
package stubs.chatservice

interface Realtime {
    fun publish(channel: String, message: Map<String, Any?>, store: Boolean = true)
    fun signal(channel: String, message: String, publisher: String)
    fun addToGroup(group: String, channels: List<String>)
    fun grant(authKey: String, channels: List<String>, groups: List<String>)

    companion object {
        val NONE = object : Realtime {
            override fun publish(channel: String, message: Map<String, Any?>, store: Boolean) = Unit
            override fun signal(channel: String, message: String, publisher: String) = Unit
            override fun addToGroup(group: String, channels: List<String>) = Unit
            override fun grant(authKey: String, channels: List<String>, groups: List<String>) = Unit
        }
    }
}
