// Stand-in for Flutter's platform-channel API (io.flutter.plugin.common): method channels over the engine's
// in-process messenger, values handed over as the standard message codec would decode them.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun send(channel: String, call: MethodCall)
}

class MethodChannel(messenger: BinaryMessenger?, val name: String) {
    private val messenger: BinaryMessenger = checkNotNull(messenger) { "No messenger for channel $name" }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) =
        messenger.send(name, MethodCall(method, StandardCodec.copy(arguments)))

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

/** The values the standard codec carries, as the receiving side gets them. */
internal object StandardCodec {
    fun copy(value: Any?): Any? = when (value) {
        null, is Boolean, is String, is Double, is ByteArray, is IntArray, is LongArray, is DoubleArray -> value
        is Float -> value.toDouble()
        is Byte, is Short, is Int -> (value as Number).toInt()
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        is List<*> -> value.mapTo(ArrayList()) { copy(it) }
        is Array<*> -> value.mapTo(ArrayList()) { copy(it) }
        is Map<*, *> -> value.entries.associateTo(HashMap()) { copy(it.key) to copy(it.value) }
        else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
    }
}
