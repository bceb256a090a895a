/*
 * Pairs the ID and App Check tokens, and toString never prints either one.
 */
package il.co.mimelor.smartglasses

class CloudIdentityTokens(
    val idToken: String,
    val appCheckToken: String,
) {
    override fun toString(): String = "CloudIdentityTokens(redacted)"
}
