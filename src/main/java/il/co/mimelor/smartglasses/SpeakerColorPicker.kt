/*
 * Shows a dialog for choosing one speaker's color and keeps the hue bar, saturation/brightness
 * plane, hex field, preview and contrast note in step. Every input path (dragging the hue bar,
 * touching the plane, typing a code) writes `selected` and then calls `render`, which pushes that
 * color back into all the controls. The `syncing` flag is raised while `render` runs, so the
 * controls' own listeners ignore those programmatic updates instead of looping. `hsv` keeps the
 * last meaningful hue between updates. The save button is wired after `show()`, so a bad code
 * keeps the dialog open and `saved` runs only on success.
 */
package il.co.mimelor.smartglasses

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

/**
 * Speaker color picker dialog: a hue bar, a saturation/brightness plane and
 * RGB hex entry, with Hebrew labels and accessibility labels on every control.
 * Pure derivations (the outline decision, RGB-hex entry) live in [SpeakerColorMath].
 */

private fun Activity.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Activity.showSpeakerColorPicker(index: Int, initial: Int, saved: (Int) -> Unit) {
    // The single source of truth for the chosen color: each input path assigns it before calling
    // render.
    var selected = initial
    var syncing = false
    // Hue is in degrees from 0 to 360, and saturation and value run from 0 to 1; this array
    // persists across renders.
    val hsv = FloatArray(3).also { Color.colorToHSV(selected, it) }
    // One-based for display, so index 0 is shown as speaker 1.
    val speakerNumber = index + 1

    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(16))
    }
    val preview = TextView(this).apply {
        text = "דובר $speakerNumber — זהו תמלול לדוגמה"
        textSize = 24f
        setPadding(dp(8), dp(12), dp(8), dp(12))
    }
    val contrast = TextView(this).apply {
        textSize = 14f
        setTextColor(Color.DKGRAY)
    }

    // Hue in tenths of a degree. The hue gradient above it runs left to right,
    // so the bar keeps a left-to-right direction in RTL layouts.
    val hueBar = SeekBar(this).apply {
        // Progress 1234 maps to a hue of 123.4, and the top value of 3599 gives 359.9.
        max = 3599
        contentDescription = "גוון הצבע"
        layoutDirection = View.LAYOUT_DIRECTION_LTR
    }
    val hexInput = EditText(this).apply {
        isSingleLine = true
        hint = "#RRGGBB"
        contentDescription = "קוד צבע RGB"
        // Seven characters fit the leading '#' plus six hex digits.
        filters = arrayOf(InputFilter.LengthFilter(7))
        layoutDirection = View.LAYOUT_DIRECTION_LTR
    }

    // Declared before render because render reads it, but assigned afterwards because the plane's
    // callback calls render.
    lateinit var plane: SaturationValuePlane

    // Pushes the selected color into every control. Grey and black keep the
    // last hue, since their own hue is meaningless.
    fun render(syncHex: Boolean = true) {
        syncing = true
        val fresh = FloatArray(3)
        Color.colorToHSV(selected, fresh)
        // Pure grey has saturation 0 and black has value 0, and colorToHSV then reports hue 0,
        // which would snap the bar to red.
        if (fresh[1] > 0f && fresh[2] > 0f) {
            hsv[0] = fresh[0]
        }
        hsv[1] = fresh[1]
        hsv[2] = fresh[2]
        // A hue of 210.56 becomes progress 2105, truncated rather than rounded.
        hueBar.progress = (hsv[0] * 10).toInt()
        plane.setHsv(hsv)
        preview.previewSpeakerColor(selected)
        contrast.text = if (SpeakerColorMath.needsOutline(selected)) {
            "גוון כהה: נוספה הילה בהירה לקריאות על שחור. ניתן לבחור גוון בהיר יותר."
        } else {
            "תצוגה מקדימה על רקע השחור של התמלול"
        }
        if (syncHex) {
            // The setText call triggers afterTextChanged, which returns early because syncing is
            // still true.
            hexInput.setText(SpeakerColorMath.hex(selected))
            // Moves the cursor to the end of the replaced text.
            hexInput.setSelection(hexInput.text.length)
        }
        syncing = false
    }

    // Picks saturation and brightness for the current hue.
    plane = SaturationValuePlane(this) { color ->
        selected = color
        render()
    }.apply { contentDescription = "לוח צבעים מלא: רוויה ובהירות" }

    layout.addView(preview)
    layout.addView(TextView(this).apply { text = "בחר גוון, ואז גע בלוח לבחירת רוויה ובהירות" })
    layout.addView(View(this).apply {
        background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
                Color.BLUE, Color.MAGENTA, Color.RED
            )
        )
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12)))
    layout.addView(hueBar)
    layout.addView(
        plane,
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(190))
    )
    layout.addView(hexInput)
    layout.addView(contrast)

    hueBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Setting progress inside render also fires this listener, and the syncing check stops
            // that from re-entering render.
            if (fromUser && !syncing) {
                hsv[0] = progress / 10f
                selected = Color.HSVToColor(hsv)
                render()
            }
        }
        override fun onStartTrackingTouch(bar: SeekBar?) = Unit
        override fun onStopTrackingTouch(bar: SeekBar?) = Unit
    })
    // Typing a code previews live but never rewrites the field under the cursor;
    // an invalid code shows an error on the field.
    hexInput.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            // Ignores edits made by render itself.
            if (syncing) return
            val parsed = SpeakerColorMath.parseHex(s.toString())
            // A valid code clears any earlier error.
            hexInput.error = if (parsed == null) "יש להזין שש ספרות RGB" else null
            parsed?.let {
                selected = it
                render(syncHex = false)
            }
        }
    })

    // Runs after plane is assigned, so the first render can safely reach it, and every control
    // shows the initial color before the dialog appears.
    render()
    val dialog = AlertDialog.Builder(this)
        .setTitle("צבע דובר $speakerNumber")
        .setView(ScrollView(this).apply { addView(layout) })
        .setPositiveButton("שמור", null)
        .setNegativeButton("ביטול", null)
        .show()
    // getButton is called after show() returns, once the dialog and its buttons are built.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val confirmed = SpeakerColorMath.parseHex(hexInput.text.toString())
        if (confirmed == null) {
            hexInput.error = "יש להזין שש ספרות RGB"
        } else {
            saved(selected)
            dialog.dismiss()
        }
    }
}
