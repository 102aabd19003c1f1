// Stand-in for the ZaloPay SDK's payment error enum (obfuscated u.a.a.g_2).
package u.a.a

enum class g_2 { ZALOPAY_NOT_INSTALLED, PAYMENT_FAILED }
