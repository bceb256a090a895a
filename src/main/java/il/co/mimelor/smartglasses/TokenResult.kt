/*
 * Outcomes a TemporaryTokenProvider passes to its callback; because the class is sealed, a when
 * over it can be exhaustive.
 */
package il.co.mimelor.smartglasses

/** Mutually exclusive outcome of a temporary-token request. */
sealed class TokenResult {
    class Success(val token: TemporarySonioxToken) : TokenResult()
    class RetryAfter(val delayMillis: Long) : TokenResult()
    object Unavailable : TokenResult()
    object RetryableFailure : TokenResult()
    /**
     * retryable is false unless the provider sets it.
     */
    class Failure(
        val issue: TokenProviderIssue,
        val retryable: Boolean = false,
    ) : TokenResult()
}
