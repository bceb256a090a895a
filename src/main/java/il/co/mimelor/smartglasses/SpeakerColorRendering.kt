/*
 * Backs the speaker color store with SharedPreferences and paints speaker-colored preview text on
 * black, adding a light glow when `SpeakerColorMath` judges the color to need an outline.
 */
package il.co.mimelor.smartglasses

import android.content.SharedPreferences
import android.graphics.Color
import android.widget.TextView

internal fun speakerColorStore(prefs: SharedPreferences): SpeakerColorStore =
    SpeakerColorStore(
        read = { key ->
            try {
                // The contains check separates a missing key (null) from a stored 0, and a key
                // holding a non-int value is read as missing.
                if (prefs.contains(key)) prefs.getInt(key, 0) else null
            } catch (_: ClassCastException) {
                null
            }
        },
        write = { values ->
            prefs.edit().apply {
                values.forEach { (key, value) ->
                    if (value == null) remove(key) else putInt(key, value)
                }
                // All changes go in one batch, written asynchronously.
                apply()
            }
        },
        defaultColors = listOf(
            0xFFE8E8E8.toInt(),
            0xFF60A5FA.toInt(),
            0xFFF87171.toInt(),
            0xFFFACC15.toInt(),
            0xFF4ADE80.toInt()
        ),
        readKeys = { prefs.all.keys }
    )

fun TextView.previewSpeakerColor(color: Int) {
    setBackgroundColor(Color.BLACK)
    setTextColor(color)
    // At density 2 the glow radius is 3 pixels, and a radius of 0 removes the shadow layer.
    val outlineWidth = if (SpeakerColorMath.needsOutline(color)) resources.displayMetrics.density * 1.5f else 0f
    setShadowLayer(outlineWidth, 0f, 0f, Color.LTGRAY)
}
