/*
 * Requests an automatic trial for this device. It signs in anonymously if there is no Firebase
 * user and refreshes the ID token, stopping early if the token already has an stvDeviceId claim.
 * Otherwise it obtains ID and App Check tokens and posts the hashed Android ID and the device
 * public key on a background thread. After approval it refreshes the token again to confirm the
 * claim. Every outcome goes through finish, which reports at most one code (null on success) on
 * the main thread, and the returned handle suppresses any later report.
 */
package il.co.mimelor.smartglasses

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.auth.FirebaseAuth
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AutoTrialClient(private val endpoint: HttpUrl) {
    fun prepare(
        activity: Activity,
        proof: DeviceProof,
        callback: (String?) -> Unit,
    ): CancelTokenRequest {
        val cancelled = AtomicBoolean(false)
        // completed turns the many possible exit paths into a single delivery, even across
        // threads.
        val completed = AtomicBoolean(false)
        val main = Handler(Looper.getMainLooper())
        // These holders let the cancel handle reach the identity request and HTTP call, which are
        // created later inside callbacks.
        var tokenRequest: CancelTokenRequest? = null
        var call: Call? = null
        val auth = FirebaseAuth.getInstance()
        fun finish(code: String?) {
            // For example, a late NETWORK_FAILURE after a success was already reported fails
            // compareAndSet and is dropped.
            if (cancelled.get() || !completed.compareAndSet(false, true)) {
                return
            }
            // Cancellation is checked again on the main thread because cancel may run between post
            // and execution.
            main.post { if (!cancelled.get()) callback(code) }
        }

        fun register() {
            if (cancelled.get()) {
                return
            }
            val user = auth.currentUser
                ?: return finish("AUTH_REQUIRED")
            // A forced refresh is needed because cached tokens would not show a claim the server
            // added recently.
            user.getIdToken(true).addOnCompleteListener { tokenTask ->
                if (cancelled.get()) {
                    return@addOnCompleteListener
                }
                if (!tokenTask.isSuccessful) {
                    return@addOnCompleteListener finish("AUTH_UNAVAILABLE")
                }
                val claims = tokenTask.result?.claims
                // An existing stvDeviceId claim means the device is already registered, so this
                // succeeds without a network call.
                if (claims?.get("stvDeviceId") is String) {
                    return@addOnCompleteListener finish(null)
                }
                tokenRequest = FirebaseCloudIdentityProvider(
                    auth,
                    FirebaseAppCheck.getInstance(),
                ).request { tokens ->
                    if (cancelled.get()) {
                        return@request
                    }
                    if (tokens == null) {
                        return@request finish("IDENTITY_UNAVAILABLE")
                    }
                    Thread {
                        try {
                            val androidId = Settings.Secure.getString(
                                activity.contentResolver,
                                Settings.Secure.ANDROID_ID,
                            )
                            // A blank ID throws here and is reported as NETWORK_FAILURE by the
                            // catch below.
                            require(!androidId.isNullOrBlank())
                            // Lowercase hex SHA-256 of the Android ID.
                            val deviceHash = MessageDigest.getInstance("SHA-256")
                                .digest(androidId.toByteArray(Charsets.UTF_8))
                                .joinToString("") { "%02x".format(it.toInt() and 255) }
                            // Each digest byte is masked with 255 so that, for example, -1 prints
                            // as ff, giving 64 hex characters.
                            val body = JSONObject().put("deviceHash", deviceHash)
                                .put("publicKey", proof.publicKey)
                                .toString()
                            val request = Request.Builder()
                                .url(sonioxIssuerRoute(endpoint, "/v1/auto-trial"))
                                .header("Authorization", "Bearer ${tokens.idToken}")
                                .header("X-Firebase-AppCheck", tokens.appCheckToken)
                                .post(body.toRequestBody("application/json".toMediaType()))
                                .build()
                            // With redirects disabled, a 3xx reply is treated as a non-success
                            // response instead of being followed; the 30-second limit covers the
                            // whole call.
                            val issued = OkHttpClient.Builder()
                                .followRedirects(false)
                                .followSslRedirects(false)
                                .callTimeout(30, TimeUnit.SECONDS)
                                .build()
                                .newCall(request)
                            // The call is stored before cancelled is checked, so a racing cancel()
                            // either finds the call to cancel or is seen here.
                            call = issued
                            if (cancelled.get()) {
                                issued.cancel()
                                return@Thread
                            }
                            issued.execute().use { response ->
                                val source = response.body?.source()
                                    ?: error("missing")
                                // Reject response bodies larger than 16 KiB.
                                source.request(16385)
                                // request(16385) buffers at most one byte past the limit, so a
                                // 16,385-byte body fails while a 16,384-byte body passes.
                                require(source.buffer.size <= 16384)
                                val payload = JSONObject(source.readUtf8())
                                // Success requires both a 2xx status and approved true; the token
                                // is then refreshed so the newly set claim is visible.
                                if (response.isSuccessful && payload.optBoolean("approved")) {
                                    user.getIdToken(true)
                                        .addOnCompleteListener {
                                            // An approval whose refreshed token still lacks the
                                            // claim is reported as AUTH_UNAVAILABLE.
                                            val claimCode = if (
                                                !it.isSuccessful ||
                                                it.result?.claims?.get("stvDeviceId") !is String
                                            ) "AUTH_UNAVAILABLE" else null
                                            finish(claimCode)
                                        }
                                } else {
                                    // The server code is passed on only if it has 1 to 80
                                    // uppercase letters or underscores, so PILOT_NOT_ACTIVE
                                    // passes. A missing error (optString gives an empty string) or
                                    // lowercase text falls back to AUTO_TRIAL_UNAVAILABLE.
                                    finish(
                                        payload.optString("error")
                                            .takeIf { Regex("[A-Z_]{1,80}").matches(it) }
                                            ?: "AUTO_TRIAL_UNAVAILABLE",
                                    )
                                }
                            }
                        } catch (_: Exception) {
                            // Failures from JSON parsing, the size check or an IOException caused
                            // by cancel all land here, and finish drops the report if cancelled.
                            finish("NETWORK_FAILURE")
                        }
                    }.start()
                }
            }
        }

        // Anonymous sign-in happens only when no user exists; an existing user goes straight to
        // register.
        if (auth.currentUser == null) {
            auth.signInAnonymously()
                .addOnCompleteListener { authTask ->
                    if (cancelled.get()) {
                        return@addOnCompleteListener
                    }
                    if (!authTask.isSuccessful) {
                        finish("AUTH_UNAVAILABLE")
                    } else {
                        register()
                    }
                }
        } else {
            register()
        }
        // cancel sets the flag first, so callbacks that are already running stop, and then cancels
        // whichever request or call exists.
        return object : CancelTokenRequest {
            override fun cancel() {
                cancelled.set(true)
                tokenRequest?.cancel()
                call?.cancel()
            }
        }
    }
}
