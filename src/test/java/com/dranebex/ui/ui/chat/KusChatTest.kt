/*
 * Core chat screen tests: sending and receiving with typing indicators, out-of-order completion of
 * message conversions, failed sends and retry, off-hours text, and offline state. Every test uses
 * KusChatTestBase to start the library, open a new chat and read the rendered rows. The conversion
 * test builds its own KusChatViewModel with a dispatcher it controls, so conversion work can be
 * held back and then released in a chosen order.
 */
package com.dranebex.ui.ui.chat

import android.view.View
import android.widget.TextView
import com.dranebex.app
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.CoroutineContext

@RunWith(RobolectricTestRunner::class)
class KusChatTest : KusChatTestBase() {

    @Test
    fun newConversationSendsItsFirstMessageAndTypingAndRepliesGoBothWays() {
        openNewChat()
        send("Where is my order?")
        waitFor("first message") { rows() == listOf("Where is my order?") }
        // The service side must hold the message exactly once.
        assertEquals(listOf("Where is my order?"), service.messages(conversationId()).map { it.body })

        service.agentTyping(conversationId())
        // While the agent types, the last row is the typing indicator; the reply must then take
        // its place.
        waitFor("agent typing") { rows().last() == "typing" }
        service.agentReply(conversationId(), "It ships today")
        waitFor("agent reply, typing gone") { rows() == listOf("Where is my order?", "It ships today") }

        // Setting the text without sending is enough for the service to record the customer as
        // typing.
        view<android.widget.EditText>(R.id.et_type_message).setText("Than")
        waitFor("customer typing") { service.customerTyping(conversationId()) == "cust_typing_started" }
    }

    @Test
    fun anOlderConversionFinishingLastLeavesTheNewerMessages() {
        openNewChat()
        send("Hello")
        waitFor("first message") { rows() == listOf("Hello") }
        val held = mutableListOf<Runnable>()
        var hold = false
        // While hold is false, blocks go on to Dispatchers.Default; once it is true, each block
        // dispatched here is parked in held. The held list is also the lock guarding hold.
        val conversions = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) =
                synchronized(held) { if (hold) held += block else Dispatchers.Default.dispatch(context, block) }
        }
        // Built from the same locator dependencies the screen uses, except conversions, so only
        // this model's conversions can be held.
        val model = KusChatViewModel(conversationId(), null, KusUiServiceLocator.chatProvider(),
            KusUiServiceLocator.provideChatMessageRepository(), KusUiServiceLocator.provideKbRepository(), conversions,
            KusUiServiceLocator.provideNetworkLiveData(app))
        // The empty observer keeps chatUiData active so its value updates.
        model.chatUiData.observeForever {}
        val texts = { model.chatUiData.value?.messages.orEmpty().map { it.message } }
        waitFor("the model's messages") { texts() == listOf("Hello") }

        hold = true
        service.agentReply(conversationId(), "One")
        // The screen already shows One because its own model does not use this dispatcher, while
        // this model's conversion for it sits in held.
        waitFor("one held") { rows().last() == "One" && synchronized(held) { held.isNotEmpty() } }
        service.agentReply(conversationId(), "Two")
        waitFor("two held") { rows().last() == "Two" }
        // hold is switched off inside the same lock that splits the list, so no block can be
        // parked after the split.
        val (older, newest) = synchronized(held) { hold = false; held.dropLast(1) to held.last() }
        // The newest conversion runs first, producing the list that already contains One and Two.
        newest.run()
        waitFor("the newer list") { texts() == listOf("Hello", "One", "Two") }
        // the oldest conversion, started before "Two" arrived, finishes last
        older.reversed().forEach { it.run(); waitFor("its result") { true } }
        // After every older conversion has finished, the newer list must still be the one shown.
        assertEquals(listOf("Hello", "One", "Two"), texts())
    }

    @Test
    fun failedSendIsShownAndRetried() {
        openNewChat()
        send("Hello")
        waitFor("first message") { rows() == listOf("Hello") }
        // Only the next request on the messages path fails, so Hello stays sent and the second
        // message fails.
        service.failNext("c/v1/chat/messages")
        send("Are you there?")
        waitFor("failed message") { rows() == listOf("Hello", "failed: Are you there?") }

        // Tapping the failed row at index 1 retries it, and afterwards the service must hold each
        // message exactly once.
        view<androidx.recyclerview.widget.RecyclerView>(R.id.rv_chat).getChildAt(1).performClick()
        waitFor("sent on retry") { rows() == listOf("Hello", "Are you there?") }
        assertEquals(listOf("Hello", "Are you there?"), service.messages(conversationId()).map { it.body })
    }

    @Test
    fun offHoursShowsTheOffHoursText() {
        // Every day's hours are emptied, leaving no open time, so the chat opens off hours.
        service.schedule().hours.keys.forEach { service.schedule().hours[it] = emptyList() }
        openNewChat()
        waitFor("off-hours text") { view<TextView>(R.id.waiting).text == service.settings.offhoursMessage }
        // The input hint changes along with the waiting text.
        assertEquals("Leave a message", view<TextView>(R.id.et_type_message).hint)
    }

    @Test
    fun offlineDisablesSending() {
        // Going offline before the chat opens means the screen starts without a network.
        goOffline()
        openNewChat()
        waitFor("offline banner") { view<View>(R.id.offline_banner).isShown }
        assertFalse(view<View>(R.id.et_type_message).isShown)
    }
}
