/*
 * Copies the device code of an activation screen to the clipboard and confirms with a short toast;
 * mode picks the behaviour, and target is cast to ActivationActivity on every click.
 */
package app.history

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import il.co.mimelor.smartglasses.ActivationActivity

/**
 * Mode 0 copies the device code of the ActivationActivity target to the clipboard.
 */
class ActionClickListener(val mode: Int, val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Any mode other than 0 falls through and does nothing, and a target that is not an
        // ActivationActivity makes the cast throw ClassCastException.
        when (mode) {
            0 -> {
                val activity = target as ActivationActivity

                val deviceCode: String = activity.deviceCode()

                val clipboard: ClipboardManager =
                    activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip: ClipData = ClipData.newPlainText("Acme Device Code", deviceCode)
                clipboard.setPrimaryClip(clip)

                Toast.makeText(activity, "קוד המכשיר הועתק", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
