/*
 * Gives the support screen two click actions on a device code, chosen by constructor argument
 * order: mode 0 copies the code to the clipboard with a short toast, and mode 1 builds a request
 * message containing the code and lets the user pick how to send it.
 */
package app.history

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import il.co.mimelor.smartglasses.SupportActivity

class DeviceCodeClickListener : View.OnClickListener {
    val mode: Int
    val activity: SupportActivity
    val deviceCode: String

    constructor(activity: SupportActivity, deviceCode: String) {
        mode = 0
        this.activity = activity
        this.deviceCode = deviceCode
    }

    /**
     * Only the swapped argument order selects mode 1; both constructors fill the same fields.
     */
    constructor(deviceCode: String, activity: SupportActivity) {
        mode = 1
        this.deviceCode = deviceCode
        this.activity = activity
    }

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                val clipboard: ClipboardManager =
                    activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip: ClipData = ClipData.newPlainText("Acme Device Code", deviceCode)
                clipboard.setPrimaryClip(clip)

                Toast.makeText(activity, "קוד המכשיר הועתק", Toast.LENGTH_SHORT).show()
            }

            else -> {
                // trimIndent strips the common leading indentation, so the device code line sits
                // flush left in the sent text.
                val message: String = """
                שלום Acme,

                אני מבקש קוד הפעלה עבור SmartGlasses.

                Device ID:
                $deviceCode
            """.trimIndent()

                // Let user choose
                val options: Array<CharSequence> = arrayOf<CharSequence>("WhatsApp", "E-mail")
                // Picking an item passes activity, message and 3 to SendCodeListener; the cancel
                // button has no listener and only dismisses the dialog.
                AlertDialog.Builder(activity)
                    .setTitle("בקשת קוד הפעלה")
                    .setItems(options, SendCodeListener(activity, message, 3))
                    .setNegativeButton("ביטול", null)
                    .show()
            }
        }
    }
}
