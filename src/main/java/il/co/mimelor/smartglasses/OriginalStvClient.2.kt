/*
 * Derives a stable device identifier from the SHA-256 of the Android ID, formats a short display
 * form of it, and maps server error codes to user-facing Hebrew messages.
 */
package il.co.mimelor.smartglasses

import android.app.Activity
import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale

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
