/*
 * Assigns speaker labels the indices 0, 1, 2… in first-seen order; null maps to -1.
 */
package il.co.mimelor.smartglasses

internal class SonioxSpeakerMap {
  private val speakers = mutableMapOf<String, Int>()

  fun indexFor(speaker: String?): Int =
    speaker?.let { speakers.getOrPut(it) { speakers.size } } ?: -1
}
