/*
 * Builds a JSON registration record that identifies this install and copies it to the clipboard to
 * be handed to support. `registrationBundle` gathers the signed-in uid, the project id, and
 * SHA-256 hashes of ANDROID_ID, the APK signing certificate and the device public key. It throws
 * if there is no user, the project differs, ANDROID_ID is blank, or the APK does not have exactly
 * one signer.
 */
package il.co.mimelor.smartglasses

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

internal fun registrationBundle(context: Context): JSONObject {
    val user = checkNotNull(FirebaseAuth.getInstance().currentUser?.uid) { "identity not prepared" }
    val projectId = FirebaseApp.getInstance().options.projectId
    check(projectId == "your-project-id")
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    require(!androidId.isNullOrBlank())
    // Uses the first eight hex digits of the ANDROID_ID hash in upper case. For example, a hash
    // starting "3fa91c0e" becomes "3FA91C0E" and later yields deviceId "STV-3FA9-1C0E".
    val compactHash = androidId.toByteArray().hash().take(8).uppercase(Locale.ROOT)
    val publicKey = AndroidDeviceProof().publicKey
    // `singleOrNull` gives null for both zero and several signers, so either case ends in `error`.
    val signer = context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.GET_SIGNING_CERTIFICATES,
    ).signingInfo?.apkContentsSigners?.singleOrNull()
        ?: error("single signer required")
    return JSONObject()
        .put("schemaVersion", 1)
        .put("projectId", projectId)
        .put("applicationId", context.packageName)
        .put("versionName", "1.8-mother")
        .put("androidSdk", Build.VERSION.SDK_INT)
        .put("releaseCertificateSha256", signer.toByteArray().hash())
        .put("uid", user)
        .put("deviceHash", androidId.toByteArray().hash())
        .put("deviceId", "STV-${compactHash.take(4)}-${compactHash.drop(4)}")
        .put("publicKey", publicKey)
        .put("keyFingerprint", Base64.getDecoder().decode(publicKey).hash())
}

// SHA-256 digest as lowercase hex.
private fun ByteArray.hash(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it.toInt() and 0xff) }

fun copyRegistrationBundle(context: Context) {
    val text = registrationBundle(context).toString()
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("STV6 device registration", text))
    Toast.makeText(context, "פרטי הרישום הועתקו. מסור אותם לתמיכה לאישור המכשיר.", Toast.LENGTH_LONG).show()
}
