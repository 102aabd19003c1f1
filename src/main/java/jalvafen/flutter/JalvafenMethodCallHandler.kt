/*
 * Answers Flutter method-channel calls with either the Android release string or a new session id.
 * For a session id, it configures the shared DataCollector from the call's test_mode flag, posts
 * collection for that id to the main looper, and returns the id to Dart without waiting for
 * collection.
 */
package jalvafen.flutter

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.kount.api.DataCollector
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

class JalvafenMethodCallHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any method name other than the two handled is reported back as not implemented.
        when(call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "getSessionId" -> handleGetSessionId(call, result)
            else -> result.notImplemented()
        }
    }

    private fun handleGetSessionId(call: MethodCall, result: MethodChannel.Result) {
        // Expects a map argument whose test_mode entry is a Boolean, which selects debug output
        // and the test or production environment.
        val isInTestMode: Boolean =  (call.arguments as Map<*, *>)["test_mode"] as Boolean
        // Removing the dashes from a random UUID leaves a 32-character hex id.
        val sessionId: String = UUID.randomUUID().toString().replace("-", "")
        val dataCollector: DataCollector = DataCollector.getInstance().apply {
            setDebug(isInTestMode)
            setContext(context)
            setMerchantID(JALVAFEN_MERCHANT_ID)
            setEnvironment(if (isInTestMode) DataCollector.ENVIRONMENT_TEST else DataCollector.ENVIRONMENT_PRODUCTION)
            setLocationCollectorConfig(DataCollector.LocationConfig.COLLECT)
        }

        // Collection runs later on the main thread, so the result below is sent first.
        Handler(Looper.getMainLooper()).post(PostSessionRunnable(dataCollector, sessionId))

        result.success(sessionId)
    }



    companion object {

        private const val JALVAFEN_MERCHANT_ID = 500005
    }

    private class PostSessionRunnable(private val dataCollector: DataCollector, private val sessionId: String) : Runnable {
        override fun run() {
            // Uses the same id returned to Dart, so both sides refer to one session.
            dataCollector.collectForSession(sessionId, CollectCallback())
        }

        private class CollectCallback : DataCollector.CompletionHandler {
            override fun failed(sessionId: String, e: DataCollector.Error) {
            }

            override fun completed(sessionId: String) {
            }
        }

    }

}
