/*
 * Asks a license server to carry out one of four actions for this device, signing in anonymously
 * first when no Firebase user exists, then obtaining ID and App Check tokens. The HTTP work runs
 * on a new background thread, and every outcome goes through finish, which posts to the main
 * thread and drops the reply once cancelled or the Activity is destroyed. For "start", upgraded or
 * previously licensed installs first query the status route and may stop with
 * LEGACY_MIGRATION_REQUIRED. Successful replies update the "license" SharedPreferences, and every
 * action except status and pilot-ready force-refreshes the ID token before the callback. The
 * returned token cancels whichever call or token request is current.
 */
package il.co.mimelor.smartglasses

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.auth.FirebaseAuth
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class OriginalStvClient(private val endpoint: HttpUrl) {
  fun request(context: Context, action: String, code: String? = null, callback: (OriginalStvReply) -> Unit): CancelTokenRequest {
    // Any other action throws IllegalArgumentException before any sign-in or network work starts.
    require(action in setOf("start", "activate", "status", "pilot-ready"))
    val cancelled = AtomicBoolean(false)
    val main = Handler(Looper.getMainLooper())
    val auth = FirebaseAuth.getInstance()
    // Both are reassigned from the token callback and the worker thread, and read by the cancel
    // lambda, so cancelling reaches whichever request is in flight.
    var appCheckRequest: CancelTokenRequest? = null
    var call: Call? = null
    val started = TrialPerformance.now()
    TranscriptionAppCheck.install(context)
    // The cancelled flag is checked before posting and again on the main thread, because cancel
    // can happen after the post but before it runs.
    fun finish(reply: OriginalStvReply) {
      if (cancelled.get()) return
      main.post {
        // A context that is not an Activity counts as alive, because the null comparison against
        // true passes.
        if (!cancelled.get() && (context as? Activity)?.isDestroyed != true) {
          if (action == "start") TrialPerformance.duration("LICENSE_CHECK_TOTAL", started)
          callback(reply)
        }
      }
    }
    fun send() {
      if (cancelled.get()) return
      appCheckRequest = FirebaseCloudIdentityProvider(auth, FirebaseAppCheck.getInstance()).request { token ->
        if (token == null) return@request finish(OriginalStvReply(null, "AUTH_INVALID"))
        Thread {
          try {
            val deviceHash = originalStvDeviceHash(context)
            val body = JSONObject().put("deviceHash", deviceHash)
            // An explicit code wins, and only "start" falls back to the stored licenseCode, so
            // other actions send a code only when one is given.
            val codeValue = code ?: if (action == "start") context.getSharedPreferences("license", Context.MODE_PRIVATE).getString("licenseCode", null) else null
            if (!codeValue.isNullOrBlank()) body.put("code", codeValue)
            if (action == "start") {
              val prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE)
              val installInfo = context.packageManager.getPackageInfo(context.packageName, 0)
              // An install that was never updated has equal timestamps, so it counts as fresh.
              val upgradedInstall = installInfo.lastUpdateTime > installInfo.firstInstallTime
              // Any one of these four stored markers marks the install as previously licensed.
              val hasLegacyLicense = prefs.getLong("trialStart", 0L) > 0L || prefs.getBoolean("activated", false) || !prefs.getString("licenseCode", null).isNullOrBlank() || !prefs.getString("licenseExpiryDate", null).isNullOrBlank()
              // Upgraded or previously licensed installs are checked against the server status first.
              if (upgradedInstall || hasLegacyLicense) {
                val statusRequest = Request.Builder()
                  .url(sonioxIssuerRoute(endpoint, "/v1/stv/status"))
                  .header("Authorization", "Bearer ${token.idToken}")
                  .header("X-Firebase-AppCheck", token.appCheckToken)
                  .post(JSONObject().put("deviceHash", deviceHash).toString().toRequestBody("application/json".toMediaType()))
                  .build()
                val statusCall = http.newCall(statusRequest)
                // The call is stored before the flag is checked, so a concurrent cancel either
                // finds this call or is seen by the check.
                call = statusCall
                if (cancelled.get()) {
                  statusCall.cancel()
                  return@Thread
                }
                statusCall.execute().use { response ->
                  if (!response.isSuccessful) throw IllegalStateException()
                  val raw = response.body?.source() ?: throw IllegalStateException()
                  // Asking for 8193 bytes buffers any body up to the 8192-byte limit in full, and
                  // one extra byte makes the size check throw.
                  raw.request(8193)
                  if (raw.buffer.size > 8192) throw IllegalArgumentException()
                  val status = JSONObject(raw.readUtf8())
                  // For example, {"expiryMillis":5} or {"notStarted":false} gives true, while
                  // {"notStarted":true} gives false.
                  val ownerSigned = status.has("notStarted") && !status.getBoolean("notStarted") ||
                    status.has("expiryMillis") && !status.optBoolean("notStarted")
                  if (requiresVerifiedLegacyMigration(upgradedInstall, hasLegacyLicense, ownerSigned)) {
                    finish(OriginalStvReply(null, "LEGACY_MIGRATION_REQUIRED"))
                    return@Thread
                  }
                }
              }
            }
            val requestBuilder = Request.Builder()
              .url(sonioxIssuerRoute(endpoint, "/v1/stv/$action"))
              .header("Authorization", "Bearer ${token.idToken}")
              .header("X-Firebase-AppCheck", token.appCheckToken)
            // pilot-ready sends the device hash as a header with an empty, untyped body instead of
            // the JSON body.
            if (action == "pilot-ready") {
              requestBuilder.header("X-STV-Pilot-Device-Hash", deviceHash).post(ByteArray(0).toRequestBody(null))
            } else {
              requestBuilder.post(body.toString().toRequestBody("application/json".toMediaType()))
            }
            val request = requestBuilder.build()
            val networkCall = http.newCall(request)
            call = networkCall
            if (cancelled.get()) {
              networkCall.cancel()
              return@Thread
            }
            val serverStarted = TrialPerformance.now()
            networkCall.execute().use { response ->
              if (action == "start") TrialPerformance.duration("LICENSE_SERVER_RESPONSE", serverStarted)
              // The body is parsed before success is checked, so a failed reply can pass the
              // server's error string, which is empty when absent; a non-JSON body throws instead.
              val source = response.body?.source() ?: throw IllegalStateException()
              source.request(8193)
              if (source.buffer.size > 8192) throw IllegalArgumentException()
              val json = JSONObject(source.readUtf8())
              if (!response.isSuccessful) return@use finish(OriginalStvReply(null, json.optString("error")))
              if (action == "pilot-ready") return@use finish(OriginalStvReply(json, null))
              val prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE)
              // A reply with notStarted true leaves every stored license value unchanged.
              if (!json.optBoolean("notStarted")) {
                val edit = prefs.edit()
                // For example, an active reply of kind "trial" stores activated as false.
                edit.putBoolean("activated", json.optBoolean("active") && json.optString("kind") != "trial")
                edit.putBoolean("originalOwnerNoExpiry", json.optString("kind") == "owner")
                if (json.has("trialDays")) edit.putInt("trialDays", json.getInt("trialDays"))
                if (json.optLong("trialStartedAtMillis") > 0L) edit.putLong("trialStart", json.getLong("trialStartedAtMillis"))
                // isNull is true for an absent key as well as a JSON null, so a stored expiry
                // stays unless the server sends one.
                if (!json.isNull("expiryMillis")) edit.putLong("originalExpiryMillis", json.optLong("expiryMillis"))
                if (!json.isNull("expiryDate") && json.optString("expiryDate").isNotBlank()) edit.putString("licenseExpiryDate", json.optString("expiryDate"))
                // The caller's code is saved only after an activation the server reports as
                // active.
                if (action == "activate" && json.optBoolean("active")) edit.putString("licenseCode", code)
                edit.apply()
              }
              if (action == "status") return@use finish(OriginalStvReply(json, null))
              val authStarted = TrialPerformance.now()
              // Forcing a token refresh delays the callback until a new ID token arrives, and with
              // no current user the reply is AUTH_REQUIRED.
              auth.currentUser?.getIdToken(true)?.addOnCompleteListener {
                if (action == "start") TrialPerformance.duration("LICENSE_AUTH_REFRESH", authStarted)
                finish(if (it.isSuccessful) OriginalStvReply(json, null) else OriginalStvReply(null, "AUTH_INVALID"))
              } ?: finish(OriginalStvReply(null, "AUTH_REQUIRED"))
            }
          } catch (_: Exception) {
            // Size, status and JSON errors, as well as I/O errors, all end up here as
            // NETWORK_FAILURE.
            finish(OriginalStvReply(null, "NETWORK_FAILURE"))
          }
        }.start()
      }
    }
    if (auth.currentUser == null) {
      auth.signInAnonymously().addOnCompleteListener { if (!cancelled.get()) if (it.isSuccessful) send() else finish(OriginalStvReply(null, "AUTH_INVALID")) }
    } else send()
    // The flag is set first so later finish calls are dropped, and then the current network call
    // and token request are cancelled.
    return CancelTokenRequest { cancelled.set(true); call?.cancel(); appCheckRequest?.cancel() }
  }

  companion object {
    /**
     * Redirects are not followed, so a 3xx reply is handled like any other status, and callTimeout
     * limits each whole call to 30 seconds.
     */
    val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(30, TimeUnit.SECONDS).build()
    val tokenHttp = http.newBuilder().callTimeout(25, TimeUnit.SECONDS).build()
  }
}

