/*
 * A single-method token source that returns a cancel handle. Its outcome adapter maps tokens to
 * Ready and null to RetryableFailure, never to the other outcomes.
 */
package il.co.mimelor.smartglasses

/** Supplies identity tokens for one request, or none. */
fun interface CloudIdentityProvider {
    fun request(callback: (CloudIdentityTokens?) -> Unit): CancelTokenRequest

    /** Reports missing tokens as a retryable failure. */
    fun requestOutcome(callback: (CloudIdentityOutcome) -> Unit): CancelTokenRequest =
        request { tokens ->
            callback(tokens?.let(CloudIdentityOutcome::Ready) ?: CloudIdentityOutcome.RetryableFailure)
        }
}
