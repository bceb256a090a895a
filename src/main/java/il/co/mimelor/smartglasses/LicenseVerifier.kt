/*
 * Keeps the verify signature callable. It ignores every argument and returns an invalid Result
 * with no dates, carrying only the Hebrew message that sends the user to the activation screen.
 */
package il.co.mimelor.smartglasses

import android.content.Context

/**
 * Local verification is retired. This verifier always fails closed and
 * points the user to the activation screen, where the code is checked
 * against the server.
 */
object LicenseVerifier {
    data class Result(
        val valid: Boolean,
        val startDate: String? = null,
        val expiryDate: String? = null,
        val error: String? = null,
    )

    fun verify(context: Context?, code: String, currentDeviceId: String): Result =
        Result(false, error = "יש להזין את קוד STV במסך ההפעלה לצורך אימות מול השרת.")
}
