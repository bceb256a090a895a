/*
 * Parses and formats RGB hex colours and rates their contrast against black from relative
 * luminance, to decide when text needs an outline.
 */
package il.co.mimelor.smartglasses

import java.util.Locale
import kotlin.math.pow

internal object SpeakerColorMath {
  fun parseHex(value: String): Int? {
    val hex = value.removePrefix("#")
    if (!hex.matches(Regex("[a-fA-F0-9]{6}"))) return null
    // Alpha is forced to opaque, so "#336699" becomes 0xFF336699.
    return (hex.toLong(16).toInt() or 0xFF000000.toInt())
  }

  fun hex(color: Int): String = "#%06X".format(Locale.ROOT, color and 0xFFFFFF)

  fun contrastOnBlack(color: Int): Double {
    fun channel(shift: Int): Double {
      val value = ((color shr shift) and 0xFF) / 255.0
      return if (value <= 0.04045) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
    }
    val luminance = 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
    // Black has luminance 0, so white scores 21 and black scores 1.
    return (luminance + 0.05) / 0.05
  }

  fun needsOutline(color: Int): Boolean = contrastOnBlack(color) < 4.5
}
