// Stand-in for the ZaloPay SDK's Environment enum (obfuscated u.a.a.a).
package u.a.a

enum class a { PRODUCTION, SANDBOX }
