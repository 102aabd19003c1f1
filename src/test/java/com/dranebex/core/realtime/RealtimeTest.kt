/*
 * Runs the core library under Robolectric against ChatService and PubNubHub, covering live agent
 * messages, typing, delivery marks at start-up, read receipts and unread counts, device tokens,
 * presence, ended conversations and denied access. Before each test, PubNubHub is reset, the
 * library is started and a proxy listener is registered that records each callback as a
 * colon-joined string. Service-side actions are followed by settle, which waits for PubNubHub to
 * be idle and then drains the main looper. The assertions then look at provider values, the
 * recorded events, the service's stored messages and PubNubHub's channels.
 */
package com.dranebex.core.realtime

import android.content.Context
import android.os.Looper
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.exception.KusAuthorizationException
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.startLibrary
import com.dranebex.stopStandIn
import com.pubnub.api.hub.PubNubHub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.chatservice.ChatService
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var service: ChatService
    private lateinit var provider: KusChatProvider
    private val events = CopyOnWriteArrayList<String>()
    private val recorder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(KusChatListener::class.java)) { proxy, method, args ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            "toString" -> "recorder"
            else -> events.add(listOf(method.name).plus(args.map { (it as? KusConversation)?.id ?: (it as? KusChatMessage)?.body ?: it }).joinToString(":")).let { null }
        }
    } as KusChatListener

    @Before
    fun start() {
        // The reset comes before the service and core start, so each test begins with no channels,
        // messages, actions or registrations left from earlier tests.
        PubNubHub.reset()
        service = ChatService()
        startCore()
    }

    @After
    fun stop() = stopStandIn(service)

    /**
     * Also called in the middle of a test to restart the core. It fetches the provider again and
     * adds the recorder again.
     */
    private fun startCore() {
        startLibrary(service, core = true)
        provider = KusServiceLocator.getChatProvider(context)
        provider.addChatListener(recorder)
    }

    /**
     * PubNub work must finish before the main looper is drained, because it may post callbacks to
     * that looper. The test fails if awaitIdle returns false.
     */
    private fun settle() {
        assertTrue(PubNubHub.awaitIdle())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun customerId() = KusServiceLocator.provideTrackingTokenRepository(context).getToken()!!.customerId!!

    private fun token() = KusServiceLocator.provideTrackingTokenRepository(context).getToken()!!.token

    /**
     * For example channel("ext-convo", c) gives
     * ext-convo-<orgId>.cust-<customerId>.convo-<conversation id>.
     */
    private fun channel(prefix: String, c: KusConversation) = "$prefix-${service.orgId}.cust-${customerId()}.convo-${c.id}"

    private fun newConversation(text: String = "Hello") = com.dranebex.newConversation(text).also { settle() }

    @Test
    fun c4AgentMessageArrivesLiveAndReachesListeners() {
        val c = newConversation()
        val reply = service.agentReply(c.id, "How can I help?")
        settle()

        val shown = (provider.observeChatMessages(c.id).value as KusResult.Success).data.filterIsInstance<KusChatMessage>()
        assertEquals(listOf("Hello", "How can I help?"), shown.map { it.body })
        assertEquals(KusChatMessageDirection.AGENT, shown.last().direction)
        assertEquals(service.defaultAgent.displayName, shown.last().sentByUser?.displayName)
        assertTrue("onChatMessageReceived:${c.id}:How can I help?" in events)
        assertTrue(events.any { it.startsWith("onAgentJoined:${c.id}") })
        // A received agent message is marked delivered on the service and leaves exactly one
        // delivery action on the conversation's channel.
        assertTrue(service.messages(c.id).single { it.id == reply.id }.delivered)
        assertEquals(listOf("delivery"), PubNubHub.messageActions(channel("ext-convo", c)).map { it.type })
    }

    @Test
    fun c4TypingShownAndSignalled() {
        val c = newConversation()
        service.agentTyping(c.id)
        settle()
        val typing = provider.observeTypingIndicator(c.id).value!!
        assertEquals(service.defaultAgent.id, typing.userId)
        assertEquals(KusTypingStatus.AGENT_TYPING_STARTED, typing.status)

        // sendTypingStatus suspends, so it is run with runBlocking.
        assertTrue(runBlocking { provider.sendTypingStatus(c.id, KusTypingStatus.CUST_TYPING_STARTED) } is KusResult.Success)
        settle()
        assertEquals("cust_typing_started", service.customerTyping(c.id))
        // Signalling that the customer is typing leaves the agent typing indicator unchanged.
        assertEquals(typing, provider.observeTypingIndicator(c.id).value)
    }

    @Test
    fun c1StartUpMarksUndeliveredAgentMessages() {
        val c = newConversation()
        // After resetPubnub, both replies arrive unseen and stay undelivered, which the next
        // assertion confirms.
        KusServiceLocator.providePubnubService(context).resetPubnub()
        service.agentReply(c.id, "One")
        service.agentReply(c.id, "Two")
        settle()
        assertTrue(service.messages(c.id).none { it.delivered })

        // Restarting the core marks every earlier agent message as delivered, leaving one action
        // per message, two in all.
        startCore()
        settle()
        assertTrue(service.messages(c.id).filter { it.fromAgent }.all { it.delivered })
        assertEquals(2, PubNubHub.messageActions(channel("ext-convo", c)).size)
    }

    @Test
    fun c3ReadReceiptsAndUnreadCountsPerConversation() {
        val a = newConversation("A")
        val b = newConversation("B")
        runBlocking {
            provider.markRead(a.id)
            provider.markRead(b.id)
        }
        // markRead publishes exactly one read event on each conversation's meta channel, and only
        // a's is checked here.
        val receipt = PubNubHub.messages(channel("ext-meta-convo", a)).single().message.asJsonObject
        assertEquals("read", receipt["eventType"].asString)

        service.agentReply(a.id, "1")
        service.agentReply(a.id, "2")
        service.agentReply(b.id, "3")
        settle()
        // The total across conversations is 2 + 1 = 3. After a is read it drops to b's 1.
        assertEquals(3, provider.observeUnreadCount().value)
        assertEquals("onUnreadCountChange:${a.id}:2", events.last { it.startsWith("onUnreadCountChange:${a.id}") })
        assertEquals("onUnreadCountChange:${b.id}:1", events.last { it.startsWith("onUnreadCountChange:${b.id}") })

        runBlocking { provider.markRead(a.id) }
        settle()
        assertEquals(1, provider.observeUnreadCount().value)
    }

    @Test
    fun c11DeviceTokenRegisteredReplacedAndDeregistered() {
        val pubnub = KusServiceLocator.providePubnubService(context)
        val push = setOf("ext-push-${service.orgId}.cust-${customerId()}")
        assertTrue(runBlocking { pubnub.registerDeviceToken("device-1") } is KusResult.Success)
        assertEquals(push, PubNubHub.pushChannels("device-1"))

        // Registering a second token moves the push channel off device-1.
        runBlocking { pubnub.registerDeviceToken("device-2") }
        assertEquals(emptySet<String>(), PubNubHub.pushChannels("device-1"))
        assertEquals(push, PubNubHub.pushChannels("device-2"))

        // Deregistering leaves no push registration for any device.
        assertTrue(runBlocking { pubnub.deregisterDeviceForPushNotifications() } is KusResult.Success)
        assertTrue(PubNubHub.pushRegistrations().isEmpty())
    }

    @Test
    fun c12PresenceFollowsTheApp() {
        val presence = "shrd-cust-${service.orgId}.cust-${customerId()}"
        // Going online adds the customer id as the only occupant of the presence channel, and
        // going offline removes it.
        provider.sendPresenceActivity(KusPresenceEvent.ONLINE)
        assertEquals(setOf(customerId()), PubNubHub.occupants(presence))
        provider.sendPresenceActivity(KusPresenceEvent.OFFLINE)
        assertTrue(PubNubHub.occupants(presence).isEmpty())
    }

    @Test
    fun conversationEndedByAgentIsSeenAsEnded() {
        val c = newConversation()
        assertTrue(c.id in provider.observeActiveConversationIds().value!!)
        service.endConversation(c.id)
        settle()
        assertTrue("onConversationEnded:${c.id}" in events)
        assertTrue(runBlocking { provider.getConversation(c.id) }.dataOrNull!!.isConversationClosed())
        assertFalse(c.id in provider.observeActiveConversationIds().value!!)
    }

    @Test
    fun deniedAccessBecomesAuthorizationException() {
        val c = newConversation()
        // After the service expires the token, the next request fails with
        // KusAuthorizationException inside a KusResult.Error.
        service.expireToken(token())
        val result = runBlocking { provider.sendTypingStatus(c.id, KusTypingStatus.CUST_TYPING_STARTED) }
        assertTrue((result as KusResult.Error).exception is KusAuthorizationException)
    }
}
