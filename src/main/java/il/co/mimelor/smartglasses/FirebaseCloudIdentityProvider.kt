/*
 * Fetches a Firebase ID token and an App Check token and reports exactly one outcome per request.
 * requestOutcome arms a 15-second main-thread timeout, then gives CloudIdentityCoordinator three
 * providers and finish as its callback. A shared completed flag lets only the first of the
 * timeout, finish or the caller's cancel take effect, and token results arriving after it is set
 * are ignored. When a reusable device hash is available, the cached ID token is tried first and a
 * forced refresh is the fallback.
 */
package il.co.mimelor.smartglasses

import android.os.Handler
import android.os.Looper
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import java.util.concurrent.atomic.AtomicBoolean

internal class FirebaseCloudIdentityProvider(
    private val auth: FirebaseAuth,
    private val appCheck: FirebaseAppCheck,
    private val reusableDeviceHash: () -> String? = { null }
) : CloudIdentityProvider {
    // Collapses the outcome to tokens or null, so a retryable failure and a required sign-in look
    // the same to this caller.
    override fun request(callback: (CloudIdentityTokens?) -> Unit): CancelTokenRequest {
        return requestOutcome {
            callback((it as? CloudIdentityOutcome.Ready)?.tokens)
        }
    }

    override fun requestOutcome(callback: (CloudIdentityOutcome) -> Unit): CancelTokenRequest {
        TrialPerformance.mark(StartupStage.IDENTITY_BEGIN)
        val identityStarted = TrialPerformance.now()
        val completed = AtomicBoolean(false)
        val refreshUserDisabled = AtomicBoolean(false)
        // Captured before any work so finish can tell whether the same user is still signed in.
        val expectedUid = auth.currentUser?.uid
        val handler = Handler(Looper.getMainLooper())
        var coordinatorRequest: CancelTokenRequest? = null
        // With no result after 15 seconds, cancels the coordinator's work and reports a retryable
        // failure.
        val timeout = Runnable {
            if (completed.compareAndSet(false, true)) {
                coordinatorRequest?.cancel()
                callback(CloudIdentityOutcome.RetryableFailure)
            }
        }
        handler.postDelayed(timeout, 15_000L)

        fun finish(tokens: CloudIdentityTokens?) {
            if (!completed.compareAndSet(false, true)) return
            handler.removeCallbacks(timeout)
            TrialPerformance.duration("FIREBASE_IDENTITY", identityStarted)
            // Example: no tokens, the same uid still signed in and the refresh not rejected gives
            // RetryableFailure. No uid at start, a sign-out, a switched user or a disabled account
            // gives SignInRequired.
            callback(when {
                tokens != null -> CloudIdentityOutcome.Ready(tokens)
                expectedUid != null &&
                    auth.currentUser?.uid == expectedUid &&
                    !refreshUserDisabled.get() -> CloudIdentityOutcome.RetryableFailure
                else -> CloudIdentityOutcome.SignInRequired
            })
        }

        coordinatorRequest = CloudIdentityCoordinator(
            currentUid = { auth.currentUser?.uid },
            idToken = { complete ->
                val user = auth.currentUser
                val reusableHash = reusableDeviceHash()
                fun refresh() {
                    // Stops once the request has settled or if nobody was signed in when tokens
                    // were asked for.
                    if (completed.get() || user == null) return complete(null)
                    // Skips the refresh if a different user signed in meanwhile.
                    if (auth.currentUser?.uid != user.uid) return complete(null)
                    val started = TrialPerformance.now()
                    // true forces a fresh token instead of the cached one.
                    user.getIdToken(true)
                        .addOnCompleteListener { task ->
                        if (task.exception is FirebaseAuthInvalidUserException) {
                            // A disabled or deleted account fails the refresh this way; remember it
                            // so the outcome asks for sign-in instead of a retry.
                            refreshUserDisabled.set(true)
                        }
                        TrialPerformance.duration("FIREBASE_ID_FORCED", started)
                        val token = if (task.isSuccessful) task.result?.token else null
                        if (token != null) {
                            TrialPerformance.mark(StartupStage.ID_TOKEN_READY)
                        }
                        complete(token)
                    }
                }
                if (user == null || reusableHash == null) return@CloudIdentityCoordinator refresh()
                val originalStarted = TrialPerformance.now()
                user.getIdToken(false).addOnCompleteListener { task ->
                    if (completed.get()) return@addOnCompleteListener
                    val result = if (task.isSuccessful) task.result else null
                    val token = result?.token
                    // A failed fetch, a blank token, a changed user or a rejection by
                    // canReuseOriginalIdToken all fall back to the forced refresh.
                    if (result == null || token.isNullOrBlank() ||
                        auth.currentUser?.uid != user.uid ||
                        !canReuseOriginalIdToken(
                            claims = result.claims,
                            deviceHash = reusableHash,
                            expiresAtSeconds = result.expirationTimestamp,
                            nowSeconds = System.currentTimeMillis() / 1000L
                        )
                    ) return@addOnCompleteListener refresh()
                    TrialPerformance.duration("FIREBASE_ID_REUSABLE", originalStarted)
                    TrialPerformance.mark(StartupStage.ID_TOKEN_READY)
                    complete(token)
                }
            },
            appToken = { complete ->
                appCheck.getAppCheckToken(false).addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        TrialPerformance.mark(StartupStage.APP_CHECK_READY)
                    }
                    complete(if (task.isSuccessful) task.result?.token else null)
                }
            }
        ).request(::finish)
        // If request already called finish synchronously, the coordinator's remaining work is
        // cancelled.
        if (completed.get()) coordinatorRequest?.cancel()
        // Setting completed suppresses any later callback. Then the timer and the coordinator are
        // stopped.
        return CancelTokenRequest {
            completed.set(true)
            handler.removeCallbacks(timeout)
            coordinatorRequest?.cancel()
        }
    }
}
