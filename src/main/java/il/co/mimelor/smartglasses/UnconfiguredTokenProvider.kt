/*
 * Reports Unavailable synchronously, inside the call, and returns a cancel handle that does
 * nothing.
 */
package il.co.mimelor.smartglasses

internal object UnconfiguredTokenProvider : TemporaryTokenProvider {
    override fun requestToken(callback: (TokenResult) -> Unit): CancelTokenRequest {
        callback(TokenResult.Unavailable)
        return CancelTokenRequest {}
    }
}
