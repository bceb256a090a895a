/*
 * Builds the token chain the caption connection asks for its temporary Soniox keys: the Firebase
 * identity (ID token plus App Check token) and this device's keystore proof, sent to the issuer at
 * BuildConfig.SONIOX_TOKEN_URL. It is made as a field initialiser, so nothing here needs a Context
 * until a screen hands one in; the provider and the proof are built on first use. Issues are shown
 * as a dialog with the issue's own message.
 */
package il.co.mimelor.smartglasses

import android.app.Activity
import android.app.AlertDialog
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.auth.FirebaseAuth
import okhttp3.HttpUrl.Companion.toHttpUrl

class SonioxTokenProviderSetup(private val onError: (String) -> Unit) {
    private var dialog: AlertDialog? = null
    private var dialogActivity: Activity? = null

    val provider: TemporaryTokenProvider by lazy {
        CloudTemporaryTokenProvider(
            BuildConfig.SONIOX_TOKEN_URL.toHttpUrl(),
            FirebaseCloudIdentityProvider(FirebaseAuth.getInstance(), FirebaseAppCheck.getInstance()),
            deviceProof = AndroidDeviceProof(),
        )
    }

    // No proxy endpoint is configured in this build, so the proxy path has no access to use.
    fun proxyAccess(): ProxyAccess? = null

    /**
     * True when a Firebase user exists, so tokens can be asked for now. Otherwise it signs in
     * anonymously, tells the caller through onNotice, and calls onReady once the user exists.
     */
    fun ensureReady(activity: Activity, onNotice: (String) -> Unit, onReady: () -> Unit): Boolean {
        TranscriptionAppCheck.install(activity)
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser != null) return true
        onNotice("מתחבר לשירות ההרשאות...")
        auth.signInAnonymously().addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) onReady() else onError(TokenProviderIssue.AUTH_REQUIRED.message)
        }
        return false
    }

    // APP_CHECK_FAILED tells the user not to try again, so its dialog has no retry button.
    fun showIssue(activity: Activity, issue: TokenProviderIssue, retry: () -> Unit) {
        close()
        val builder = AlertDialog.Builder(activity)
            .setTitle("שירות התמלול")
            .setMessage(issue.message)
            .setPositiveButton("סגור", null)
        if (issue != TokenProviderIssue.APP_CHECK_FAILED) builder.setNegativeButton("נסה שוב") { _, _ -> retry() }
        dialogActivity = activity
        dialog = builder.show()
    }

    fun close() {
        if (dialogActivity?.isDestroyed == false) dialog?.dismiss()
        dialog = null
        dialogActivity = null
    }
}
