/*
 * Builds the full-screen microphone gain screen: a dial for input gain, return and reset buttons,
 * a live RMS level bar and a background noise check. The chosen gain is clamped and published to
 * the shared SonioxGainMeter, and it is saved to preferences only when a change asks for it. While
 * the view is attached, a 120 ms poll reads SonioxGainMeter.level and recolours the bar and
 * labels. The noise check bumps a shared counter as a request id, and it shows a verdict only when
 * a later level reading carries that same id.
 */
package il.co.mimelor.smartglasses

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Locale
import kotlin.math.roundToInt

class SonioxGainControls(
    context: Context,
    private val prefs: SharedPreferences,
    fromCaptions: Boolean,
    onReturn: () -> Unit,
) : LinearLayout(context) {

    private val levelLabel = TextView(context)
    private val noiseLabel = TextView(context)
    private val levelBar =
        ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val quietButton: Button
    /**
     * Stored in tenths of a dB and clamped to 0..60, so a saved 75 loads as 60, which is +6.0 dB.
     */
    private var gain =
        prefs.getInt(SonioxGainMeter.PREFERENCE, 0).coerceIn(0, MAXIMUM)
    private val dial = GainDial(context, gain) { tenths, persist ->
        selectGain(tenths, persist)
    }
    /**
     * Id of the pending noise check; it is null when none was asked for or once live audio stops.
     */
    private var quietRequest: Int? = null

    // Polls the shared meter while the view is attached.
    private val refresh = object : Runnable {
        // Started in onAttachedToWindow and removed in onDetachedFromWindow, so it reposts itself
        // only while the view is on screen.
        override fun run() {
            showLevel()
            postDelayed(this, 120)
        }
    }

    init {
        orientation = VERTICAL
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.rgb(12, 27, 53), Color.rgb(4, 10, 20)),
        )
        val base = dp(20)
        setPadding(base, base, base, base)
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
            val safe = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout(),
            )
            // Padding is rebuilt as the inset plus base each time, so repeated inset passes do not
            // add up.
            view.setPadding(
                safe.left + base,
                safe.top + base,
                safe.right + base,
                safe.bottom + base,
            )
            // Returned unconsumed, so child views still receive the insets.
            insets
        }
        addView(
            TextView(context).apply {
                text = "רגישות המיקרופון"
                textSize = 24f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
            },
        )
        addView(
            dial,
            LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f),
        )
        addView(
            action(
                if (fromCaptions) "חזור לתמלול" else "חזור להגדרות",
                Color.rgb(55, 230, 130),
                Color.rgb(4, 29, 20),
                60,
                onReturn,
            ),
        )
        // Resetting saves 0 right away, unlike the initial selectGain call.
        addView(
            action("איפוס רגישות", Color.rgb(24, 45, 70), Color.WHITE, 44) {
                selectGain(0, true)
            },
        )
        addView(
            TextView(context).apply {
                text = "עוצמת שמע חיה · RMS"
                setTextColor(Color.WHITE)
                textSize = 15f
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(12) },
        )
        levelBar.progressBackgroundTintList =
            ColorStateList.valueOf(Color.rgb(56, 74, 102))
        addView(
            levelBar,
            LayoutParams(LayoutParams.MATCH_PARENT, dp(12)),
        )
        levelLabel.minLines = 2
        addView(levelLabel)
        quietButton = Button(context).apply {
            text = "מדוד רעש רקע"
            setOnClickListener {
                // The incremented counter becomes this view's request id; an older answer carrying
                // a smaller quietId is then ignored in showLevel.
                SonioxGainMeter.quietCheck += 1
                quietRequest = SonioxGainMeter.quietCheck
                noiseLabel.text = "שמור על שקט למשך כארבע שניות"
            }
        }
        addView(quietButton)
        noiseLabel.setTextColor(Color.rgb(212, 225, 242))
        addView(noiseLabel)
        // Pushes the loaded gain into the meter and the dial without writing it back to
        // preferences.
        selectGain(gain, false)
        showLevel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ViewCompat.requestApplyInsets(this)
        post(refresh)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(refresh)
        super.onDetachedFromWindow()
    }

    private fun selectGain(value: Int, persist: Boolean) {
        // Clamping here covers both the dial and the reset button: -5 becomes 0 and 80 becomes 60.
        gain = value.coerceIn(0, MAXIMUM)
        SonioxGainMeter.gainTenths = gain
        dial.value = gain
        // Locale.ROOT keeps a dot separator, so 35 tenths reads "3.5" whatever the device locale.
        val decibels = String.format(Locale.ROOT, "%.1f", gain / 10.0)
        dial.contentDescription = "הגברת שמע ל־Soniox +$decibels dB"
        ViewCompat.setStateDescription(dial, "+$decibels dB")
        if (persist) {
            prefs.edit().putInt(SonioxGainMeter.PREFERENCE, gain).apply()
        }
    }

    private fun showLevel() {
        // Readings older than 750 ms count as no live audio.
        val value = SonioxGainMeter.level
            ?.takeIf { SystemClock.elapsedRealtime() - it.measuredAt < 750 }
        // The noise check can only start while fresh audio is arriving.
        quietButton.isEnabled = value != null
        if (value == null) {
            levelBar.progress = 0
            levelLabel.setTextColor(Color.rgb(192, 209, 230))
            levelLabel.text = "מד העוצמה זמין בזמן תמלול פעיל"
            noiseLabel.text = ""
            // Dropping the pending request means an answer that arrives after audio resumes is not
            // shown.
            quietRequest = null
            return
        }
        // Overload is checked first, so it wins even when the level is in range; for example -20
        // dBFS falls through both bounds and counts as normal.
        val (label, color) = when {
            value.overload -> "קול חזק מדי · זוהה עומס או הופעלה הגבלת שיא" to
                Color.rgb(255, 85, 101)
            value.outputDbfs > -12 -> "קול חזק מדי" to Color.rgb(255, 85, 101)
            value.outputDbfs < -38 -> "קול חלש" to Color.rgb(255, 216, 64)
            else -> "קול תקין" to Color.rgb(65, 243, 142)
        }
        levelBar.progressTintList = ColorStateList.valueOf(color)
        // Maps -60..0 dBFS onto 0..100, so -30 gives 50 and -75 clamps to 0; roundToInt throws on
        // NaN, so non-finite readings, such as −∞ for silence, show 0.
        levelBar.progress = if (value.outputDbfs.isInfinite() || value.outputDbfs.isNaN()) {
            0
        } else {
            ((value.outputDbfs + 60.0) * 100.0 / 60.0)
                .roundToInt()
                .coerceIn(0, 100)
        }
        levelLabel.setTextColor(color)
        val decibels = if (value.outputDbfs.isInfinite() || value.outputDbfs.isNaN()) {
            "−∞"
        } else {
            String.format(Locale.ROOT, "%.1f", value.outputDbfs)
        }
        levelLabel.text = "$label · RMS $decibels dBFS"
        // A null quietResult for the current request keeps the stay-quiet prompt on screen until a
        // verdict arrives.
        if (quietRequest == value.quietId) {
            noiseLabel.text = when (value.quietResult) {
                SonioxGainMeter.QuietResult.LOUD ->
                    "רעשי רקע חזקים נמדדו בחלון השקט"
                SonioxGainMeter.QuietResult.UNSTABLE ->
                    "המדידה לא יציבה. נסה שוב כשהסביבה שקטה מדיבור."
                SonioxGainMeter.QuietResult.NORMAL ->
                    "לא נמדד רעש רקע חריג בחלון השקט"
                null ->
                    "שמור על שקט למשך כארבע שניות"
            }
        }
    }

    private fun action(
        label: String,
        fill: Int,
        foreground: Int,
        height: Int,
        callback: () -> Unit,
    ): Button = Button(context).apply {
        text = label
        // Buttons 60 dp or taller, such as the return button, get the larger text.
        textSize = if (height >= 60) 22f else 16f
        setTextColor(foreground)
        background = GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(14).toFloat()
        }
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(height)).apply {
            topMargin = dp(7)
        }
        setOnClickListener { callback() }
    }

    /**
     * Rounds to whole pixels: at density 2.75, dp(20) is 55 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    companion object {
        // The upper bound in tenths of a dB, so the gain tops out at +6.0 dB.
        private const val MAXIMUM = 60
    }
}
