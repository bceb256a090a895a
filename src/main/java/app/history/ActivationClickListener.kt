/*
 * Handles three button actions, chosen by the constructor that built the listener: mode 0 verifies
 * a typed license code and stores it, mode 1 pastes a code from the clipboard and clicks the
 * activate button, and mode 2 swaps the speech and display languages in preferences. Each
 * constructor stores its arguments in the loosely typed source, host and view fields, and onClick
 * casts them back according to mode. Mode 1 hands off through performClick, so whatever listener
 * the stored button has, such as a mode 0 instance, does the checking.
 */
package app.history

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import il.co.mimelor.smartglasses.ActivationActivity
import il.co.mimelor.smartglasses.LicenseVerifier
import il.co.mimelor.smartglasses.MainActivity
import java.util.regex.Pattern

class ActivationClickListener : View.OnClickListener {
    /**
     * Selects the branch in onClick: the two activation constructors set 0 and 1, the preferences
     * constructor sets 2, and onClick treats every value other than 0 and 1 as the language swap.
     */
    val mode: Int
    val host: KeyEvent.Callback
    val source: Any
    val view: TextView

    /**
     * The speechLabel argument is stored in view and displayLabel in host, so view gets the
     * speech-language label and host gets the display-language label.
     */
    constructor(source: SharedPreferences, speechLabel: TextView, displayLabel: TextView) {
        mode = 2
        this.source = source
        view = speechLabel
        host = displayLabel
    }

    /**
     * Mode 0: source is the code input, host is the activation screen, and view is the status
     * label that shows the success text or the error.
     */
    constructor(source: EditText, activation: ActivationActivity, status: TextView) {
        mode = 0
        this.source = source
        host = activation
        view = status
    }

    /**
     * Kotlin tells this apart from the mode 0 constructor only by argument types and order, since
     * both take an ActivationActivity and an EditText.
     */
    constructor(activation: ActivationActivity, source: EditText, activateButton: Button) {
        mode = 1
        host = activation
        this.source = source
        view = activateButton
    }

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // The code is trimmed before verification, and this trimmed string is also what
                // gets stored.
                val code: String = (source as EditText).text.toString().trim()

                val activation: ActivationActivity = host as ActivationActivity

                val deviceCode: String = activation.deviceCode()
                val validation: LicenseVerifier.Result =
                    LicenseVerifier.verify(activation, code, deviceCode)
                val expiryDate: String? = validation.expiryDate

                if (validation.valid) {
                    val prefs: SharedPreferences =
                        activation.getSharedPreferences("license", Context.MODE_PRIVATE)

                    // Stored in the private license preferences with apply, which writes
                    // asynchronously; a null expiryDate removes that key, because putString with
                    // null acts like remove, and the label then ends in the text null.
                    prefs.edit().putBoolean("activated", true)
                        .putString("licenseCode", code)
                        .putString("licenseStartDate", validation.startDate)
                        .putString("licenseExpiryDate", expiryDate)
                        .apply()

                    view.text = "ההפעלה הצליחה עד " + expiryDate
                    Toast.makeText(activation, "האפליקציה הופעלה", Toast.LENGTH_SHORT).show()

                    // Move on to the application.
                    activation.startActivity(Intent(activation, MainActivity::class.java))
                    // Finishing the activation screen keeps back navigation from MainActivity from
                    // returning to it.
                    activation.finish()
                } else {
                    // A fixed message stands in when the verifier gives no error text.
                    val error: String = validation.error ?: "קוד ההפעלה שגוי"
                    view.text = error
                }
            }

            1 -> {
                val activation: ActivationActivity = host as ActivationActivity
                val code: EditText = source as EditText
                val activate: Button = view as Button

                val clipboard: ClipboardManager =
                    activation.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // primaryClip is null when there is nothing on the clipboard, and the safe calls
                // then leave rawText null, which becomes an empty string below.
                val clip: ClipData? = clipboard.primaryClip
                val rawText: String? = clip?.getItemAt(0)?.coerceToText(activation)?.toString()
                // Strip all whitespace from the pasted code
                val text: String =
                    if (rawText != null) Pattern.compile("\\s+").matcher(rawText).replaceAll("").trim() else ""

                // Blank text only shows a toast and returns, leaving the field and the button
                // untouched.
                if (text.isBlank()) {
                    Toast.makeText(activation, "לא נמצא קוד להדבקה", Toast.LENGTH_SHORT).show()
                    return
                }

                code.setText(text)
                // performClick runs the button's own click listener, so the pasted code is handled
                // exactly as if the user had typed it and pressed the button.
                activate.performClick()
            }

            else -> {
                val prefs: SharedPreferences = source as SharedPreferences
                val displayLabel: TextView = host as TextView

                // Each read has a default, so with nothing saved the speech side starts as he and
                // the display side as en; the elvis fallbacks only cover a null result.
                val oldSpeechName: String = prefs.getString("speechLanguageName", "עברית") ?: "עברית"
                val oldSpeechCode: String = prefs.getString("speechLanguageCode", "he") ?: "he"
                val oldDisplayName: String = prefs.getString("displayLanguageName", "English") ?: "English"
                val oldDisplayCode: String = prefs.getString("displayLanguageCode", "en") ?: "en"

                // All four keys go into one edit so the swap is applied together; for example
                // speech he with display en becomes speech en with display he.
                prefs.edit()
                    .putString("speechLanguageName", oldDisplayName)
                    .putString("speechLanguageCode", oldDisplayCode)
                    .putString("displayLanguageName", oldSpeechName)
                    .putString("displayLanguageCode", oldSpeechCode)
                    .apply()

                // Each label shows its new value, which is the old value of the opposite side.
                view.text = "\uD83C\uDFA4 שפת הדיבור: " + oldDisplayName
                displayLabel.text = "\uD83C\uDF0D שפת התצוגה: " + oldSpeechName
            }
        }
    }
}
