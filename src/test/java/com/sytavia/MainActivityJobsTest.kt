/*
 * Drives MainActivity under Robolectric through its Flutter method channels and checks the native
 * jobs behind them: the news notification channel created at start, ZaloPay set-up and payment,
 * the mobile-services checks and permission-result logging. Each test gets a freshly set-up
 * activity from the fields, invokes channel methods through the engine's Dart side, and reads both
 * the reply and the calls recorded toward Dart. Package installs go through the shadow package
 * manager, so availability checks turn on what a test installed. The payment outcome on h_2 is
 * static state, reset after every test.
 */
package com.sytavia

import android.app.NotificationManager
import android.content.pm.PackageInfo
import com.huawei.hms.api.HuaweiApiAvailability
import io.flutter.embedding.engine.dart.DartCall
import io.flutter.embedding.engine.dart.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import u.a.a.a
import u.a.a.h_2

@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    /**
     * setup() runs create, start and resume, so the engine and its channels exist before any test
     * body; JUnit makes a new instance per test, hence a new activity each time.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart: DartSide = activity.flutterEngine!!.dartExecutor.dart

    @After
    fun resetPaymentApp() {
        // h_2.outcome is static, so the PAID set in j4ZaloPayMethod would otherwise carry over
        // into later tests.
        h_2.outcome = h_2.Outcome.UNPAID
    }

    /**
     * A PackageInfo holding only a package name is enough for the tests below to turn an
     * availability or install check from false to true.
     */
    private fun install(packageName: String) =
        shadowOf(activity.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    @Test
    fun j2EngineSetup() {
        val news = activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("NewsId")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, news.importance)
        // The sound URI is built from the package name and the raw resource id of quqo_sound.
        assertEquals("android.resource://com.sytavia/${R.raw.quqo_sound}", news.sound.toString())
        assertTrue(dart.invokeMethod("jalvafen", "getPlatformVersion").value.toString().startsWith("Android"))
        assertEquals("success", dart.invokeMethod("com.sytavia/zalopay", "initializeZalo", listOf(1, 1)).value)
        assertEquals(false, dart.invokeMethod("com.sytavia/channelHMS", "isGmsAvailable").value)

        ShadowLog.clear()
        // Request code 1995 with one result of 0 (PERMISSION_GRANTED) should log once under
        // permissionsResult; the empty-arrays call right after must log nothing, so the count
        // stays 1.
        activity.onRequestPermissionsResult(1995, arrayOf("android.permission.READ_PHONE_STATE"), intArrayOf(0))
        activity.onRequestPermissionsResult(1995, arrayOf(), intArrayOf())
        assertEquals(1, ShadowLog.getLogsForTag("permissionsResult").size)
    }

    @Test
    fun j3InitializeZalo() {
        // Arguments are [appId, environment]; per the assertions, 1 selects PRODUCTION and 2
        // SANDBOX.
        assertEquals("success", dart.invokeMethod("com.sytavia/zalopay", "initializeZalo", listOf(2553, 1)).value)
        assertEquals(2553, h_2.a().appId)
        assertEquals(a.PRODUCTION, h_2.a().environment)
        // A numeric string id is accepted as well as an Int.
        dart.invokeMethod("com.sytavia/zalopay", "initializeZalo", listOf("2554", 2))
        assertEquals(a.SANDBOX, h_2.a().environment)

        // A non-numeric id is rejected with error code "error" instead of "success".
        val bad = dart.invokeMethod("com.sytavia/zalopay", "initializeZalo", listOf("app", 1))
        assertEquals("error", bad.errorCode)
    }

    @Test
    fun j4ZaloPayMethod() {
        dart.invokeMethod("com.sytavia/zalopay", "initializeZalo", listOf(2553, 2))

        // With no payment app installed the reply comes at once as failure, and Dart is told
        // through zaloPayNoInstall with the token passed back as the second argument.
        val noApp = dart.invokeMethod("com.sytavia/zalopay", "zaloPayMethod", "tok1")
        assertEquals("Payment failed", noApp.value)
        assertEquals(DartCall("com.sytavia/zalopay", "zaloPayNoInstall", listOf("ZALOPAY_NOT_INSTALLED", "tok1")), dart.calls.last())

        install(h_2.PAYMENT_APP)
        // Once the app is installed the reply stays pending until a result arrives, so isDone is
        // still false here.
        val unpaid = dart.invokeMethod("com.sytavia/zalopay", "zaloPayMethod", "tok2")
        assertFalse(unpaid.isDone)
        // The intent the activity just started is delivered back through onNewIntent, as the
        // payment app's return; the outcome is UNPAID, so failure is reported.
        controller.newIntent(shadowOf(activity).nextStartedActivity)
        assertEquals("Payment failed", unpaid.value)
        assertEquals(DartCall("com.sytavia/zalopay", "zaloPayError", listOf("PAYMENT_FAILED", "tok2")), dart.calls.last())

        // With PAID the returned intent reports success, and zaloPaySuccess carries the token
        // tok3.
        h_2.outcome = h_2.Outcome.PAID
        val paid = dart.invokeMethod("com.sytavia/zalopay", "zaloPayMethod", "tok3")
        controller.newIntent(shadowOf(activity).nextStartedActivity)
        assertEquals("Payment success", paid.value)
        assertEquals("zaloPaySuccess", dart.calls.last().method)
        assertEquals("tok3", (dart.calls.last().arguments as List<*>)[1])
    }

    @Test
    fun j5MobileServices() {
        assertEquals(false, dart.invokeMethod("com.sytavia/channelHMS", "isHmsAvailable").value)
        assertEquals(false, dart.invokeMethod("com.sytavia/channelHMS", "isGmsAvailable").value)
        // SERVICES_PACKAGE is the HMS Core package name; installing it alone turns isHmsAvailable
        // to true.
        install(HuaweiApiAvailability.SERVICES_PACKAGE)
        assertEquals(true, dart.invokeMethod("com.sytavia/channelHMS", "isHmsAvailable").value)
    }
}
