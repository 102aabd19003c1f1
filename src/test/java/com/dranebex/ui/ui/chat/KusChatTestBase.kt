/*
 * Shared base for chat screen tests. It gives each test a fresh ChatService, opens a new chat the
 * way a user would, and reads the chat as a list of strings. openNewChat must run before view,
 * rows, navHost, send or conversationId, since activity is lateinit and set only there. waitFor
 * lays out the activity before every condition check, so conditions see current views, and the
 * service is stopped after every test.
 */
package com.dranebex.ui.ui.chat

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.app
import com.dranebex.laidOut
import com.dranebex.launchStarted
import com.dranebex.navHost
import com.dranebex.startLibrary
import com.dranebex.stopStandIn
import com.dranebex.ui.Dranebex
import com.dranebex.ui.R
import com.dranebex.ui.activities.KusChatActivity
import org.junit.After
import org.robolectric.Shadows.shadowOf
import stubs.chatservice.ChatService

/**
 * Starts the library as the app does, against the chat service stand-in, and reads the chat screen.
 */
abstract class KusChatTestBase {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own service.
     */
    protected val service = ChatService()
    protected lateinit var activity: KusChatActivity

    @After
    fun stop() = stopStandIn(service)

    /**
     * Once the activity exists it is laid out before each check, so RecyclerView children match
     * the latest data; the current rows are passed along as text.
     */
    protected fun waitFor(what: String, condition: () -> Boolean) =
        com.dranebex.waitFor(what, { "rows: ${rows()}" }) { if (::activity.isInitialized) activity.laidOut(); condition() }

    /**
     * A null active network makes connectivity checks report no connection.
     */
    protected fun goOffline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .setActiveNetworkInfo(null)

    /** Init, open, and a tap on the empty list's create button: a new chat. */
    protected fun openNewChat() {
        startLibrary(service)
        Dranebex.getInstance().open()
        activity = launchStarted()
        // The test waits until the create button is shown on the empty list before clicking it.
        waitFor("empty list") { view<View>(R.id.btn_create_conversation).isShown }
        view<View>(R.id.btn_create_conversation).performClick()
        waitFor("chat screen") { navHost().navController.currentDestination?.id == R.id.kusChatFragment }
    }

    protected fun navHost() = activity.navHost()

    /**
     * The primary navigation fragment is the current destination's fragment; !! fails when none is
     * showing.
     */
    protected fun fragment(): Fragment = navHost().childFragmentManager.primaryNavigationFragment!!

    protected fun <T : View> view(id: Int): T = fragment().requireView().findViewById(id)

    protected fun send(text: String) {
        view<EditText>(R.id.et_type_message).setText(text)
        view<View>(R.id.btn_send_message).performClick()
    }

    /** Each row of the chat as text: a message's text, "typing", "failed: text", or a row's own text. */
    protected fun rows(): List<String> {
        val list = view<RecyclerView>(R.id.rv_chat)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            val message = row.findViewById<TextView>(R.id.tv_message)?.takeIf { it.isShown }?.text
            // The order of checks decides the label: typing first, then a shown failed marker, a
            // shown image, message text, a row that is itself a TextView, and finally the row's
            // class name.
            when {
                row.findViewById<View>(R.id.dot_indicator) != null -> "typing"
                row.findViewById<View>(R.id.tv_failed)?.isShown == true -> "failed: $message"
                row.findViewById<View>(R.id.iv_image)?.isShown == true -> "image"
                message != null -> message.toString()
                row is TextView -> row.text.toString()
                else -> row.javaClass.simpleName
            }
        }
    }

    protected fun conversationId() = service.conversation("last").id
}
