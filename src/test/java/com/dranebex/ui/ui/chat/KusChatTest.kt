package com.dranebex.ui.ui.chat

import android.view.View
import android.widget.TextView
import com.dranebex.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KusChatTest : KusChatTestBase() {

    @Test
    fun newConversationSendsItsFirstMessageAndAgentRepliesLive() {
        openNewChat()
        send("Where is my order?")
        waitFor("first message") { rows() == listOf("Where is my order?") }
        assertEquals(listOf("Where is my order?"), service.messages(conversationId()).map { it.body })

        service.agentTyping(conversationId())
        waitFor("agent typing") { rows().last() == "typing" }
        service.agentReply(conversationId(), "It ships today")
        waitFor("agent reply, typing gone") { rows() == listOf("Where is my order?", "It ships today") }
    }

    @Test
    fun failedSendIsShownAndRetried() {
        openNewChat()
        send("Hello")
        waitFor("first message") { rows() == listOf("Hello") }
        service.failNext("c/v1/chat/messages")
        send("Are you there?")
        waitFor("failed message") { rows() == listOf("Hello", "failed: Are you there?") }

        view<androidx.recyclerview.widget.RecyclerView>(R.id.rv_chat).getChildAt(1).performClick()
        waitFor("sent on retry") { rows() == listOf("Hello", "Are you there?") }
        assertEquals(listOf("Hello", "Are you there?"), service.messages(conversationId()).map { it.body })
    }

    @Test
    fun offHoursShowsTheOffHoursText() {
        service.schedule().hours.keys.forEach { service.schedule().hours[it] = emptyList() }
        openNewChat()
        waitFor("off-hours text") { view<TextView>(R.id.waiting).text == service.settings.offhoursMessage }
        assertEquals("Leave a message", view<TextView>(R.id.et_type_message).hint)
    }

    @Test
    fun offlineDisablesSending() {
        goOffline()
        openNewChat()
        waitFor("offline banner") { view<View>(R.id.offline_banner).isShown }
        assertFalse(view<View>(R.id.et_type_message).isShown)
    }
}
