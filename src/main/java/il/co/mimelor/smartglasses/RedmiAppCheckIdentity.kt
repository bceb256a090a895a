/*
 * Obtains an App Check token and then an identity token for the user who was signed in when the
 * request started, and reports exactly one outcome to the callback unless the request is cancelled
 * first. `request` chains `appToken` into `idToken`, and local atomic flags keep late, repeated or
 * racing callbacks from reporting twice. A 15-second timer finishes the request: as an App Check
 * failure while still in that stage, or as a retryable failure afterwards. The shared gate
 * remembers App Check failures, so later requests fail at once. The returned handle only sets
 * `cancelled` and stops the timer, which silences every later callback.
 */
package il.co.mimelor.smartglasses

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class RedmiAppCheckIdentity(
    private val currentUid: () -> String?,
    private val appToken: ((String?) -> Unit) -> Unit,
    private val idToken: ((String?) -> Unit) -> Unit,
    private val invalidUser: () -> Boolean,
    private val schedule: (Long, () -> Unit) -> CancelTokenRequest,
    private val gate: AppCheckFailureGate,
) {
    private enum class Stage { APP_CHECK, AUTH }
    fun request(callback: (CloudIdentityOutcome) -> Unit): CancelTokenRequest {
        val finished = AtomicBoolean(false)
        val cancelled = AtomicBoolean(false)
        val started = AtomicBoolean(false)
        val stage = AtomicReference(Stage.APP_CHECK)
        val uid = currentUid()
        var timeout: CancelTokenRequest? = null
        fun finish(outcome: CloudIdentityOutcome) {
            // The first call that arrives while the request is not cancelled wins the
            // compareAndSet. Every later call, whether from the timer, a token callback or the
            // cancel path, returns without invoking the callback.
            if (cancelled.get() || !finished.compareAndSet(false, true)) return
            timeout?.cancel()
            callback(outcome)
        }
        fun appCheckFailed() {
            if (cancelled.get() || finished.get()) return
            // Blocking the shared gate makes later requests fail immediately at the `gate.blocked`
            // check without contacting App Check.
            gate.block()
            finish(CloudIdentityOutcome.AppCheckFailure)
        }
        if (gate.blocked) finish(CloudIdentityOutcome.AppCheckFailure)
        else {
            timeout = schedule(15_000L) {
                // Timing out while still waiting for App Check counts as an App Check failure.
                if (stage.get() == Stage.APP_CHECK) appCheckFailed() else finish(CloudIdentityOutcome.RetryableFailure)
            }
            try {
                appToken { appToken ->
                    if (cancelled.get() || finished.get() || !started.compareAndSet(false, true)) return@appToken
                    if (appToken.isNullOrBlank() || gate.blocked) return@appToken appCheckFailed()
                    if (!stage.compareAndSet(Stage.APP_CHECK, Stage.AUTH)) return@appToken
                    // `uid` is captured before any token work. If nobody was signed in then, or a
                    // different user is signed in now, a token would belong to the wrong account.
                    if (uid == null || currentUid() != uid) return@appToken finish(CloudIdentityOutcome.SignInRequired)
                    try {
                        idToken { idToken ->
                            val outcome = when {
                                gate.blocked -> CloudIdentityOutcome.AppCheckFailure
                                currentUid() != uid || invalidUser() -> CloudIdentityOutcome.SignInRequired
                                idToken.isNullOrBlank() -> CloudIdentityOutcome.RetryableFailure
                                else -> CloudIdentityOutcome.Ready(CloudIdentityTokens(idToken, appToken))
                            }
                            finish(outcome)
                        }
                    } catch (t: Exception) { finish(CloudIdentityOutcome.RetryableFailure) }
                }
            } catch (t: Exception) { appCheckFailed() }
        }
        // Covers a request that finished synchronously inside `appToken`, so the timer does not
        // stay scheduled.
        if (finished.get()) timeout?.cancel()
        return CancelTokenRequest { cancelled.set(true); timeout?.cancel() }
    }
}
