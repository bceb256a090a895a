/*
 * Maps a server denial code to a TokenProviderIssue; warning codes share a category with their
 * hard failures, and unknown codes become ENDPOINT_REJECTED.
 */
package il.co.mimelor.smartglasses

internal fun issuerDenialIssue(code: String): TokenProviderIssue = when (code) {
    "LICENSE_ACTIVATION_REQUIRED" -> TokenProviderIssue.ACTIVATION_REQUIRED
    "DEVICE_LICENSE_EXPIRED", "LICENSE_EXPIRING" -> TokenProviderIssue.ISSUER_EXPIRED
    "PILOT_BUDGET_EXHAUSTED", "PILOT_BALANCE_LOW" -> TokenProviderIssue.TOKEN_QUOTA_EXHAUSTED
    "PILOT_DEVICE_COMPLETED", "PILOT_ROUND_COMPLETE" -> TokenProviderIssue.TRIAL_COMPLETED
    else -> TokenProviderIssue.ENDPOINT_REJECTED
}