/**
 * Hex output is lowercase and 64 characters, two per digest byte.
 */
fun originalStvDeviceHash(context: Context): String = MessageDigest
    .getInstance("SHA-256")
    .digest(
        Settings.Secure
            .getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            .toByteArray(Charsets.UTF_8)
    )
    .joinToString("") { "%02x".format(it.toInt() and 0xff) }

fun originalStvDeviceId(activity: Activity): String {
    val raw = originalStvDeviceHash(activity)
        .take(8)
        .uppercase(Locale.ROOT)
    // Eight hex characters such as 3FA9C01B become STV-3FA9-C01B.
    return "STV-${raw.take(4)}-${raw.drop(4)}"
}

/**
 * Null and unrecognized codes fall through to the generic connection message.
 */
fun originalStvError(code: String?): String = when (code) {
    "LICENSE_CODE_INVALID" ->
        "קוד ההפעלה אינו תקין למכשיר זה."
    "DEVICE_LICENSE_EXPIRED", "LICENSE_REQUIRED" ->
        "תוקף הרישיון הסתיים. בקש קוד הפעלה מבעל STV."
    "LICENSE_CODE_NOT_STARTED" ->
        "תוקף הקוד עדיין לא התחיל."
    "LEGACY_MIGRATION_REQUIRED" ->
        "הרישיון הקיים נשמר. נדרש אימות מעבר לפני הפעלה; לא נפתחה תקופת ניסיון חדשה."
    "IDENTITY_DENIED", "AUTH_REQUIRED", "AUTH_INVALID" ->
        "אימות האפליקציה לא הושלם. בדוק חיבור ונסה שוב."
    else ->
        "לא ניתן להשלים את הבדיקה כרגע. בדוק את החיבור לאינטרנט ונסה שוב."
}
