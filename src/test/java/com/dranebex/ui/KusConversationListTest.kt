/*
 * Drives the conversation list screen of KusChatActivity under Robolectric against ChatService,
 * checking the rows, empty and disabled states, the button text outside business hours, offline
 * handling, pull to refresh, opening from extras, and rejected API keys. Each test first calls
 * init, optionally with options or another key, and open then launches the activity and waits
 * until the nav controller has a destination. rows reads each visible RecyclerView child as title,
 * preview, time and unread count, reading a hidden view as an empty string. waitFor keeps checking
 * until the screen reaches the expected state.
 */
package com.dranebex.ui

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dranebex.app
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusResult
import com.dranebex.launchStarted
import com.dranebex.navHost
import com.dranebex.newConversation
import com.dranebex.startLibrary
import com.dranebex.stopStandIn
import com.dranebex.ui.activities.KusChatActivity
import com.dranebex.view
import com.dranebex.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.chatservice.ChatService

@RunWith(RobolectricTestRunner::class)
class KusConversationListTest {
    private val service = ChatService()
    private lateinit var activity: KusChatActivity

    @After
    fun stop() = stopStandIn(service)

    /**
     * Returns startLibrary's result, which the last test checks for KusResult.Error.
     */
    private fun init(options: DranebexOptions? = null, key: String = service.apiKey()) = startLibrary(service, key, options)

    private fun open(extras: Bundle? = null) {
        Dranebex.getInstance().open()
        activity = launchStarted(extras)
        waitFor("start screen") { destination() != null }
    }

    private fun destination() = activity.navHost().navController.currentDestination?.id

    private fun <T : View> view(id: Int): T = activity.view(id)

    private fun shown(id: Int) = view<View>(id).isShown

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Column indexes: 0 title, 1 preview, 2 time, 3 unread count. A hidden count shows as ""
     * rather than a stale number.
     */
    private fun rows(): List<List<String>> {
        val list = view<RecyclerView>(R.id.rv_conversation)
        return (0 until list.childCount).map { i ->
            listOf(R.id.tv_title, R.id.tv_preview, R.id.tv_time, R.id.tv_unread_count).map { id ->
                list.getChildAt(i).findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else "" }
            }
        }
    }

    @Test
    fun listShowsConversationsWithPreviewTimeAndUnreadCount() {
        init()
        val id = newConversation("Where is my order?").id
        service.agentReply(id, "It ships today")
        // Marking the conversation read before opening means the later count of "2" covers only
        // the two replies sent after it.
        runBlocking { DranebexCore.instance.kusChatProvider().markRead(id) }
        open()
        assertEquals(R.id.kusConversationFragment, destination())
        waitFor("the conversation") { rows().size == 1 }
        assertEquals("It ships today", rows().single()[1])
        assertTrue(rows().single()[2].isNotBlank())
        assertEquals("Support", text(R.id.title))
        assertEquals("Hi! How can we help?", text(R.id.greeting))
        assertTrue(shown(R.id.btn_new_conversation))
        assertTrue(!shown(R.id.empty_chat_view))

        service.agentReply(id, "Tracking number")
        service.agentReply(id, "follows")
        // The list updates live: the preview becomes the latest body and the count rises to 2
        // without any reopening.
        waitFor("live preview and unread count") { rows().single().let { it[1] == "follows" && it[3] == "2" } }
    }

    @Test
    fun emptyStateCreateButtonOpensANewChat() {
        init()
        open()
        waitFor("empty state") { shown(R.id.empty_chat_view) }
        assertEquals("New conversation", text(R.id.btn_create_conversation))
        assertTrue(!shown(R.id.btn_new_conversation))
        view<View>(R.id.btn_create_conversation).performClick()
        waitFor("chat screen") { destination() == R.id.kusChatFragment }
    }

    @Test
    fun buttonLeavesAMessageOutsideBusinessHoursAndHidesByOption() {
        // Every day's hours are emptied, so the schedule has no open range and the button changes
        // to leaving a message.
        service.schedule().hours.keys.forEach { service.schedule().hours[it] = emptyList() }
        init()
        newConversation()
        open()
        waitFor("leave a message") { text(R.id.btn_new_conversation) == "Leave a message" }

        // The activity is finished and the library started again with the option that hides the
        // new-conversation button.
        activity.finish()
        init(DranebexOptions.Builder().hideNewConversationButton(true).build())
        open()
        waitFor("list") { rows().size == 1 }
        assertTrue(!shown(R.id.btn_new_conversation))
    }

    @Test
    fun offlineBannerAndRetryRefetch() {
        init()
        newConversation()
        // With the service offline, fetching fails, so the no-network view appears in place of the
        // list.
        service.offline = true
        open()
        waitFor("no network view") { shown(R.id.no_network_view) }

        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Clearing the active network and telling each registered callback that network 1 was lost
        // makes the app see the connection drop. The banner appears and the new-conversation
        // button is disabled.
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        waitFor("offline banner") { shown(R.id.conversation_offline_banner) }
        assertTrue(!view<View>(R.id.btn_new_conversation).isEnabled)

        service.offline = false
        view<View>(R.id.retry_conversation).performClick()
        waitFor("list after retry") { rows().size == 1 && !shown(R.id.no_network_view) }
    }

    @Test
    fun pullToRefreshFetchesNewConversations() {
        init()
        open()
        waitFor("empty state") { shown(R.id.empty_chat_view) }
        newConversation()
        val swipe = view<SwipeRefreshLayout>(R.id.conversation_list_swipe_refresh)
        // Reflection reads SwipeRefreshLayout's private mListener so a refresh can be started
        // without a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        waitFor("refreshed list") { rows().size == 1 && !swipe.isRefreshing }
    }

    @Test
    fun extrasOpenTheirConversationOnce() {
        init()
        val id = newConversation().id
        // The extras name the conversation to open. After going back, the list stays on screen, so
        // the extras are not applied a second time.
        open(Bundle().apply { putInt("pushNotificationId", 7); putString("openConversationWithId", id) })
        waitFor("chat screen") { destination() == R.id.kusChatFragment }
        activity.onBackPressed()
        waitFor("list") { rows().size == 1 }
        assertEquals(R.id.kusConversationFragment, destination())
    }

    @Test
    fun disabledScreenWhenChatIsOff() {
        service.settings.enabled = false
        init()
        open()
        assertEquals(R.id.kusDisabledFragment, destination())
        waitFor("disabled message") { shown(R.id.chat_disabled) }
    }

    @Test
    fun rejectedKeyReachesTheListenerAsAnError() {
        // A key carrying the org.admin role is rejected, and so is a malformed string. Both come
        // back as KusResult.Error.
        val result = init(key = ChatService.apiKeyFor(service.orgId, service.orgName, listOf("org.admin")))
        assertTrue(result is KusResult.Error)
        assertTrue(init(key = "not-a-key") is KusResult.Error)
    }
}
