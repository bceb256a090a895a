/*
 * Maps a speaker index to one of three ARGB colors in a cycle, so index 3 wraps to pink and index
 * 4 to off-white.
 */
package il.co.mimelor.smartglasses

/** Speaker colors are chosen by speaker index; a negative index uses the fallback. */
internal object TrialSpeakerPalette {
    private val colors = intArrayOf(
        0xFFE2A6D2.toInt(),  // pink
        0xFFF2F0EE.toInt(),  // off-white
        0xFF9ED8FF.toInt(),  // light blue
    )

    fun color(speakerIndex: Int, fallback: Int): Int =
        if (speakerIndex >= 0) colors[speakerIndex % colors.size] else fallback
}
