package com.dranebex.ui.ui.kb

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.Dranebex
import com.dranebex.ui.R
import com.dranebex.ui.activities.KusChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.chatservice.ChatService

@RunWith(RobolectricTestRunner::class)
class KusKnowledgeBaseTest {
    private val service = ChatService()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: KusChatActivity

    @Before
    fun openKnowledgeBase() {
        val orders = service.addCategory("Orders")
        service.addCategory("Empty shelf")
        service.addCategory("Returns", parent = orders.id)
        service.addArticle("Track a parcel", "<p>Use the <b>tracking</b> link.</p>", orders.id)
        System.setProperty("dranebex.baseUrl", service.baseUrl)
        var done = false
        Dranebex.init(app, service.apiKey()) { done = true }
        waitFor("init") { done }
        Dranebex.getInstance().openKnowledgeBase()
        activity = Robolectric.buildActivity(KusChatActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitFor("root categories") { rows().isNotEmpty() }
    }

    @After
    fun stop() {
        System.clearProperty("dranebex.baseUrl")
        service.close()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun nav(): NavController =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    private fun <T : View> view(id: Int): T {
        activity.window.decorView.apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
        return activity.findViewById(id)
    }

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun rowViews(): List<View> = view<RecyclerView>(R.id.rv_kb).let { list -> (0 until list.childCount).map(list::getChildAt) }

    private fun rows() = rowViews().map { it.findViewById<TextView>(R.id.title).text.toString() }

    private fun tap(title: String) = rowViews().first { it.findViewById<TextView>(R.id.title).text == title }.performClick()

    @Test
    fun rootShowsCategoriesAndACategoryLeadsToItsArticle() {
        assertEquals(R.id.kusKbRootCategoryFragment, nav().currentDestination?.id)
        assertEquals(listOf("Orders", "Empty shelf"), rows())

        tap("Orders")
        waitFor("sub-categories and articles") { rows() == listOf("Returns", "Track a parcel") }
        assertEquals(R.id.kusKbSubCategoryFragment, nav().currentDestination?.id)

        tap("Track a parcel")
        waitFor("article") { nav().currentDestination?.id == R.id.kusArticleFragment && text(R.id.tv_title).isNotEmpty() }
        assertEquals("Track a parcel", text(R.id.tv_title))
        assertEquals("Use the tracking link.", text(R.id.tv_body))
        assertTrue(text(R.id.tv_date).startsWith("Updated "))

        nav().popBackStack(R.id.kusKbRootCategoryFragment, false)
        waitFor("root again") { rows() == listOf("Orders", "Empty shelf") }
        tap("Orders")
        waitFor("the same entries on a second visit") { rows() == listOf("Returns", "Track a parcel") }
    }

    @Test
    fun emptyCategoryShowsTheEmptyState() {
        tap("Empty shelf")
        waitFor("empty state") { nav().currentDestination?.id == R.id.kusKbSubCategoryFragment && view<View>(R.id.empty_view).isShown }
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun unknownArticleShowsNothing() {
        nav().navigate(R.id.kusArticleFragment, bundleOf("articleId" to "no-such-article"))
        waitFor("the article request") { service.requests.any { it.endsWith("no-such-article") } }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", text(R.id.tv_title))
        assertEquals("", text(R.id.tv_body))
    }
}
