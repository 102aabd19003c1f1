package com.dranebex.core.utils.log

import android.util.Log

/**
 * Library log, written through android.util.Log. Messages below [logLevel] (an android.util.Log
 * priority, set from the options the library is started with) are dropped.
 */
object KusLog {
    private const val TAG = "Dranebex"
    private const val PUBNUB_TAG = "DranebexPubnub"

    /**
     * Volatile, so a level set on one thread is seen by logging calls on other threads.
     */
    @Volatile
    var logLevel: Int = Log.WARN

    fun kusLogDebug(message: String) {
        // Compares android.util.Log priorities (DEBUG 3, WARN 5, ERROR 6). With logLevel WARN,
        // debug output is dropped and errors are written.
        if (logLevel <= Log.DEBUG) Log.d(TAG, message)
    }

    fun kusLogPubnub(message: String) {
        if (logLevel <= Log.DEBUG) Log.d(PUBNUB_TAG, message)
    }

    fun kusLogError(message: String, throwable: Throwable? = null, dispatchKey: Boolean = false) {
        if (logLevel <= Log.ERROR) Log.e(TAG, message, throwable)
    }

    /**
     * A one-argument call resolves to this overload. Both forms log without a throwable.
     */
    fun kusLogError(errorMessage: String) = kusLogError(errorMessage, null)
}
