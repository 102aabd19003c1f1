// Stand-in for the ZaloPay SDK (obfuscated u.a.a.h_2, ZaloPaySDK) and the payment app it opens. payOrder
// needs the payment app installed (PackageManager); the app's answer comes back as an intent to the return
// URL, which the activity hands to onResult. Billing: the app answers unpaid unless a test sets `outcome`.
package u.a.a

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.util.UUID

class h_2 private constructor(val appId: Int, val environment: a) {

    enum class Outcome { UNPAID, PAID, CANCELLED }

    private class Order(val token: String, val returnUrl: Uri, val listener: u.a.a.j.a)

    private var order: Order? = null

    /** payOrder(activity, zpTransToken, appUriScheme, listener) */
    fun a(activity: Activity, zpTransToken: String, appUriScheme: String, listener: u.a.a.j.a) {
        if (!isInstalled(activity)) {
            listener.a(g_2.ZALOPAY_NOT_INSTALLED, zpTransToken, null)
            return
        }
        val returnUrl = Uri.parse(appUriScheme)
        order = Order(zpTransToken, returnUrl, listener)
        val answer = returnUrl.buildUpon()
            .appendQueryParameter(TOKEN, zpTransToken)
            .appendQueryParameter(RESULT, outcome.name)
        if (outcome == Outcome.PAID) answer.appendQueryParameter(TRANSACTION, UUID.randomUUID().toString())
        // The answer goes straight back to this app's own package without opening the payment app,
        // unlike the real SDK; with outcome left at UNPAID, onResult reports PAYMENT_FAILED.
        activity.startActivity(Intent(Intent.ACTION_VIEW, answer.build()).setPackage(activity.packageName))
    }

    /** onResult(intent): completes the pending order the returning intent answers. */
    fun a(intent: Intent) {
        val data = intent.data ?: return
        val pending = order ?: return
        if (data.scheme != pending.returnUrl.scheme || data.host != pending.returnUrl.host ||
            data.getQueryParameter(TOKEN) != pending.token) return
        order = null
        when (data.getQueryParameter(RESULT)) {
            Outcome.PAID.name -> pending.listener.a(data.getQueryParameter(TRANSACTION)!!, pending.token, null)
            Outcome.CANCELLED.name -> pending.listener.a(pending.token, null)
            else -> pending.listener.a(g_2.PAYMENT_FAILED, pending.token, null)
        }
    }

    companion object {
        const val PAYMENT_APP = "vn.com.vng.zalopay"
        private const val TOKEN = "zptranstoken"
        private const val RESULT = "result"
        private const val TRANSACTION = "transactionid"

        /** What the payment app answers; only a test's own call may change it. */
        @JvmStatic
        var outcome = Outcome.UNPAID

        private var instance: h_2? = null

        /** init(appId, environment) */
        @JvmStatic
        fun a(appId: Int, environment: a): h_2 = h_2(appId, environment).also { instance = it }

        /** getInstance() */
        @JvmStatic
        fun a(): h_2 = checkNotNull(instance) { "ZaloPaySDK is not initialised" }

        private fun isInstalled(context: Context) = try {
            context.packageManager.getPackageInfo(PAYMENT_APP, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
