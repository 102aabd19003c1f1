/*
 * Receives the three payment outcomes from the interface a (cancellation, error and success) for
 * one call to MainActivity.zaloPayAction. It reports each outcome to Flutter twice: as an
 * invokeMethod event on the payment channel carrying a two-string list, and as a text reply that
 * completes the pending zaloPayMethod call. A MethodChannel.Result accepts one reply, so each
 * instance serves one payment.
 */
package com.sytavia

import android.util.Log
import io.flutter.plugin.common.MethodChannel
import u.a.a.g_2
import u.a.a.j.a

class ZaloPayCallback(private val cancelTag: String,
                      private val channel: MethodChannel,
                      private val result: MethodChannel.Result,
                      private val errorTag: String?,
                      private val successTag: String?)  : a {

    /**
     * On cancellation, sends "-1" as the code together with the transaction ID; a null ID is sent
     * as the text "null" because of toString.
     */
    override fun a(zptransactionId: String?, appTransID: String?) {
        Log.d(cancelTag, String.format("[TransactionId]: %s, [appTransID]: %s", zptransactionId, appTransID))
        val argument = ArrayList<String?>()
        argument.add("-1")
        argument.add(zptransactionId.toString())
        channel.invokeMethod("zaloPayError", argument)

        result.success("User cancels payment")
    }

    override fun a(zaloPayErrorCode: g_2?, zpTransToken: String?, appTransID: String?) {

        Log.d(errorTag, String.format("[zaloPayErrorCode]: %s, [zpTransToken]: %s, [appTransID]: %s",
                zaloPayErrorCode, zpTransToken, appTransID))
        val argument = ArrayList<String?>()
        argument.add(zaloPayErrorCode.toString())
        argument.add(zpTransToken.toString())
        // ZALOPAY_NOT_INSTALLED gets its own Dart method so that case can be told apart; every
        // other code goes to zaloPayError as its text form.
        if (zaloPayErrorCode == g_2.ZALOPAY_NOT_INSTALLED) {
            channel.invokeMethod("zaloPayNoInstall", argument)
        } else {
            channel.invokeMethod("zaloPayError", argument)
        }

        result.success("Payment failed")
    }

    /**
     * On success both IDs are non-null, so they are sent unchanged.
     */
    override fun a(transactionId: String, transToken: String, appTransID: String?) {

        Log.d(successTag, String.format("[TransactionId]: %s, [TransToken]: %s, [appTransID]: %s",
                transactionId, transToken, appTransID))
        val argument = ArrayList<String?>()
        argument.add(transactionId)
        argument.add(transToken)
        channel.invokeMethod("zaloPaySuccess", argument)

        result.success("Payment success")
    }

}
