/*
 * Keeps per-speaker colors behind read and write callbacks, keyed by one-based names such as
 * sonioxSpeakerColor1. Stored colors are always made opaque. Missing colors come from the default
 * list, cycled when repeatDefaults is set and generated otherwise. Restoring the defaults writes
 * null for every known color key.
 */
package il.co.mimelor.smartglasses

import kotlin.math.abs

internal class SpeakerColorStore(
    private val read: (String) -> Int?,
    private val write: (Map<String, Int?>) -> Unit,
    private val defaultColors: List<Int> = listOf(
        0xFFE8E8E8.toInt(),
        0xFF60ABFA.toInt(),
        0xFFF87171.toInt(),
        0xFFFACC15.toInt(),
        0xFF4ADE80.toInt(),
    ),
    private val readKeys: () -> Set<String> = { emptySet() },
    private val repeatDefaults: Boolean = false,
) {
    companion object {
        val keys = (1..5).map { "sonioxSpeakerColor$it" }.toSet()
        fun isColorKey(key: String?): Boolean =
            key != null && Regex("sonioxSpeakerColor[1-9][0-9]*").matches(key)
    }

    private val seenKeys = keys.toMutableSet()
    // Index 0 maps to sonioxSpeakerColor1. The require rejects negative indices and keeps index +
    // 1 from overflowing. Every key used is remembered so that restoreDefaults covers it.
    private fun key(index: Int) = "sonioxSpeakerColor${run { require(index in 0 until Int.MAX_VALUE); index + 1 }}"
        .also { seenKeys += it }
    private fun defaultColor(index: Int): Int {
        if (!repeatDefaults && index >= defaultColors.size) {
            // Each extra index steps the hue by 137.507764 degrees. With five defaults, index 5
            // gets hue 285, sector 4.75 and secondary 0.4125, giving (0.4125, 0, 0.55). Adding 0.4
            // gives 0xFFCF66F2, and every channel stays between 102 and 242.
            val hue = (285.0 + 137.507764 * (index - defaultColors.size)) % 360.0
            val sector = hue / 60.0
            val secondary = 0.55 * (1.0 - abs(sector % 2.0 - 1.0))
            val (r, g, b) = when (sector.toInt()) {
                0 -> Triple(0.55, secondary, 0.0)
                1 -> Triple(secondary, 0.55, 0.0)
                2 -> Triple(0.0, 0.55, secondary)
                3 -> Triple(0.0, secondary, 0.55)
                4 -> Triple(secondary, 0.0, 0.55)
                else -> Triple(0.55, 0.0, secondary)
            }
            return 0xFF000000.toInt() or
                (((r + 0.4) * 255).toInt() shl 16) or
                (((g + 0.4) * 255).toInt() shl 8) or
                ((b + 0.4) * 255).toInt()
        }
        return defaultColors[index % defaultColors.size]
    }
    fun get(index: Int): Int =
        read(key(index))?.or(0xFF000000.toInt()) ?: defaultColor(index)
    fun colorFor(speakerIndex: Int, fallback: Int): Int {
        if (speakerIndex < 0) return fallback
        // With repeatDefaults and five defaults, speaker 7 reads slot 2, so speakers share stored
        // colors in a cycle.
        val assigned = if (repeatDefaults) speakerIndex % defaultColors.size else speakerIndex
        return get(assigned)
    }
    fun set(index: Int, color: Int) =
        write(mapOf(key(index) to (0xFF000000.toInt() or color)))
    fun restoreDefaults() = write(
        (seenKeys + readKeys().filter(::isColorKey)).associateWith { null },
    )
}
