/*
 * Character style that draws text in one speaker's color. It adds a light gray 1.5 dp shadow halo
 * when SpeakerColorMath.needsOutline asks for one, and otherwise clears any shadow left on the
 * paint.
 */
package il.co.mimelor.smartglasses

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle

internal class SpeakerColorSpan(
    val speakerIndex: Int,
    private val color: Int,
    private val density: Float,
) : CharacterStyle() {
    override fun updateDrawState(paint: TextPaint) {
        paint.color = color
        if (SpeakerColorMath.needsOutline(color)) {
            paint.setShadowLayer(1.5f * density, 0f, 0f, Color.LTGRAY)
        } else {
            paint.clearShadowLayer()
        }
    }
}
