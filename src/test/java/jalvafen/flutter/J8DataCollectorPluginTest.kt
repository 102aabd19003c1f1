/*
 * Registers the generated plugins on a bare FlutterEngine with no activity and no active network,
 * then checks the jalvafen channel: the "Android <release>" version string, getSessionId giving
 * two different 32-digit lowercase hex ids for test_mode true and false, error code "error" when
 * test_mode is missing, and not-implemented for getDeviceData.
 */
package jalvafen.flutter

import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class J8DataCollectorPluginTest {

    @Test
    fun platformVersionSessionIdAndErrors() {
        val app = RuntimeEnvironment.getApplication()
        // The active network is cleared before the engine and plugins are created.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val engine = FlutterEngine(app)
        GeneratedPluginRegistrant.registerWith(engine)
        val dart = engine.dartExecutor.dart

        assertEquals("Android ${Build.VERSION.RELEASE}", dart.invokeMethod("jalvafen", "getPlatformVersion").value)

        val first = dart.invokeMethod("jalvafen", "getSessionId", mapOf("test_mode" to true)).value as String
        val second = dart.invokeMethod("jalvafen", "getSessionId", mapOf("test_mode" to false)).value as String
        assertTrue(first.matches(Regex("[0-9a-f]{32}")))
        assertTrue(first != second)
        // Runs work the session-id calls posted to the main looper before the error case is tried.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("error", dart.invokeMethod("jalvafen", "getSessionId", emptyMap<String, Any>()).errorCode)
        assertTrue(dart.invokeMethod("jalvafen", "getDeviceData").isNotImplemented)
    }
}
