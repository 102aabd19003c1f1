package com.dranebex.ui.ui.chat

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.KusResult
import com.dranebex.ui.Dranebex
import com.dranebex.ui.R
import com.dranebex.ui.activities.KusChatActivity
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.chatservice.ChatService

/**
 * Starts the library as the app does, against the chat service stand-in, and reads the chat screen.
 */
abstract class KusChatTestBase {
    protected val service = ChatService()
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var activity: KusChatActivity

    @Before
    fun pointAtStandIn() {
        System.setProperty("dranebex.baseUrl", service.baseUrl)
    }

    @After
    fun stop() {
        System.clearProperty("dranebex.baseUrl")
        service.close()
    }

    protected fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (::activity.isInitialized) layout()
            if (runCatching(condition).getOrDefault(false)) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what; rows: ${runCatching { rows() }.getOrNull()}")
    }

    protected fun goOffline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .setActiveNetworkInfo(null)

    /** Init, open, and a tap on the empty list's create button: a new chat. */
    protected fun openNewChat() {
        var result: KusResult<Boolean>? = null
        Dranebex.init(app, service.apiKey(), null) { result = it }
        waitFor("init") { result != null }
        Dranebex.getInstance().open()
        activity = Robolectric.buildActivity(KusChatActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitFor("empty list") { view<View>(R.id.btn_create_conversation).isShown }
        view<View>(R.id.btn_create_conversation).performClick()
        waitFor("chat screen") { navHost().navController.currentDestination?.id == R.id.kusChatFragment }
    }

    protected fun navHost() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    protected fun fragment(): Fragment = navHost().childFragmentManager.primaryNavigationFragment!!

    private fun layout() = activity.window.decorView.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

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
            when {
                row.findViewById<View>(R.id.dot_indicator) != null -> "typing"
                row.findViewById<View>(R.id.tv_failed)?.isShown == true -> "failed: $message"
                message != null -> message.toString()
                row is TextView -> row.text.toString()
                else -> row.javaClass.simpleName
            }
        }
    }

    protected fun conversationId() = service.conversation("last").id
}
