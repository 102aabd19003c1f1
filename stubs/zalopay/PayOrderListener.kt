// Stand-in for the ZaloPay SDK's PayOrderListener (obfuscated u.a.a.j.a).
package u.a.a.j

import u.a.a.g_2

interface a {
    /** The payment was cancelled. */
    fun a(zpTransToken: String?, appTransID: String?)

    /** The payment failed. */
    fun a(error: g_2?, zpTransToken: String?, appTransID: String?)

    /** The payment succeeded. */
    fun a(transactionId: String, transToken: String, appTransID: String?)
}
