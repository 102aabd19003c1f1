/*
 * Tests for the interactive templates an agent or assistant sends, and for the customer's answers:
 * quick replies, lists, multi-level lists, article deflection, satisfaction forms and merge links.
 * Each test has ChatService push a template into the open chat and taps the rendered choice by its
 * visible text. It then compares the last message the service stored as a body and payload pair.
 * startChat gives most tests an existing conversation by sending a first message and waiting until
 * it shows.
 */
package com.dranebex.ui.ui.chat

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.find
import com.dranebex.newConversation
import com.dranebex.tap
import com.dranebex.ui.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.chatservice.AssistantStep
import stubs.chatservice.ListItem
import stubs.chatservice.MllNode
import stubs.chatservice.Templates

@RunWith(RobolectricTestRunner::class)
class KusChatTemplatesTest : KusChatTestBase() {

    /**
     * Pairs the newest stored message's body with its payload, so one comparison checks both the
     * shown answer and the value the service receives.
     */
    private fun lastSent() = service.messages(conversationId()).last().let { it.body to it.payload }

    /**
     * Sending "Hi" gives the service a conversation, whose id conversationId then reads back.
     */
    private fun startChat(): String {
        openNewChat()
        send("Hi")
        waitFor("first message") { rows() == listOf("Hi") }
        return conversationId()
    }

    @Test
    fun quickReplyAndListChoiceAreSentAsTheCustomersAnswer() {
        val id = startChat()
        service.agentQuickReplies(id, "Did that help?", listOf("Yes", "No"))
        activity.tap("Yes")
        // For a quick reply, body and payload are both the button text.
        waitFor("quick reply sent") { lastSent() == ("Yes" to "Yes") }

        service.agentList(id, "Which colour?", listOf(ListItem("Blue", "blue", "Navy")))
        activity.tap("Blue")
        // A list answer's body joins title and description with " - ", giving "Blue - Navy", while
        // the payload is the item's value "blue".
        waitFor("list choice sent") { lastSent() == ("Blue - Navy" to "blue") }
    }

    @Test
    fun multiLevelListChoiceComesBackAndIsSent() {
        val id = startChat()
        // Orders has one child, Late order, and Billing is a leaf, so tapping Orders must open the
        // next level instead of sending.
        val tree = MllNode("root", "Topics", listOf(MllNode("o", "Orders", listOf(MllNode("l", "Late order"))), MllNode("b", "Billing")))
        service.agentMultiLevelList(id, "What about?", tree)
        activity.tap("Select an option")
        waitFor("sheet") { navHost().navController.currentDestination?.id == R.id.kusMLLBottomSheet }
        // Evaluated on every tap, so each search runs in the sheet view that exists at that
        // moment.
        val sheet = { navHost().childFragmentManager.fragments.last().requireView() }
        activity.tap("Orders", sheet)
        activity.tap("Late order", sheet)
        // The payload is the path of node ids below the root, "o/l" for Orders then Late order;
        // the root's own id is not part of it.
        waitFor("choice sent") { lastSent() == ("Late order" to "o/l") }
        // Once the choice is sent, the sheet is gone and the chat is the current destination
        // again.
        assertEquals(R.id.kusChatFragment, navHost().navController.currentDestination?.id)
    }

    @Test
    fun deflectedArticleVisitIsSentWithTheFollowUp() {
        val article = service.addArticle("Reset your password", "<p>Tap forgot.</p>")
        // The reply carries a deflection template listing the article, and the step's third
        // argument is the article's id.
        service.addAssistant("Bot").replies +=
            AssistantStep("This may help", Templates.deflection("This may help", listOf(article), "Did it answer your question?"), listOf(article.id))
        openNewChat()
        send("Hi")
        waitFor("follow-up text") { find(activity.window.decorView, "Did it answer your question?") != null }
        val articles = view<RecyclerView>(R.id.rv_articles)
        waitFor("article row") { articles.childCount == 1 }
        // Opening the article and coming back is what marks it as visited for the follow-up.
        articles.getChildAt(0).performClick()
        waitFor("article screen") { navHost().navController.currentDestination?.id == R.id.kusArticleFragment }
        activity.onBackPressed()
        // The search is limited to the last chat row because the article title also appears in the
        // articles list.
        activity.tap("Reset your password") { view<RecyclerView>(R.id.rv_chat).let { it.getChildAt(it.childCount - 1) } }
        waitFor("follow-up sent") { lastSent() == ("Reset your password" to article.id) }
        val visits = service.messages(conversationId()).last().lastDeflection!!["articles"] as List<*>
        // Each stored visit has visited as the Double 1.0 and the article's articleId, which is a
        // different field from the article.id used as payload.
        assertEquals(listOf(1.0 to article.articleId), visits.map { (it as Map<*, *>).let { v -> v["visited"] to v["id"] } })
    }

    @Test
    fun ratingAndFollowUpAnswerReachTheService() {
        val id = startChat()
        // The form is sent after the conversation has ended, and the wait needs both the ended row
        // and a "5" rating option.
        service.endConversation(id)
        val response = service.sendSatisfactionForm(id)
        waitFor("ended row and rating") { rows().contains("Chat has ended") && find(activity.window.decorView, "5") != null }
        activity.tap("5")
        waitFor("follow-up question") { navHost().navController.currentDestination?.id == R.id.kusSatisfactionFragment }
        // The rating reaches the service when it is tapped, before any follow-up answer.
        assertEquals(5, response.rating)
        view<EditText>(R.id.et_feedback).setText("Faster replies")
        view<Button>(R.id.btn_submit).performClick()
        // The follow-up must be stored as a single answer map whose "answer" key holds the typed
        // text.
        waitFor("answer stored") { response.answers.singleOrNull()?.get("answer") == "Faster replies" }
        waitFor("back in chat") { navHost().navController.currentDestination?.id == R.id.kusChatFragment }
    }

    @Test
    fun mergedConversationLinkOpensTheTarget() {
        val source = startChat()
        val target = newConversation("Other").id
        service.mergeConversation(source, target)
        waitFor("merged link") { find(activity.window.decorView, "This conversation was merged. Open it") != null }
        activity.tap("This conversation was merged. Open it")
        // The merged-into chat is expected to show both the source's "Hi" and "Other".
        waitFor("target chat") { rows().containsAll(listOf("Hi", "Other")) }
        // The back stack entry's conversationId confirms the screen now holds the target, not the
        // source.
        assertEquals(target, navHost().navController.currentBackStackEntry?.arguments?.getString("conversationId"))
    }
}
