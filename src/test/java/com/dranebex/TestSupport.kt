/*
 * Shared helpers for Robolectric tests. They start the library against a test ChatService, wait on
 * the main looper, launch the chat activity, and find and tap text in laid-out views.
 */
package com.dranebex

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusResult
import com.dranebex.ui.Dranebex
import com.dranebex.ui.DranebexOptions
import com.dranebex.ui.R
import com.dranebex.ui.activities.KusChatActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.chatservice.ChatService
import java.util.concurrent.CompletableFuture

val app get() = RuntimeEnvironment.getApplication()

/** Idles the main looper until [condition] holds, for up to 20 s; one that throws is tried again. */
fun waitFor(what: String, state: () -> Any? = { null }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    var last: Throwable? = null
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // The return inside the inline lambda leaves waitFor as soon as the condition holds; a
        // throw is kept so it can be reported on timeout.
        last = runCatching { if (condition()) return }.exceptionOrNull()
        Thread.sleep(10)
    }
    val timeout = AssertionError("timed out waiting for $what; ${runCatching(state).getOrNull()}")
    // On timeout, the last exception is rethrown with the timeout attached as suppressed, so the
    // real cause comes first; if no check ever threw, only the timeout is thrown.
    throw last?.apply { addSuppressed(timeout) } ?: timeout
}

/** Points the library (or only its core) at [service], starts it and waits for the result. */
fun startLibrary(service: ChatService, key: String = service.apiKey(), options: DranebexOptions? = null, core: Boolean = false): KusResult<Boolean> {
    // Set before init so the library sends its requests to this service's base URL.
    System.setProperty(DranebexCore.BASE_URL_PROPERTY, service.baseUrl)
    val result = CompletableFuture<KusResult<Boolean>>()
    if (core) DranebexCore.init(app, key, options) { result.complete(it) } else Dranebex.init(app, key, options) { result.complete(it) }
    waitFor("init") { result.isDone }
    // The future is already complete here, so get() does not block.
    return result.get()
}

fun stopStandIn(service: ChatService?) {
    // Cleared so a later test does not send requests to a closed service.
    System.clearProperty(DranebexCore.BASE_URL_PROPERTY)
    service?.close()
}

/** The chat activity that the library asked to start. */
fun launchStarted(extras: Bundle? = null): KusChatActivity = Robolectric.buildActivity(KusChatActivity::class.java,
    shadowOf(app).nextStartedActivity.apply { extras?.let { putExtras(it) } }).setup().get()

fun FragmentActivity.navHost() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

/**
 * Measures and lays out the window at a fixed 1080 by 1920 pixels. Views that add children only
 * during layout, such as RecyclerView rows, then have them present.
 */
fun Activity.laidOut(): View = window.decorView.apply {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

fun <T : View> Activity.view(id: Int): T = laidOut().findViewById(id)

/** The first shown text view under [root] that reads [text]. */
fun find(root: View, text: String): View? = when {
    root is TextView && root.text.toString() == text && root.isShown -> root
    // The search is depth-first in child order, so the first match in that order wins.
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
    else -> null
}

/** Waits for [text] under [root], then clicks it or its nearest clickable parent. */
fun Activity.tap(text: String, root: () -> View = { window.decorView }) {
    waitFor("\"$text\"") { laidOut(); find(root(), text) != null }
    var target: View = find(root(), text)!!
    // Climbs to the nearest clickable view, since the click listener may sit on a parent such as a
    // list row.
    while (!target.isClickable) target = target.parent as View
    target.performClick()
}

fun <T> KusResult<T>.data(): T = (this as? KusResult.Success)?.data ?: throw AssertionError("expected success, got $this")

fun newConversation(text: String = "Hello") =
    runBlocking { DranebexCore.instance.kusChatProvider().createConversation(listOf(text), null) }.data().first
