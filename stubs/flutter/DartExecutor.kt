// Stand-in for Flutter's DartExecutor (io.flutter.embedding.engine.dart) and for the Dart program it runs:
// DartSide sends method calls on a channel as Dart code would, gets each reply, and records each call that
// native code invokes on Dart.
package io.flutter.embedding.engine.dart

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardCodec

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    val binaryMessenger: BinaryMessenger get() = this

    val dart = DartSide(this)

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        dart.calls.add(DartCall(channel, call.method, call.arguments))
    }

    internal fun deliver(channel: String, call: MethodCall, reply: DartReply) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        try {
            handler.onMethodCall(call, reply)
        } catch (e: RuntimeException) {
            Log.e("MethodChannel#$channel", "Failed to handle method call", e)
            reply.error("error", e.message, Log.getStackTraceString(e))
        }
    }
}

data class DartCall(val channel: String, val method: String, val arguments: Any?)

class DartSide internal constructor(private val executor: DartExecutor) {
    /** Each invokeMethod that native code made, oldest first. */
    val calls: MutableList<DartCall> = ArrayList()

    /** Dart's `MethodChannel(channel).invokeMethod(method, arguments)`; the reply may come later. */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): DartReply =
        DartReply().also { executor.deliver(channel, MethodCall(method, StandardCodec.copy(arguments)), it) }
}

/** The reply Dart gets: pending until native code answers, then success, error or not implemented. */
class DartReply : MethodChannel.Result {
    var isDone = false
        private set
    var value: Any? = null
        private set
    var errorCode: String? = null
        private set
    var errorMessage: String? = null
        private set
    var errorDetails: Any? = null
        private set
    var isNotImplemented = false
        private set

    private fun submit() {
        check(!isDone) { "Reply already submitted" }
        isDone = true
    }

    override fun success(result: Any?) {
        submit()
        value = StandardCodec.copy(result)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        submit()
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        this.errorDetails = StandardCodec.copy(errorDetails)
    }

    override fun notImplemented() {
        submit()
        isNotImplemented = true
    }

    override fun toString() = when {
        !isDone -> "pending"
        isNotImplemented -> "notImplemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> "success $value"
    }
}
