package app.history

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.google.android.material.datepicker.l_2
import il.co.mimelor.smartglasses.ActivationActivity
import widgets.ClearableInput
import widgets.PasswordToggle
import widgets.Refreshable

/**
 * The type of target must match mode: 0 is ActivationActivity, 1 is ClearableInput, 2 is
 * Refreshable and 3 is PasswordToggle. A mismatch throws ClassCastException on click, and any
 * other mode falls to the last branch.
 */
class ActionClickListener(val mode: Int, val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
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

            1 -> {
                val clearable: ClearableInput = target as ClearableInput
                val input: EditText? = clearable.editText
                if (input != null) {
                    input.text?.clear()
                    // This runs only when an EditText is present, so the state is refreshed after
                    // the text is emptied.
                    clearable.refreshState()
                }
            }

            2 -> {
                val refreshable: Refreshable = target as Refreshable
                refreshable.refresh()
            }

            3 -> {
                val toggle: PasswordToggle = target as PasswordToggle
                val input: EditText? = toggle.editText
                if (input != null) {
                    // The caret is saved first because swapping the transformation method resets
                    // the selection. selectionEnd is -1 when there is no selection, which is why
                    // the position is restored only when it is non-negative.
                    val cursor: Int = input.selectionEnd
                    if (input.transformationMethod !is PasswordTransformationMethod) {
                        input.setTransformationMethod(PasswordTransformationMethod.getInstance())
                    } else {
                        input.setTransformationMethod(null)
                    }
                    if (cursor >= 0) {
                        input.setSelection(cursor)
                    }
                    toggle.refreshState()
                }
            }

            else -> (target as l_2).G()
        }
    }

}
