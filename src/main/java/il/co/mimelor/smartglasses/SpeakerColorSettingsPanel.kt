/*
 * Builds a speaker color settings section inside the given LinearLayout: a heading, then a preview
 * button and a hue bar for each of three speakers, then a restore-defaults button. Colors live in
 * the store returned by speakerColorStore(prefs). The preview opens showSpeakerColorPicker, while
 * the hue bar writes fully saturated colors straight to the store. After a pick or a restore, the
 * local refresh() reads all three colors back and redraws the preview text, bar position,
 * accessibility description and colored thumb, so the views always follow the store.
 */
package il.co.mimelor.smartglasses

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import kotlin.math.roundToInt

internal fun installSpeakerColorSettings(
    activity: android.app.Activity,
    prefs: android.content.SharedPreferences,
    panel: android.widget.LinearLayout,
) {
    val store = speakerColorStore(prefs)
    // Converts dp to whole pixels using the activity's display density, rounded, so at density
    // 2.75, 8.dp() gives 22.
    fun Int.dp(): Int =
        (this * activity.resources.displayMetrics.density).roundToInt()
    panel.addView(
        android.widget.TextView(activity).apply {
            text = "צבעי דוברים"
            textSize = 22f
            setTextColor(Color.rgb(0x6A, 0x2C, 0x91))
            isAccessibilityHeading = true
            setPadding(0, 8.dp(), 0, 8.dp())
        },
    )
    // These lists are filled in speaker order by the loop below. refresh() indexes them by speaker
    // number, so it must not run until all three entries exist.
    val previews = ArrayList<android.widget.Button>()
    val seekBars = ArrayList<android.widget.SeekBar>()
    val previewIDs = listOf(
        R.id.speakerPreview1,
        R.id.speakerPreview2,
        R.id.speakerPreview3,
    )
    val hueIDs = listOf(
        R.id.speakerHue1,
        R.id.speakerHue2,
        R.id.speakerHue3,
    )
    // Redraws every speaker from stored values only. A stored hue of 210 degrees puts the bar at
    // progress 2100, because the bar counts tenths of a degree.
    fun refresh() {
        repeat(3) { index ->
            val color = store.get(index)
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            // Setting progress from code still fires onProgressChanged, but with fromUser false.
            seekBars[index].progress = (hsv[0] * 10).roundToInt()
            val preview = previews[index]
            preview.text = "דובר ${index + 1} — תמלול לדוגמה\n${SpeakerColorMath.hex(color)}"
            preview.backgroundTintList = ColorStateList.valueOf(Color.BLACK)
            preview.previewSpeakerColor(color)
            val seekBar = seekBars[index]
            seekBar.contentDescription =
                "סרגל צבעים דובר ${index + 1}; ${SpeakerColorMath.hex(color)}"
            seekBar.thumb = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(color)
                setStroke(2.dp(), Color.WHITE)
                setSize(26.dp(), 26.dp())
            }
            // Half the 26 dp thumb width, so the thumb's center lines up with the progress
            // position.
            seekBar.thumbOffset = 13.dp()
        }
    }
    repeat(3) { index ->
        val preview = android.widget.Button(activity).apply {
            id = previewIDs[index]
            isAllCaps = false
            textSize = 20f
            minHeight = 56.dp()
            contentDescription = "בחירת צבע ותצוגה מקדימה לדובר ${index + 1}"
            setOnClickListener {
                // The picker starts from the current stored color. A chosen color is saved, then
                // every speaker is redrawn.
                activity.showSpeakerColorPicker(index, store.get(index)) { color ->
                    store.set(index, color)
                    refresh()
                }
            }
        }
        panel.addView(preview, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        previews += preview
        val bar = android.widget.SeekBar(activity).apply {
            id = hueIDs[index]
            // 3600 steps cover the 0 to 360 degree hue circle in tenths of a degree.
            max = 3600
            // Forced left to right so the red-to-red gradient and the progress direction agree
            // even when the panel lays out right to left.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            splitTrack = false
            // Tints are cleared so the rainbow gradient below shows in its own colors.
            progressTintList = null
            progressBackgroundTintList = null
            secondaryProgressTintList = null
            progressDrawable = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    Color.RED,
                    Color.YELLOW,
                    Color.GREEN,
                    Color.CYAN,
                    Color.BLUE,
                    Color.MAGENTA,
                    Color.RED,
                ),
            ).apply { cornerRadius = 8.dp().toFloat() }
            minHeight = 16.dp()
            maxHeight = 16.dp()
            setPadding(16.dp(), 0, 16.dp(), 0)
            setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(bar: android.widget.SeekBar) {}
                override fun onStopTrackingTouch(bar: android.widget.SeekBar) {}
                override fun onProgressChanged(
                    bar: android.widget.SeekBar,
                    value: Int,
                    fromUser: Boolean,
                ) {
                    // Without this check, refresh() setting progress would write back a fully
                    // saturated color and lose the stored saturation and brightness.
                    if (!fromUser) return
                    // Progress 2100 becomes hue 210 with saturation and value both 1.
                    val color = Color.HSVToColor(floatArrayOf(value / 10f, 1f, 1f))
                    store.set(index, color)
                    previews[index].let { preview ->
                        preview.text =
                            "דובר ${index + 1} — תמלול לדוגמה\n${SpeakerColorMath.hex(color)}"
                        preview.backgroundTintList = ColorStateList.valueOf(Color.BLACK)
                        preview.previewSpeakerColor(color)
                    }
                    bar.contentDescription =
                        "סרגל צבעים דובר ${index + 1}; ${SpeakerColorMath.hex(color)}"
                    bar.thumb = android.graphics.drawable.GradientDrawable().apply {
                        shape = android.graphics.drawable.GradientDrawable.OVAL
                        setColor(color)
                        setStroke(2.dp(), Color.WHITE)
                        setSize(26.dp(), 26.dp())
                    }
                    bar.thumbOffset = 13.dp()
                }
            })
        }
        panel.addView(bar, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            56.dp(),
        ).apply { bottomMargin = 10.dp() })
        seekBars += bar
    }
    panel.addView(android.widget.Button(activity).apply {
        id = R.id.speakerColorDefaults
        text = "שחזר צבעי ברירת מחדל"
        isAllCaps = false
        setOnClickListener {
            store.restoreDefaults()
            refresh()
        }
    }, android.widget.LinearLayout.LayoutParams(
        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
    ))
    // Runs once, after all previews and bars exist, to show the stored colors.
    refresh()
}
