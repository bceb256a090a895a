/*
 * Classifies an identity request as ready tokens, a required sign-in, an App Check failure or a
 * retryable failure.
 */
package il.co.mimelor.smartglasses

sealed class CloudIdentityOutcome {
    class Ready(val tokens: CloudIdentityTokens) : CloudIdentityOutcome()
    object SignInRequired : CloudIdentityOutcome()
    object AppCheckFailure : CloudIdentityOutcome()

    /** A transient fail-closed result. */
    object RetryableFailure : CloudIdentityOutcome()
}
