/*
 * Robolectric tests for push token registration, chat push notifications, presence across process
 * background and foreground, and the unread count. Each test runs against a fresh ChatService, and
 * the library is started with it before the test and stopped after. PubNubHub is reset first, so
 * every registration, push channel and presence occupant a test sees comes from that test.
 * KusFcmService is built as a Robolectric service and fed tokens and RemoteMessages directly.
 * Notifications are read back through the shadowed NotificationManager, and presence is read as
 * occupancy of a per-customer channel.
 */
package com.dranebex.ui.fcm

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.dranebex.app
import com.dranebex.core.DranebexCore
import com.dranebex.navHost
import com.dranebex.newConversation
import com.dranebex.startLibrary
import com.dranebex.stopStandIn
import com.dranebex.ui.R
import com.dranebex.ui.activities.KusChatActivity
import com.dranebex.waitFor
import com.google.firebase.messaging.RemoteMessage
import com.pubnub.api.hub.PubNubHub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.chatservice.ChatService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KusPushAndPresenceTest {
    private lateinit var service: ChatService
    /**
     * A getter rather than a stored value, so each access reads DranebexCore.instance as it stands
     * after startLibrary has run in start.
     */
    private val chatProvider get() = DranebexCore.instance.kusChatProvider()

    @Before
    fun start() {
        // Runs before startLibrary so the hub holds no registrations or occupants left by an
        // earlier test; the exact-set checks on registrations depend on it.
        PubNubHub.reset()
        service = ChatService()
        startLibrary(service)
    }

    @After
    fun stop() = stopStandIn(service)

    /**
     * Each call builds and creates a new service object, so a test keeps one and sends every
     * callback to that same instance.
     */
    private fun fcmService() = Robolectric.buildService(KusFcmService::class.java).create().get()

    /**
     * The message carries only the given data pairs; the tests steer the service through the name,
     * conversationId, title and body keys.
     */
    private fun push(vararg data: Pair<String, String>) = RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()

    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun newTokenIsRegisteredOnThePushChannelAndReplacedByTheNext() {
        val fcm = fcmService()
        fcm.onNewToken("token-1")
        // Set equality requires exactly one registered device id, so a missing or extra
        // registration keeps the condition false.
        waitFor("first registration") { PubNubHub.pushRegistrations().map { it.deviceId }.toSet() == setOf("token-1") }
        // The token must be on exactly one push channel, and only its prefix, built from the org
        // id up to "cust-", is checked.
        assertTrue(PubNubHub.pushChannels("token-1").single().startsWith("ext-push-${service.orgId}.cust-"))

        fcm.onNewToken("token-2")
        // The set must hold token-2 alone, so the first token's registration has to be removed and
        // not merely joined by the second.
        waitFor("replacement") { PubNubHub.pushRegistrations().map { it.deviceId }.toSet() == setOf("token-2") }
    }

    @Test
    fun chatPushPostsANotificationThatOpensItsConversationOnce() {
        val id = newConversation().id
        val fcm = fcmService()
        // A push whose name is not the chat message name must post no notification at all.
        fcm.onMessageReceived(push("name" to "payment.done", "body" to "Paid"))
        assertTrue(notifications().isEmpty())

        // The chat push names a conversation, and its title and body become the notification's
        // title and text.
        fcm.onMessageReceived(push("name" to "dranebex.app.chat.message.send", "conversationId" to id, "title" to "Alex", "body" to "It ships today"))
        val notification = notifications().single()
        assertEquals("Alex", shadowOf(notification).contentTitle.toString())
        assertEquals("It ships today", shadowOf(notification).contentText.toString())

        // savedIntent is the Intent wrapped by the notification's PendingIntent, so the
        // destination can be checked without performing the tap.
        val intent: Intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(KusChatActivity::class.java.name, intent.component?.className)
        assertEquals(id, intent.getStringExtra("openConversationWithId"))
        // Launching KusChatActivity with that same intent reproduces what a tap on the
        // notification would start.
        val activity = Robolectric.buildActivity(KusChatActivity::class.java, intent).setup().get()
        val nav = activity.navHost().navController
        waitFor("the conversation") { nav.currentDestination?.id == R.id.kusChatFragment }
        assertEquals(id, nav.currentBackStackEntry?.arguments?.getString("conversationId"))

        // After the chat is popped, the conversation list must be the current destination, which
        // shows the extra did not reopen the chat a second time.
        nav.popBackStack()
        // idleFor runs main-looper work scheduled within the next second, so navigation posted by
        // the pop finishes before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(R.id.kusConversationFragment, nav.currentDestination?.id)
    }

    @Test
    fun backgroundAndForegroundChangePresence() {
        // The channel name joins the org id with the service's only customer; single() fails if
        // the service has none or several.
        val presenceChannel = "shrd-cust-${service.orgId}.cust-${service.customers.keys.single()}"
        val online = { PubNubHub.occupants(presenceChannel).isNotEmpty() }
        // Setting up this initializer as a content provider starts ProcessLifecycleOwner, whose
        // process-level start and stop events the activity lifecycle calls below produce.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "${app.packageName}.lifecycle-process")
        val controller = Robolectric.buildActivity(KusChatActivity::class.java).setup()
        waitFor("online") { online() }

        controller.pause().stop()
        // ProcessLifecycleOwner reports the stop only after a short delay, so the looper is
        // advanced by a second before waiting for the customer to leave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("offline") { !online() }

        // Starting and resuming the same controller brings the process back to the foreground,
        // which must put the customer back among the channel's occupants.
        controller.start().resume()
        waitFor("online again") { online() }
    }

    @Test
    fun unreadCountRisesWithAnAgentMessageAndFallsWhenRead() {
        val id = newConversation().id
        // Marking the conversation read before observing sets a baseline of zero, so the later
        // rise to exactly one can only come from the agent reply.
        runBlocking { chatProvider.markRead(id) }
        val unread = chatProvider.observeUnreadCount()
        // LiveData only stays active while it has an observer, so this empty one keeps value
        // updating for the checks below.
        unread.observeForever { }
        service.agentReply(id, "It ships today")
        waitFor("one unread") { unread.value == 1 }
        runBlocking { chatProvider.markRead(id) }
        waitFor("none unread") { unread.value == 0 }
    }
}
