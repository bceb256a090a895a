/*
 * Draws a semicircular gain dial and turns touch drags, D-pad presses and accessibility progress
 * requests into calls to select, with a flag that is true when the change is final. The value is
 * in tenths of a decibel, 0 to 60, shown as 0 to +6 dB. Reporting a value never changes the dial;
 * it redraws only when the owner assigns value. Touch handling and drawing share centerY and
 * radius, so touch angles match the drawn arc.
 */
package il.co.mimelor.smartglasses

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.SeekBar
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

internal class GainDial(
    context: Context,
    initial: Int,
    private val select: (Int, Boolean) -> Unit,
) : View(context) {
    /**
     * Shared by every draw and reset property by property in onDraw, so only the gradient is
     * allocated per frame.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arc = RectF()
    var value = initial
        set(newValue) { field = newValue; invalidate() }
    /**
     * One colour per 45° quarter of the upper half, from the 0 dB end on the left to the +6 dB end
     * on the right.
     */
    private val bands = intArrayOf(Color.rgb(54, 255, 115), Color.rgb(44, 162, 255), Color.rgb(255, 224, 49), Color.rgb(255, 65, 84))

    init {
        // Focus lets onKeyDown receive D-pad presses.
        isFocusable = true
        isClickable = true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = SeekBar::class.java.name
        // Reported in dB, so value 35 is announced as 3.5 within 0 to 6.
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
            AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0f, 6f, value / 10f))
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        if (action != AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id ||
            arguments == null || !arguments.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)) {
            return super.performAccessibilityAction(action, arguments)
        }
        val v = arguments.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)
        if (v.isNaN() || v.isInfinite()) return super.performAccessibilityAction(action, arguments)
        // A requested 2.46 becomes 24.6 and rounds to 25; requests outside 0 to 6 are clamped
        // first.
        select((v.coerceIn(0f, 6f) * 10).roundToInt(), true)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Steps are 5 tenths, half a decibel, and are committed at once.
            select(value + if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 5 else -5, true)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Keeps scrolling parents from taking over the drag until the finger lifts.
                parent.requestDisallowInterceptTouchEvent(event.actionMasked != MotionEvent.ACTION_UP)
                val dx = event.x - width / 2f
                val dy = event.y - centerY()
                // Capping dy just below zero treats a touch under the pivot as level with it, so
                // the angle stays between -π and 0.
                val angle = atan2(dy.coerceAtMost(-0.001f), dx)
                // Maps -π (left) to 0, -π/2 (straight up) to 30 and 0 (right) to 60; only
                // ACTION_UP commits the value.
                val next = (60 * (1 + angle / PI)).roundToInt()
                select(next, event.actionMasked == MotionEvent.ACTION_UP)
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                // A cancelled gesture commits the last assigned value, replacing any provisional
                // ones.
                select(value, true)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun centerY(): Float {
        val density = resources.displayMetrics.density
        return height - 66f * density
    }

    private fun radius(): Float {
        val density = resources.displayMetrics.density
        // Zero or negative on views too small for the margins, which makes onDraw draw nothing.
        return minOf(
            width / 2f - 26f * density,
            centerY() - 18f * density)
    }

    override fun onDraw(canvas: Canvas) {
        val radius = radius()
        if (radius <= 0f) return
        val cx = width / 2f
        val cy = centerY()
        val density = resources.displayMetrics.density
        arc.set(cx - radius, cy - radius, cx + radius, cy + radius)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 15f * density
        paint.strokeCap = Paint.Cap.BUTT
        bands.forEachIndexed { i, band ->
            paint.color = band
            // Each band starts 45° after the previous one but sweeps 43°, leaving 2° gaps; the
            // last sweeps 45° to end exactly at 360°.
            val sweep = if (i == bands.lastIndex) 45f else 43f
            canvas.drawArc(arc, 180f + i * 45f, sweep, false, paint)
        }
        // 3° per tenth: 0 points left at 180°, 30 straight up at 270° because y grows downward,
        // and 60 right at 360°.
        val angle = Math.toRadians((180 + value * 3).toDouble())
        val cos = cos(angle).toFloat()
        val sin = sin(angle).toFloat()
        paint.color = Color.WHITE
        paint.strokeWidth = 5f * density
        paint.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(cx, cy, cx + cos * (radius - 10 * density), cy + sin * (radius - 10 * density), paint)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(cx + cos * radius, cy + sin * radius, 7f * density, paint)
        paint.shader = RadialGradient(cx, cy, 25f * density,
            intArrayOf(Color.rgb(155, 232, 255), Color.rgb(30, 140, 255), Color.TRANSPARENT),
            floatArrayOf(0f, .42f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, 25f * density, paint)
        // Later fills must use plain colours, so the shader is cleared.
        paint.shader = null
        paint.color = Color.rgb(147, 223, 255); canvas.drawCircle(cx, cy, 7f * density, paint)
        paint.color = Color.rgb(216, 228, 248); paint.textSize = 14f * density
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("0 dB", cx - radius, cy + 24 * density, paint)
        canvas.drawText("+6 dB", cx + radius, cy + 24 * density, paint)
        paint.color = Color.WHITE; paint.textSize = 36f * density
        paint.typeface = Typeface.DEFAULT_BOLD
        // Value 35 prints +3.5 dB.
        val db = "+${value / 10}.${value % 10} dB"
        canvas.drawText(db, cx, cy + 58 * density, paint)
    }
}
