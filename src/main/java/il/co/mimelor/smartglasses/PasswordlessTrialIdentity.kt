/*
 * Stub identity calls that keep the signatures callers use while doing no work.
 */
package il.co.mimelor.smartglasses

import android.app.Activity
import com.google.firebase.auth.FirebaseAuth

/** Restoring and publishing a passwordless identity are unavailable; restore always reports failure. */
object PasswordlessTrialIdentity {
    fun restore(
        activity: Activity,
        auth: FirebaseAuth,
        proof: DeviceProof,
        done: (Boolean) -> Unit,
    ): CancelTokenRequest {
        // done runs synchronously, before restore returns, and the returned token cancels nothing.
        done(false)
        return CancelTokenRequest {}
    }

    fun publish(activity: Activity, auth: FirebaseAuth, proof: DeviceProof) {
    }
}
