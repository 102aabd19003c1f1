/*
 * App-level tests of the Application and of MainActivity's Flutter engine, driven through the
 * method channel the Dart side would call. With LazyApplication ON, the application is created
 * only when app is first accessed. That is why startApp sets the base URL and API key system
 * properties before touching app. The App's init writes one configureChat log line that shows
 * whether initialisation worked. openChat calls the channel's openChat method and waits for a
 * customer describe request made after that call.
 */
package com.sytavia

import com.dranebex.app
import com.dranebex.stopStandIn
import com.dranebex.waitFor
import io.flutter.embedding.engine.dart.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowLog
import stubs.chatservice.ChatService

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppChatJobsTest {
    /**
     * Stays null in the test that starts without a service; stop passes it on either way.
     */
    private var service: ChatService? = null

    @After
    fun stop() {
        // Clearing the key keeps it from reaching a later test in the same JVM, and the
        // default-key test expects no key to be set.
        System.clearProperty("dranebex.apiKey")
        stopStandIn(service)
    }

    private fun initLog(): String {
        waitFor("init result") { ShadowLog.getLogsForTag("configureChat").isNotEmpty() }
        // single() requires exactly one init log line.
        return ShadowLog.getLogsForTag("configureChat").single().msg
    }

    private fun startApp(): DartSide {
        val stand = ChatService().also { service = it }
        System.setProperty("dranebex.baseUrl", stand.baseUrl)
        System.setProperty("dranebex.apiKey", stand.apiKey())
        assertTrue(app is App)
        // "true" marks a successful init, while the default-key test expects "null".
        assertEquals("Dranebex is initialized true", initLog())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.dart
    }

    private fun openChat(dart: DartSide, vararg args: String) {
        // Requests made before the call are skipped, so only a describe request caused by this
        // call satisfies the wait.
        val before = service!!.requests.size
        dart.invokeMethod("com.sytavia/dranebex", "openChat", args.toList())
        waitFor("customer described") { service!!.requests.drop(before).any { it.endsWith("customers/current/describe") } }
    }

    @Test
    fun j1AppStartWithTheDefaultKeyLogsTheFailureAndRuns() {
        assertTrue(app is App)
        assertEquals("Dranebex is initialized null", initLog())
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine != null)
    }

    @Test
    fun j1AppStartWithAStandInKeyInitialises() {
        startApp()
    }

    @Test
    fun j6OpenChatDescribesTheCustomerAndOpensTheChat() {
        val dart = startApp()
        openChat(dart, "Ana", "ana@x.vn", "0901234567", "buyer", "p1", "VN")
        val ana = service!!.customers.values.single { "ana@x.vn" in it.emails }
        assertEquals(listOf("0901234567"), ana.phones)
        // Custom attributes are stored under keys with a "Str" suffix for role, name, country and
        // provider id.
        assertEquals(mapOf("roleStr" to "buyer", "nameStr" to "Ana", "countryStr" to "VN", "providerIdStr" to "p1"), ana.custom)
        // The chat activity start is waited for with peek, then taken off the queue by
        // nextStartedActivity.
        waitFor("chat opened") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("com.dranebex.ui.activities.KusChatActivity",
            shadowOf(app).nextStartedActivity.component!!.className)

        // The same customer calls again with a differently formatted phone, and the stored phone
        // list must stay unchanged.
        openChat(dart, "Ana", "ana@x.vn", "+84 090 123 45678", "buyer", "p1", "VN")
        assertEquals(listOf("0901234567"), ana.phones)
    }

    @Test
    fun j7LogOutDropsTheCustomer() {
        val dart = startApp()
        openChat(dart, "Ana", "ana@x.vn", "0901234567", "buyer", "p1", "VN")
        // After logOut, the next openChat must create a second customer instead of updating the
        // first.
        dart.invokeMethod("com.sytavia/dranebex", "logOut")
        openChat(dart, "Bao", "bao@x.vn", "0907654321", "buyer", "p2", "VN")
        // Customers without emails are filtered out, and the remaining email lists must appear in
        // the order the customers were created.
        val customers = service!!.customers.values.filter { it.emails.isNotEmpty() }
        assertEquals(listOf(listOf("ana@x.vn"), listOf("bao@x.vn")), customers.map { it.emails })
    }
}
