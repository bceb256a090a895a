/*
 * Callback-based token request; the returned handle cancels the pending request.
 */
package il.co.mimelor.smartglasses

/** Obtains a short-lived Soniox token. */
fun interface TemporaryTokenProvider {
    fun requestToken(callback: (TokenResult) -> Unit): CancelTokenRequest
}
