/*
 * Holds a temporary token value and its expiry; toString never prints the value.
 */
package il.co.mimelor.smartglasses

class TemporarySonioxToken(
    val value: String,
    val expiresAtMillis: Long,
    val maxSessionDurationMillis: Long? = null,
) {
    override fun toString(): String = "TemporarySonioxToken(redacted)"
}
