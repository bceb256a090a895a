/*
 * Gets an ID token and then an app token for the signed-in user through two callback suppliers,
 * and passes the pair, or null, to one callback. The app token is requested only after a non-blank
 * ID token arrives. Each step compares the current user ID with the one read at the start, so
 * tokens that arrive after a user switch are dropped. Per-request atomic flags make the callback
 * fire at most once and never after cancellation.
 */
package il.co.mimelor.smartglasses

import java.util.concurrent.atomic.AtomicBoolean

class CloudIdentityCoordinator(
    private val currentUid: () -> String?,
    private val idToken: ((String?) -> Unit) -> Unit,
    private val appToken: ((String?) -> Unit) -> Unit,
) : CloudIdentityProvider {
    override fun request(callback: (CloudIdentityTokens?) -> Unit): CancelTokenRequest {
        val cancelled = AtomicBoolean(false)
        val completed = AtomicBoolean(false)
        // This guards against idToken calling back twice, so appToken is started at most once per
        // request.
        val firstCompleted = AtomicBoolean(false)
        val uid = currentUid()
        if (uid == null) {
            complete(cancelled, completed, callback, null)
        } else {
            try {
                idToken { firstToken ->
                    if (cancelled.get() || !firstCompleted.compareAndSet(false, true)) return@idToken
                    if (firstToken.isNullOrBlank() || currentUid() != uid) {
                        complete(cancelled, completed, callback, null)
                        return@idToken
                    }
                    try {
                        appToken { secondToken ->
                            val tokens = if (
                                !secondToken.isNullOrBlank() && currentUid() == uid
                            ) CloudIdentityTokens(firstToken, secondToken) else null
                            complete(cancelled, completed, callback, tokens)
                        }
                    } catch (_: Exception) {
                        complete(cancelled, completed, callback, null)
                    }
                }
            } catch (_: Exception) {
                complete(cancelled, completed, callback, null)
            }
        }
        return CancelTokenRequest { cancelled.set(true) }
    }

    private fun complete(
        cancelled: AtomicBoolean,
        completed: AtomicBoolean,
        callback: (CloudIdentityTokens?) -> Unit,
        tokens: CloudIdentityTokens?,
    ) {
        // Cancellation is checked first, so a cancelled request never delivers anything, not even
        // null.
        if (cancelled.get() || !completed.compareAndSet(false, true)) return
        callback(tokens)
    }
}
