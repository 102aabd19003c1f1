/*
 * Knowledge base screen tests. Before each test, a category tree with one article is put into
 * ChatService, the library is started, the knowledge base is opened, and the test waits for the
 * root list. Rows are read as the title text of each laid-out child of rv_kb, and taps search only
 * inside that list. The tests walk from root to sub-category to article and back, show the empty
 * state for a category with no entries, and check that an unknown article id leaves the article
 * screen blank.
 */
package com.dranebex.ui.ui.kb

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.launchStarted
import com.dranebex.navHost
import com.dranebex.startLibrary
import com.dranebex.stopStandIn
import com.dranebex.tap
import com.dranebex.ui.Dranebex
import com.dranebex.ui.R
import com.dranebex.ui.activities.KusChatActivity
import com.dranebex.view
import com.dranebex.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.chatservice.ChatService

@RunWith(RobolectricTestRunner::class)
class KusKnowledgeBaseTest {
    private val service = ChatService()
    private lateinit var activity: KusChatActivity

    @Before
    fun openKnowledgeBase() {
        // Orders gets a child category and an article, and Empty shelf gets nothing; Returns has a
        // parent, so the root lists only the two top-level categories.
        val orders = service.addCategory("Orders")
        service.addCategory("Empty shelf")
        service.addCategory("Returns", parent = orders.id)
        service.addArticle("Track a parcel", "<p>Use the <b>tracking</b> link.</p>", orders.id)
        startLibrary(service)
        Dranebex.getInstance().openKnowledgeBase()
        activity = launchStarted()
        waitFor("root categories") { rows().isNotEmpty() }
    }

    @After
    fun stop() = stopStandIn(service)

    private fun nav() = activity.navHost().navController

    private fun <T : View> view(id: Int): T = activity.view(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Only laid-out children are counted, so rows outside the visible area are not included.
     */
    private fun rowViews(): List<View> = view<RecyclerView>(R.id.rv_kb).let { list -> (0 until list.childCount).map(list::getChildAt) }

    private fun rows() = rowViews().map { it.findViewById<TextView>(R.id.title).text.toString() }

    /**
     * Limits the text search to the list, so a match elsewhere on screen cannot be tapped.
     */
    private fun tap(title: String) = activity.tap(title) { view(R.id.rv_kb) }

    @Test
    fun rootShowsCategoriesAndACategoryLeadsToItsArticle() {
        assertEquals(R.id.kusKbRootCategoryFragment, nav().currentDestination?.id)
        assertEquals(listOf("Orders", "Empty shelf"), rows())

        tap("Orders")
        // A sub-category lists its child categories before its articles.
        waitFor("sub-categories and articles") { rows() == listOf("Returns", "Track a parcel") }
        assertEquals(R.id.kusKbSubCategoryFragment, nav().currentDestination?.id)

        tap("Track a parcel")
        waitFor("article") { nav().currentDestination?.id == R.id.kusArticleFragment && text(R.id.tv_title).isNotEmpty() }
        assertEquals("Track a parcel", text(R.id.tv_title))
        // The HTML body must appear as plain text with its tags removed.
        assertEquals("Use the tracking link.", text(R.id.tv_body))
        // Only the "Updated " prefix is checked; the date that follows is not.
        assertTrue(text(R.id.tv_date).startsWith("Updated "))

        // Pops back to the root without removing the root itself.
        nav().popBackStack(R.id.kusKbRootCategoryFragment, false)
        waitFor("root again") { rows() == listOf("Orders", "Empty shelf") }
        tap("Orders")
        // A second visit must show the same entries, neither duplicated nor missing.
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
        // Navigates straight to the article screen with an id the service does not hold.
        nav().navigate(R.id.kusArticleFragment, bundleOf("articleId" to "no-such-article"))
        waitFor("the article request") { service.requests.any { it.endsWith("no-such-article") } }
        // The short sleep gives response handling time to post to the main looper, and idle then
        // runs what was posted, so the blank title and body are checked afterwards.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", text(R.id.tv_title))
        assertEquals("", text(R.id.tv_body))
    }
}
