/*
 * Runs the app interactively: main starts one JUnit run of StartSession under Robolectric, which
 * opens a local chat service, points the library at it through system properties unless a key is
 * already set, and sets up MainActivity. Each standard-input line then goes either to the chat
 * service as an agent or service command, or to Dart as a method call. After each line, settle
 * lets loopers, the realtime hub and newly started activities run; then the new calls toward Dart
 * and the top activity's view tree are printed. The process exit code follows the test result.
 */
package com.sytavia

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.pubnub.api.hub.PubNubHub
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import stubs.chatservice.ChatService
import kotlin.system.exitProcess

/**
 * The start (see README): runs the app under Robolectric as Android starts it (App, then MainActivity),
 * with the chat service and realtime stand-ins, and plays Dart from standard input.
 */
fun main() {
    // Set before the run, since Robolectric reads it at start-up.
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    // Exit code 0 only when the single test passed; each failure's trace goes to standard error
    // first.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class StartSession {
    /**
     * Activities in start order; the last is treated as the screen shown, settle appends new ones
     * and drops finished or destroyed ones.
     */
    private val activities = mutableListOf<Activity>()

    @Test
    fun run() {
        val service = ChatService()
        // An apiKey given on the command line is kept together with whatever baseUrl came with it;
        // otherwise both point at this local service.
        if (System.getProperty("dranebex.apiKey") == null) {
            System.setProperty("dranebex.baseUrl", service.baseUrl)
            System.setProperty("dranebex.apiKey", service.apiKey())
        }
        // With LazyApplication ON the application is created on first request, so this forces it
        // into being before the activity is built.
        RuntimeEnvironment.getApplication()
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activities += it }
            .flutterEngine!!.dartExecutor.dart
        settle()
        println("ready: <channel> <method> [JSON arguments], or agent/service commands of the chat service")
        // Number of calls toward Dart already printed, so each round prints only new ones.
        var seen = 0
        for (line in generateSequence(::readLine)) {
            // limit 3 keeps the JSON arguments, spaces included, in one word; e.g. `ch m {"a": [1,
            // 2]}` splits into ch, m and {"a": [1, 2]}.
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            // A blank line trims to "" and splits to a single empty word, so it is skipped like a
            // # comment.
            if (words[0].isEmpty() || words[0].startsWith("#")) continue
            if (words[0] == "agent" || words[0] == "service") {
                println(service.command(line))
            } else {
                // A missing method becomes "" and missing arguments null; otherwise the third word
                // is read as one JSON value and turned into plain Kotlin types.
                val reply = dart.invokeMethod(words[0], words.getOrElse(1) { "" }, words.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) })
                settle()
                println("reply: $reply")
            }
            // Settles again so effects of an agent command, such as realtime messages, also reach
            // the app before printing.
            settle()
            dart.calls.drop(seen).forEach { println("to Dart: ${it.channel} ${it.method} ${it.arguments}") }
            seen = dart.calls.size
            printScreen()
        }
        service.close()
    }

    /**
     * Converts recursively: arrays become lists, objects maps, JSONObject.NULL null, and other
     * values pass through; e.g. [1,{"k":null}] becomes listOf(1, mapOf("k" to null)).
     */
    private fun plain(json: Any?): Any? = when (json) {
        is JSONArray -> (0 until json.length()).map { plain(json.get(it)) }
        is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }

    /** Lets the main looper, the realtime hub and the service calls run, and starts the activities asked for. */
    private fun settle() {
        val app = RuntimeEnvironment.getApplication()
        // 40 rounds, each ending in a 25 ms sleep, give background threads at least a second to
        // post work that the next round's looper idle then runs.
        repeat(40) {
            PubNubHub.awaitIdle(200)
            shadowOf(Looper.getMainLooper()).idle()
            // Drains the queue of started activities; each intent's component class is built with
            // that intent and set up like a real launch.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
                val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                activities += Robolectric.buildActivity(type, intent).setup().get()
            }
            Thread.sleep(25)
        }
        // Pruning here keeps the last entry pointing at a live activity for printScreen.
        activities.removeAll { it.isFinishing || it.isDestroyed }
    }

    private fun printScreen() {
        // With no live activity the placeholder is printed and the function returns.
        val top = activities.lastOrNull() ?: return println("screen: (no activity)")
        println("screen: ${top.javaClass.simpleName}")
        printView(top.window.decorView, 1)
        // A showing dialog is printed after the activity, since it sits above it.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("dialog:"); printView(it.window!!.decorView, 1) }
    }

    private fun printView(view: View, depth: Int) {
        // Only the root is measured and laid out, at 1080 by 1920 exactly, which lays out the
        // whole tree below it.
        if (depth == 1) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 1080, 1920)
        }
        // An invisible or gone view hides its whole subtree, so it returns before visiting
        // children.
        if (view.visibility != View.VISIBLE) return
        // An id with no resource entry name makes the lookup throw; runCatching turns that into
        // "".
        val id = if (view.id == View.NO_ID) "" else runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("")
        // Non-empty text is shown quoted; otherwise an EditText shows its hint, and other views
        // show nothing.
        val text = (view as? TextView)?.let { v -> v.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: (v as? EditText)?.hint?.let { " hint \"$it\"" } }.orEmpty()
        // Only views with an id or text are printed, indented two spaces per depth; children are
        // still visited either way.
        if (id.isNotEmpty() || text.isNotEmpty()) println("  ".repeat(depth) + view.javaClass.simpleName + id + text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printView(view.getChildAt(it), depth + 1) }
    }
}
