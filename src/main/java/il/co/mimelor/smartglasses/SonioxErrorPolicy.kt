/*
 * Treats session expiry, 401, 429 and every 5xx code as retryable.
 */
package il.co.mimelor.smartglasses

fun shouldRetrySonioxError(code: Int, type: String): Boolean =
    type == "temp_api_key_session_expired" || code == 401 || code == 429 || code >= 500
