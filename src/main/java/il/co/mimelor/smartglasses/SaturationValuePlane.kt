/*
 * A square color picker where horizontal position sets saturation and vertical position sets
 * value, at the hue most recently passed to `setHsv`. `onDraw` paints the gradient plane and a
 * ring marker at the current point. Touches move that point, report the resulting ARGB color
 * through `onChange`, and redraw the view.
 */
package il.co.mimelor.smartglasses

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View

internal class SaturationValuePlane(context: Context, private val onChange: (Int) -> Unit) : View(context) {
    private val hsv = floatArrayOf(0f, 1f, 1f)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setHsv(values: FloatArray) {
        // Copies the values rather than keeping the caller's array. The source must hold exactly
        // hue, saturation and value, because a longer array overflows the three-slot `hsv`.
        values.copyInto(hsv)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width.toFloat()
        val height = height.toFloat()
        if (width <= 0f || height <= 0f) return
        val pure = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
        paint.style = Paint.Style.FILL
        // Multiplying the two gradients gives white at top-left, the pure hue at top-right and
        // black along the bottom. A point halfway across and halfway down shows a half-saturated
        // color at half brightness.
        paint.shader = ComposeShader(
            LinearGradient(0f, 0f, width, 0f, Color.WHITE, pure, Shader.TileMode.CLAMP),
            LinearGradient(0f, 0f, 0f, height, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP),
            PorterDuff.Mode.MULTIPLY,
        )
        canvas.drawRect(0f, 0f, width, height, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * resources.displayMetrics.density
        paint.color = Color.BLACK
        // With saturation 0.25 and value 0.75 in a 200×100 view, the marker sits at (50, 25). A
        // black outer ring and a white inner ring keep it visible on both light and dark areas.
        canvas.drawCircle(hsv[1] * width, (1f - hsv[2]) * height, 8f * resources.displayMetrics.density, paint)
        paint.color = Color.WHITE
        canvas.drawCircle(hsv[1] * width, (1f - hsv[2]) * height, 6f * resources.displayMetrics.density, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked !in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                parent.requestDisallowInterceptTouchEvent(false)
            }
            return super.onTouchEvent(event)
        }
        // Stops scrolling parents from taking over the gesture while dragging, and releases that
        // hold on UP here or on CANCEL above.
        parent.requestDisallowInterceptTouchEvent(event.actionMasked != MotionEvent.ACTION_UP)
        // `coerceAtLeast(1)` avoids dividing by zero before layout, and clamping pins touches
        // outside the view to its edges.
        hsv[1] = (event.x / width.coerceAtLeast(1)).coerceIn(0f, 1f)
        hsv[2] = (1f - event.y / height.coerceAtLeast(1)).coerceIn(0f, 1f)
        onChange(Color.HSVToColor(hsv))
        invalidate()
        // Reports a click when the gesture ends, so click listeners and accessibility services see
        // one.
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
